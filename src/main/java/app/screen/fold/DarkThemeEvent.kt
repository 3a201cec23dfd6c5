package app.screen.fold

/**
 * The dark theme style changed; [level] is the new dark mode style.
 */
data class DarkThemeEvent(val level: Int) : ConfigEvent
