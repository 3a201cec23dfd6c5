/*
 * Holds style resource ids for the main theme, a rotating alert dialog, and the tooltip in plain
 * and detail-floating forms, each form with a dark variant.
 */
package resources;

import com.oplus.filemanager.R;

/** Styles of the app-update dialogs and the tooltip. */
public abstract class Styles {
    public static int Theme_COUI_Main = R.style.Theme_COUI_Main;
    public static int COUIAlertDialog_Rotating = R.style.COUIAlertDialog_Rotating;
    public static int COUIToolTips = R.style.COUIToolTips;
    public static int COUIToolTips_Dark = R.style.COUIToolTips_Dark;
    public static int COUIToolTips_DetailFloating = R.style.COUIToolTips_DetailFloating;
    public static int COUIToolTips_DetailFloating_Dark = R.style.COUIToolTips_DetailFloating_Dark;
}
