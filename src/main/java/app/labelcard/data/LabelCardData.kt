package app.labelcard.data

import androidx.annotation.Keep

/**
 * The label a label card shows, as LabelCardWidgetCodeUtils stores it per widget code: state 0 is a
 * card with no label chosen yet, 1 one showing [labelId].
 */
@Keep
data class LabelCardData(var widgetCode: String, var labelId: Long?, var state: Int)
