package evsatix

/** Told whether restoring a removed app succeeded. */
interface InstallResultCallback {
    fun onResult(success: Boolean)
}
