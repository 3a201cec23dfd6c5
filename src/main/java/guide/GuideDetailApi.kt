package guide

/**
 * The page that explains the app guide in full, opened from the guide dialog's detail button
 * (registered with Koin by the module that owns the guide).
 */
interface GuideDetailApi {
    fun open()

    companion object {
        /** Opens the detail page through [api]; nothing happens when no module provides one. */
        fun open(api: GuideDetailApi?) {
            api?.open()
        }
    }
}
