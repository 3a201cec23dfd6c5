/*
 * Gives Gson the full generic type so card backup JSON parses into a typed LabelCardData list.
 */
package com.oplus.filemanager.backuprestore;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import app.labelcard.data.LabelCardData;

public final class FileLabelRestorePlugin$restoreLabelCardsMapping$listType$1 extends TypeToken<List<? extends LabelCardData>> {
}
