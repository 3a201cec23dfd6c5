/*
 * A Koin module that binds SyncController to a single AbstractDecompressor, created eagerly when
 * Koin starts.
 */
package com.oplus.filemanager.account.di

import decompressor.AbstractDecompressor
import org.koin.dsl.module
import sync.SyncController

object AutoDIForHeytapAccount {
    val accountModule = module {
        single<SyncController> (createdAtStart = true){
            AbstractDecompressor()
        }
    }
}
