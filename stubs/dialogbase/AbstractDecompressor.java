package dialogbase;

import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for the app-update SDK's base of its progress dialog (outside code, not served by a
 * registry): the SDK creates the dialog with a theme and a message, then shows it while it works.
 */
public abstract class AbstractDecompressor {
    public final Context appContext;
    public Dialog progressDialog;

    public AbstractDecompressor(Context context) {
        this.appContext = context;
    }

    public abstract void createProgressDialog(int theme, String message);

    public abstract void showProgress();
}
