package com.oplus.filemanager.provider;

/**
 * Declares no members.
 */
public abstract class FileProviderBase {
}
