/*
 * Carries the generic type List<FileLabelMapping> so Gson can deserialize a JSON array of
 * mappings.
 */
package com.oplus.filemanager.filelabel.list

import com.google.gson.reflect.TypeToken
import entity.FileLabelMapping

class FileLabelTypeToken : TypeToken<List<FileLabelMapping>>()
