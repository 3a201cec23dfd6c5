/*
 * Gives Gson the full generic type so mapping backup JSON parses into a typed FileLabelMapping
 * list.
 */
package com.oplus.filemanager.backuprestore;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import entity.FileLabelMapping;

public final class FileLabelRestorePlugin$restoreMappings$listType$1 extends TypeToken<List<? extends FileLabelMapping>> {
}
