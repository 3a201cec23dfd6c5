/*
 * Handler bound to a given Looper, optionally with a Callback. dispatchMessage only delegates to
 * the base Handler, so messages are handled as any Handler would.
 */
package ipc.model;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MessageHandler extends Handler {
    public MessageHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
    }

    public MessageHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }
}
