package dialogbase;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the app-update SDK's base of its "new version" dialog (outside code, not served by a
 * registry). The SDK builds the dialog around its own view, sets the two button texts and shows it.
 * There is no update service on this device to act on the choice: either button closes the dialog.
 */
public abstract class BaseDialog {
    public final Context context;
    public Dialog baseDialog;

    public BaseDialog(Context context, Integer theme) {
        this.context = context;
    }

    public abstract void createDialog(View view, int theme);

    public abstract void setButtons(String negative, String positive);

    public abstract void show();

    public DialogInterface.OnClickListener getButtonListener() {
        return (dialog, which) -> dialog.dismiss();
    }
}
