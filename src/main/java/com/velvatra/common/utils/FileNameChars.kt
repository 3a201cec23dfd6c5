package com.velvatra.common.utils

/** Whether the name holds a character a file name may not hold (see [EmojiUtils.hasIllegalFileNameChar]). */
fun CharSequence?.hasIllegalFileNameChar(): Boolean = EmojiUtils.hasIllegalFileNameChar(this)
