package com.velvatra.common.base

/**
 * A highlighted text of a search recall, read from its JSON: the text and the match positions in
 * it (see HighLightEntity).
 */
class ContentEntity {
    var content: String? = null
    var position: String? = null
}
