package com.velvatra.common.base

import androidx.annotation.Keep

/**
 * Remote thumbnail glide bean
 *
 */
@Keep
class RemoteThumbnailGlideBean {
    var path: String = ""
}
