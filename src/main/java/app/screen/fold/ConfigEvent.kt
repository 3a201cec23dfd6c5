package app.screen.fold

/**
 * A change of the window's configuration (fold state, orientation, size, theme) that
 * [com.velvatra.common.helper.uiconfig.UIConfigMonitor] hands to its listeners.
 */
interface ConfigEvent
