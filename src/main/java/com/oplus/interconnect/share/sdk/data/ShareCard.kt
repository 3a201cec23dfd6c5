package com.oplus.interconnect.share.sdk.data

import android.net.Uri
import android.os.Bundle

/**
 * The card shown on the receiving device for a share: its type, title and detail line, how they
 * align, its buttons, and optionally text lines, thumbnails and extra values.
 */
class CardOptions(
    val cardType: CardType,
    val title: String?,
    val alignment: Alignment,
    val detail: String?,
    val buttonOptions: ButtonOptions?,
    val cardContent: CardContent?,
    val thumbnailContent: ThumbnailContent?,
    val extras: Bundle?
) {
    override fun toString(): String =
        "CardOptions(cardType=$cardType, title=$title, alignment=$alignment, detail=$detail, " +
            "buttonOptions=$buttonOptions, cardContent=$cardContent, thumbnailContent=$thumbnailContent)"
}

/**
 * The card's buttons: each event key (such as "received_positive") with the label shown for it.
 */
class ButtonOptions(val buttonEvents: Map<String, String>) {
    override fun toString(): String = "ButtonOptions(buttonEvents=$buttonEvents)"
}

/**
 * The card's text lines, top to bottom.
 */
class CardContent(val lines: List<TextLine>) {
    override fun toString(): String = "CardContent(lines=$lines)"
}

/**
 * One line of a card: its kind, its text, an optional image beside it and its alignment.
 */
class TextLine(
    val lineType: LineType,
    val text: String?,
    val thumbnail: Thumbnail?,
    val alignment: Alignment
) {
    override fun toString(): String =
        "TextLine(lineType=$lineType, text=$text, thumbnail=$thumbnail, alignment=$alignment)"
}

/**
 * An image for a card, given as its bytes or, for a large file, as a uri to read it from, and
 * the template it is drawn with.
 */
class Thumbnail(
    val bytes: ByteArray?,
    val uri: Uri?,
    val template: ThumbnailTemplate
) {
    override fun toString(): String =
        "Thumbnail(bytes=${bytes?.size}, uri=$uri, template=$template)"
}

/**
 * The card's thumbnails.
 */
class ThumbnailContent(val thumbnails: List<Thumbnail>) {
    override fun toString(): String = "ThumbnailContent(thumbnails=$thumbnails)"
}
