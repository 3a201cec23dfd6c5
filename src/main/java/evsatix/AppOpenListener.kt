package evsatix

/** Told when the connection to the removable-app service opens and when it closes. */
interface AppOpenListener {
    fun onOpen()

    fun onClose()
}
