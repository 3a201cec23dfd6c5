package res;

import com.oplus.filemanager.R;

/** Dialog styles the recycle-bin and file-operation dialogs are built with. */
public abstract class StyleRes {
    public static int COUIAlertDialog_Bottom = R.style.COUIAlertDialog_Bottom;
    public static int COUIAlertDialog_BottomAssignment = R.style.COUIAlertDialog_BottomAssignment;
    public static int COUIAlertDialog_Progress = R.style.COUIAlertDialog_Progress;
    public static int COUIAlertDialog_List_Bottom = R.style.COUIAlertDialog_List_Bottom;
}
