// Stands in for the system card host's request result callback (seedling), which can't be had.
package com.oplus.pantanal.seedling.intent

interface IIntentResultCallBack {
    fun onIntentResult(action: String?, flag: Int, result: Boolean) {}
    fun onIntentResultCodeCallBack(action: String, flag: Int, resultCode: Int) {}
}
