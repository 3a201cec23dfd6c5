package event

/**
 * The third-app file search was switched: type 1 on, 2 off.
 */
data class SearchSwitchEvent(val type: Int)
