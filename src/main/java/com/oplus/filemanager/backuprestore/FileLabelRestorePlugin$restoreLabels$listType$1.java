/*
 * Gives Gson the full generic type so label backup JSON parses into a typed FileLabel list.
 */
package com.oplus.filemanager.backuprestore;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import entity.FileLabel;

public final class FileLabelRestorePlugin$restoreLabels$listType$1 extends TypeToken<List<? extends FileLabel>> {
}
