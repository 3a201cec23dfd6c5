package com.oplus.filemanager.provider;

import androidx.core.content.FileProvider;

/**
 * The program's own file provider (authority "&lt;package&gt;.fileprovider"), through which
 * FileUriResolver hands out content uris for files it shares.
 */
public class MyFileProvider extends FileProvider {
}
