package linktext

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

/**
 * Footer tips of the super-app list: a sentence followed by a clickable link that runs [onClick].
 */
private fun TextView.setTipsWithLink(tips: String, link: String, onClick: () -> Unit) {
    val builder = SpannableStringBuilder(tips).append(' ')
    val start = builder.length
    builder.append(link)
    builder.setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) {
            onClick()
        }
    }, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    text = builder
    movementMethod = LinkMovementMethod.getInstance()
}

/** "[tips] [link]": the link opens the place where the missing files may be. */
fun TextView.setFileNotFoundTips(context: Context, linkResId: Int, tipsResId: Int, onClick: () -> Unit) {
    setTipsWithLink(context.getString(tipsResId), context.getString(linkResId), onClick)
}

/** As [setFileNotFoundTips], the tips naming the app ([appNameResId]) whose data is private. */
fun TextView.setPrivacyFileNotFoundTips(
    context: Context,
    linkResId: Int,
    tipsResId: Int,
    appNameResId: Int,
    onClick: () -> Unit
) {
    setTipsWithLink(context.getString(tipsResId, context.getString(appNameResId)), context.getString(linkResId), onClick)
}

/** "[descOne] [workspace] [descTwo]" with the workspace name ([titleResId]) as the link. */
fun TextView.setWorkSpaceTips(
    context: Context,
    titleResId: Int,
    descOneResId: Int,
    descTwoResId: Int,
    onClick: () -> Unit
) {
    setTipsWithLink(context.getString(descOneResId), context.getString(titleResId), onClick)
    append(" " + context.getString(descTwoResId))
}
