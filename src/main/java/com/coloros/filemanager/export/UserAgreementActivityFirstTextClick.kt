/*
 * Adapts a one-argument callback to PersonalInfoListActivity.openUrl; a non-String argument fails
 * the cast with ClassCastException.
 */
package com.coloros.filemanager.export

import kotlin.jvm.internal.Lambda

class UserAgreementActivityFirstTextClick(val activity: PersonalInfoListActivity): Lambda<Unit>(1), (Any?) -> Unit {
    fun onTextSelected(it: String) {
        activity.openUrl(it)
    }

    override operator fun invoke(p1: Any?): Unit =
        onTextSelected(p1 as String)
}
