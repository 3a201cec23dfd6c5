package resources;

import com.oplus.filemanager.R;

/** Styles of the app-update dialogs. */
public abstract class Styles {
    public static int Theme_COUI_Main = R.style.Theme_COUI_Main;
    public static int COUIAlertDialog_Rotating = R.style.COUIAlertDialog_Rotating;
}
