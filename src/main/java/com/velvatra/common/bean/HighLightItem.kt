package com.velvatra.common.bean

/** The keywords a search hit matched, to highlight in its title. */
class HighLightItem(val keyWordList: List<String> = emptyList())
