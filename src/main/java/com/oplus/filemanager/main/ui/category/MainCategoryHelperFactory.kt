/*
 * Builds a new MainCategoryHelper on every call rather than sharing one.
 */
package com.oplus.filemanager.main.ui.category

/**
 * 创建MainCategoryHelper
 */
object MainCategoryHelperFactory : () -> MainCategoryHelper {
    override fun invoke(): MainCategoryHelper = MainCategoryHelper()
}
