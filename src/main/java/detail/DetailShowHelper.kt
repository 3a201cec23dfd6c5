/*
 * Builds the one-line detail text for a file list entry: an optional separator prefix, an optional
 * file source label, and then either size and time or APK info, joined by " ｜ " separators. When a
 * source label is added, getSnippetTextForSourceText measures the whole line with the TextView's
 * paint. It shortens the label with a trailing ellipsis until the label and the rest of the line
 * fit the view's inner width. The caller then clears the builder and rebuilds it in the same order
 * with the shortened label. The TextView's width and padding drive the measurement, so they should
 * hold its laid-out values.
 */
package detail

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.widget.TextView
import app.filelist.FileItem2
import color.ColorUtils
import com.velvatra.common.helper.FileWrapper
import com.velvatra.common.imageloader.application.ApplicationInfoDetail
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FeatureFlags
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.category.globalsearch.ui.CommonUtil
import com.velvatra.common.ColorRes

object DetailShowHelper {

    /**
     * Returns prefix, source, separator and size/time. The source part appears only when
     * FeatureFlags.isReady() is true and getSpannableForFileBean returns a non-empty span.
     */
    fun getNormalFileDetail(
        textView: TextView,
        file: FileItem2,
        storageDetail: String,
        time: String
    ): SpannableStringBuilder {

        val context = textView.context

        val ins = textView.context

        // icon is a three-character separator span when the file has a detail prefix, or an empty
        // string otherwise, so icon.length is either 3 or 0.
        val icon: CharSequence = if (file.hasDetailPrefix()) createSeparatorSpan(ins) else ""

        // 构建文件大小 + 时间部分
        val sizeText = CommonUtils.formatSizeAndLabel(ins, storageDetail, time)
        // removePrefix strips only an exact leading " ｜ " and leaves the text unchanged otherwise,
        // so this part never starts with a doubled separator.
        val sizeSpan = sizeText.removePrefix(" ｜ ")
        val builder = SpannableStringBuilder(icon)
        // 添加文件来源（如果有）
        var hasAddFileSourceInfo = false
        val sourceOriginaSpan = CommonUtil.getSpannableForFileBean(context, file)
        if (FeatureFlags.isReady() && sourceOriginaSpan.isNotEmpty()) {
            // 插入来源信息
            builder.append(sourceOriginaSpan)
            builder.append(createSeparatorSpan(ins))
            hasAddFileSourceInfo = true
        }
        builder.append(sizeSpan)
        if (hasAddFileSourceInfo) {
            // This is measured against builder while it still holds the full source text. The
            // prefix is moved to the end so the source starts at offset 0 and its width still counts.
            var s = getSnippetTextForSourceText(textView, builder.subSequence(icon.length, builder.length).toString() + icon, sourceOriginaSpan)
            FileManagerLog.info(
                "DetailShowHelper",
                "getNormalFileDetail sourceSnippetString:$s, length:${s.length}, sourceOriginaSpan:$sourceOriginaSpan, lenght ${sourceOriginaSpan.length}"
            )
            // A length change means the label was shortened. The builder is emptied and rebuilt,
            // with getSpannableWithSourceIcon wrapping the snippet. If that returns an empty span,
            // both the source and its separator are left out.
            if (s.length != sourceOriginaSpan.length) {
                builder.clear()
                var sourceSnippetSpan = CommonUtil.getSpannableWithSourceIcon(
                    context,
                    file,
                    s
                )
                builder.append(icon)
                if (sourceSnippetSpan.isNotEmpty()) {
                    builder.append(sourceSnippetSpan)
                    builder.append(createSeparatorSpan(textView.context))
                }
                builder.append(sizeSpan)
                FileManagerLog.info(
                    "DetailShowHelper",
                    "getNormalFileDetail replace end ${sourceOriginaSpan.length}, sourceSnippetSpan ${sourceSnippetSpan}"
                )
            }
        }

        FileManagerLog.info("DetailShowHelper", "getNormalFileDetail $builder")
        return builder
    }

    /**
     * Returns a new span object on each call, so every separator appended to a builder carries its
     * own ForegroundColorSpan.
     */
    private fun createSeparatorSpan(context: Context): SpannableString {
        val separatorText = " ｜ "
        val spannable = SpannableString(separatorText)
        // 从主题属性中获取三级文本颜色
        val secondaryColor = ColorUtils.getAttrColor(context, ColorRes.couiColorLabelTertiary)
        spannable.setSpan(
            ForegroundColorSpan(secondaryColor),
            1, // 跳过第一个空格，只对中间的 ｜ 应用颜色
            2, // 到中间的 ｜ 结束
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannable
    }

    /**
     * Follows the same flow as getNormalFileDetail but without the prefix. The builder therefore
     * already starts with the source at offset 0 and is passed to the measurement unchanged.
     */
    fun getApkDetail(
        textView: TextView,
        file: FileItem2,
        applicationInfoDetail: ApplicationInfoDetail
    ): SpannableStringBuilder {
        val context = textView.context
        var sourceOriginaSpan = CommonUtil.getSpannableForFileBean(context, file)
        // 构建来源信息 + 分隔符 + 应用信息
        val builder = SpannableStringBuilder()
        var hasAddFileSourceInfo = false
        if (FeatureFlags.isReady() && sourceOriginaSpan.isNotEmpty()) {
            // 插入来源信息
            builder.append(sourceOriginaSpan)
            builder.append(createSeparatorSpan(textView.context))
            hasAddFileSourceInfo = true
        }

        val appInfoText = AppState.buildFileInfoText(
            context, applicationInfoDetail.mApkName, applicationInfoDetail.mApkVersion,
            FileWrapper(applicationInfoDetail.mPath)
        )
        builder.append(appInfoText.toString())
        if (hasAddFileSourceInfo) {
            var s = getSnippetTextForSourceText(textView, builder, sourceOriginaSpan)
            FileManagerLog.info(
                "DetailShowHelper",
                "getNormalFileDetail sourceSnippetString:$s, length:${s.length}, sourceOriginaSpan:$sourceOriginaSpan, lenght ${sourceOriginaSpan.length}"
            )
            if (s.length != sourceOriginaSpan.length) {
                builder.clear()
                var sourceSnippetSpan = CommonUtil.getSpannableWithSourceIcon(
                    context,
                    file,
                    s
                )
                if (sourceSnippetSpan.isNotEmpty()) {
                    builder.append(sourceSnippetSpan)
                    builder.append(createSeparatorSpan(textView.context))
                }
                builder.append(appInfoText)
                FileManagerLog.info(
                    "DetailShowHelper",
                    "getNormalFileDetail replace end ${sourceOriginaSpan.length}, sourceSnippetSpan ${sourceSnippetSpan}"
                )
            }
        }

        FileManagerLog.info("DetailShowHelper", "getApkDetail $builder")
        return builder
    }

    /**
     * 获取 SpannableStringBuilder 中 ImageSpan 的总尺寸（宽度）
     * @param tv 目标 TextView，用于获取 Paint 和字体度量
     * @param ssb 包含 ImageSpan 的 SpannableStringBuilder
     * @return ImageSpan 的总宽度（像素）
     */
    private fun getImageSpanSize(tv: TextView, ssb: SpannableStringBuilder): Int {
        var totalImageSpanWidth = 0
        val textLength = ssb.length

        // 1. 获取所有 ImageSpan
        val imageSpans = ssb.getSpans(0, textLength, ImageSpan::class.java)

        // 2. 累加所有 ImageSpan 的宽度
        if (imageSpans.isNotEmpty()) {
            for (span in imageSpans) {
                // Each span is measured with the fixed range 0..1 and the TextView's own paint and
                // font metrics. Its width therefore does not depend on where it sits inside ssb.
                val width = span.getSize(
                    tv.paint,            // 使用 TextView 的画笔
                    span.source,         // 图片来源字符串
                    0,                   // start (通常为0)
                    1,                   // end (通常为1)
                    tv.paint.getFontMetricsInt() // 传递字体度量信息
                )
                // The widths of all image spans are summed. With no spans the loop is skipped and
                // 0 is returned.
                totalImageSpanWidth += width
            }
        }

        // 记录日志
        FileManagerLog.info(
            "DetailShowHelper",
            "getImageSpanSize imageSpanCount: ${imageSpans.size} size $totalImageSpanWidth"
        )
        return totalImageSpanWidth
    }

    /**
     * 获取适合在文本视图内显示的来源摘要文本
     *
     * 本函数的主要目的是：当一行文本中的完整 `sourceText` 长度超过可显示宽度时，
     * 通过截断 `sourceText` 的尾部并使用省略号（…）来生成一个适合显示的摘要 `sourceSnippetString`。
     *
     * 它还会检查生成的摘要与 `fullText` 中其余文本拼接后是否跨行，并不断缩短摘要直到它能在单行内完整显示。
     *
     * @param textView 用于渲染文本的目标 TextView，用以获取画笔和布局参数。
     * @param fullText 完整文本源，即要显示的原始合并内容。
     * @param sourceText 需在前缀中使用的完整来源文本（可能很长）。
     */
    fun getSnippetTextForSourceText(
        textView: TextView,
        fullText: CharSequence,
        sourceText: CharSequence
    ): String {
        // The usable line width is the view width minus horizontal padding. For example, a width
        // of 1000 with 40 padding on each side gives 920, before image spans are subtracted.
        var availableWidth = textView.width.toFloat() - (textView.paddingLeft) - textView.paddingRight
        var imageSpanSize = 0;
        // Image widths are subtracted only when sourceText is a SpannableStringBuilder. Any other
        // CharSequence keeps the full padded width.
        if (sourceText is SpannableStringBuilder) {
            imageSpanSize = getImageSpanSize(textView, sourceText);
            if (imageSpanSize > 0) {
                availableWidth -= imageSpanSize
            }
        }

        FileManagerLog.info(
            "DetailShowHelper",
            "getSnippetTextForSourceText width ${textView.width}, paddingLeft: ${textView.paddingLeft}, paddingRight ${textView.paddingRight}  " +
                    "lineTextWidth $availableWidth, imageSpanSize $imageSpanSize"
        )

        // 裁剪前的总长度
        val sourceTextLengthOriginal = sourceText.length        // 初始长度
        // The rest of the line starts one character after the source. For example, with a
        // 9-character source followed by " ｜ 12 MB", otherText is "｜ 12 MB", without the
        // separator's leading space.
        val otherText = fullText.subSequence(
            sourceTextLengthOriginal + 1,
            fullText.length
        ).toString() // 额外的文本
        FileManagerLog.info(
            "DetailShowHelper",
            "getSnippetTextForSourceText fullText $fullText, sourceText: $sourceText, otherText $otherText"
        )

        // 输出变量，初始为完整的 sourceText
        var outPut = sourceText
        // 循环行为：逐步缩短以确保最终文本能在一个视觉行内完整显示。
        for (j in 0..sourceTextLengthOriginal) {
            // j counts the characters removed. For the source "Downloads", the tries are
            // "Downloads" (no ellipsis), then "Download…", "Downloa…", and so on, down to "…"
            // alone when j reaches the full length.
            val end = sourceTextLengthOriginal - j

            // 构造预览字符串：sourceText 的前缀，截断时追加省略号。
            val append = if (end == sourceTextLengthOriginal) "" else "…"

            val snippetString = sourceText.subSequence(0, end).toString() + append

            FileManagerLog.info("DetailShowHelper", "getSnippetTextForSourceText offset $j, end $end")
            // Each candidate is measured together with the unchanged otherText, so only the source
            // part ever shrinks.
            val  overOneLine = isOverOneLine(textView, snippetString, otherText, availableWidth)
            outPut = snippetString
            // 如果不跨行，则接受当前的预览。
            // 如果溢出，则继续缩短 `sourceText`。
            if (overOneLine) {
                continue
            } else {
                // The first candidate that fits ends the loop. If none fits, outPut is left as the
                // last try, a lone "…".
                break
            }

        }

        FileManagerLog.info(
            "DetailShowHelper",
            "getSnippetTextForSourceText sourceText $sourceText, outPut $outPut"
        )

        // 生成最终 UI 合并时使用的最终来源标题。
        return outPut.toString()
    }

    /**
     * Measures the snippet and the tail as one string in a single run. A width exactly equal to
     * lineTextWidth counts as fitting, and only a strictly larger width returns true.
     */
    private fun isOverOneLine(
        tv: TextView,
        snippetString: String,
        otherText: String, // 往前推进1因为之间有一个分隔符
        lineTextWidth: Float
    ): Boolean {

        // 摘要与尾部文本拼接后的宽度（以像素为单位）。
        val currentStringWidth = tv.paint.measureText(snippetString + otherText)

        FileManagerLog.info(
            "DetailShowHelper",
            "overOneLinesFun snippetString $snippetString, otherText $otherText, currentStringWidth $currentStringWidth, lineTextWidth $lineTextWidth"
        )
        return currentStringWidth > lineTextWidth
    }
}
