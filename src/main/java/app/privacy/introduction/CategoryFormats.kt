package app.privacy.introduction

import com.oplus.filemanager.provider.CollectPrivacyHelper

object CategoryFormats {

    /** Categories whose records are values to list (a phone number, a model), not counts. */
    @JvmStatic
    fun isTextCategory(category: String): Boolean =
        !CollectPrivacyHelper.isCountedCategory(category) && !CollectPrivacyHelper.isSingleRecordCategory(category)
}
