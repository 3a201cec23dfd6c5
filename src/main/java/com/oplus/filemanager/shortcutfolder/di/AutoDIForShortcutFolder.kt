/*
 * Registers FragmentBridge as the eager Koin singleton served whenever ShortcutFolderApi is
 * requested.
 */
package com.oplus.filemanager.shortcutfolder.di

import shortcut.ShortcutFolderApi
import org.koin.dsl.module
import app.shortcut.bridge.FragmentBridge

object AutoDIForShortcutFolder {

    val module = module {
        single<ShortcutFolderApi>(createdAtStart = true) { FragmentBridge() }
    }
}
