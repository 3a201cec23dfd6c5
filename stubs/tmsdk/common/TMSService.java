/* Stand-in for the tmsdk cleaning SDK (Tencent TMS, not to be had): written from its callers in the second program. */
package tmsdk.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The service the SDK runs its work in; the host's service extends it. */
public class TMSService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
