package guide

/**
 * Shows the app guide dialog on the current screen when it is still due (registered with Koin by
 * the module that owns the guide).
 */
interface GuideController {
    fun showGuideDialogIfNeed(animate: Boolean)
}
