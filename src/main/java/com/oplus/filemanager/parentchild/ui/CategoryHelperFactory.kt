/*
 * Function0 factory that builds a new MainCategoryHelper on every invoke call, with no caching.
 */
package com.oplus.filemanager.parentchild.ui

import com.oplus.filemanager.main.ui.category.MainCategoryHelper

// com.oplus.filemanager.parentchild.ui

internal object CategoryHelperFactory : Function0<MainCategoryHelper> {
    override fun invoke(): MainCategoryHelper {
        return MainCategoryHelper()
    }
}
