/*
 * Creates a fresh StorageLayoutCompatHelper on each call and caches nothing.
 */
package com.oplus.filemanager.main.ui.category

/**
 * 创建StorageLayoutCompatHelper
 */
object MainCategoryStateFactory : () -> StorageLayoutCompatHelper {
    override fun invoke(): StorageLayoutCompatHelper = StorageLayoutCompatHelper()
}
