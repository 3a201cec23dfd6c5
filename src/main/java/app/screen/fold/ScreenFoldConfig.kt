package app.screen.fold

import com.coui.responsiveui.config.UIConfig

/**
 * Configuration event for screen foldable status changes.
 *
 * @property foldStatus Current foldable status
 */
data class ScreenFoldConfig(val foldStatus: UIConfig.Status) : ConfigEvent
