/*
 * Builds a new PrivacyIntroduction for a category key on each call.
 */
package app.privacy.introduction

object PrivacyIntroductionFactory {

    @JvmStatic
    fun create(category: String): PrivacyIntroduction = PrivacyIntroduction(category)
}
