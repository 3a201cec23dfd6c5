// Stands in for the card widget SDK's widget code helpers, which can't be had. A widget code is
// "cardType&cardId&hostId".
@file:JvmName("CardWidgetCodes")

package com.oplus.cardwidget.util

private fun part(widgetCode: String, index: Int): Int =
    widgetCode.split("&").getOrNull(index)?.toIntOrNull() ?: 0

fun getCardType(widgetCode: String): Int = part(widgetCode, 0)

fun getCardId(widgetCode: String): Int = part(widgetCode, 1)

fun getHostId(widgetCode: String): Int = part(widgetCode, 2)
