package app.screen.fold

/**
 * The screen orientation changed; [orientation] is the new
 * [android.content.res.Configuration.orientation] value.
 */
data class OrientationEvent(val orientation: Int) : ConfigEvent
