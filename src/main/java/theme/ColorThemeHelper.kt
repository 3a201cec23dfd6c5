package theme

import com.oplus.filemanager.R

/**
 * The activity theme for the colour theme mode a caller passes ("color_theme_mode", -1 when it
 * gives none). The main program has one colour theme, the no-title AppCompat theme, so every mode
 * gets it.
 */
object ColorThemeHelper {
    @JvmStatic
    fun getThemeResId(colorThemeMode: Int): Int = R.style.AppNoTitleTheme
}
