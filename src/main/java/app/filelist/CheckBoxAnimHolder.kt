package app.filelist

import android.view.View

/**
 * One checkbox animation: [view] moves from translationFrom to translationTo and fades from
 * alphaFrom to alphaTo; [isShow] tells whether it is being shown or hidden.
 */
class CheckBoxAnimHolder(val view: View?, val isShow: Boolean) {
    var translationFrom: Float = 0f
    var translationTo: Float = 0f
    var alphaFrom: Float = 0f
    var alphaTo: Float = 0f
}
