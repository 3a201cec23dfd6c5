package app.recent

/**
 * The screen a recent files card of a given type opens: the source-app page (SuperAppActivity),
 * which reads the card type from the intent. No type has a page of its own, so [actionUris] holds
 * none and the card falls back to the source-app page's URI.
 */
object CardTypeHelper {
    private const val ACTION_SUPER_APP = "oplus.intent.action.filemanager.SUPER_APP"

    @JvmStatic
    fun getActionByType(type: Int): String = ACTION_SUPER_APP

    @JvmStatic
    fun actionUris(): Map<Int, String> = emptyMap()
}
