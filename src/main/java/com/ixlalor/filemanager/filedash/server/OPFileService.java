/*
 * Runs the FileDash sharing session as an Android service. On creation it starts the file server,
 * launches a background thread that answers DNS queries over UDP for one fixed name with the
 * hotspot address, and posts a status notification. That notification is rebuilt from the transfer
 * state and the set of shared files whenever a local "filemanager.update.notification" broadcast
 * arrives. Its exit action is broadcast back to this service, which posts a CloseEvent, and
 * ServerInfo events from the EventBus open a confirmation dialog. On destruction the server is
 * stopped, receivers and the bus subscription are removed, and the DNS socket is closed to end its
 * thread.
 */
package com.ixlalor.filemanager.filedash.server;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.selection.DirectoryCache;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.share.HotspotAddressUtils;
import com.ixlalor.filemanager.share.transfer.CloseEvent;
import com.ixlalor.filemanager.share.transfer.TransferState;
import com.ixlalor.filemanager.share.transfer.TransferStateManager;
import com.ixlalor.filemanager.util.SystemUtils;
import com.ixlalor.filemanager.util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OPFileService extends Service {

    /**
     * Port chosen by the system for the DNS socket. It stays -1 until the socket is bound and
     * returns to -1 when the receive loop ends with an exception; static and volatile so other
     * classes and threads can read it.
     */
    public static volatile int dnsPort = -1;
    private NotificationManager notificationManager;
    /**
     * File count shown by the last built notification, compared with the cache size to detect a
     * changed selection.
     */
    private int fileCount;
    private Thread dnsThread;
    /**
     * Written by the DNS thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile DatagramSocket dnsSocket;
    private final UpdateReceiver updateReceiver = new UpdateReceiver(this);
    /** The completed notification's exit action: the send screen ends FileDash (CloseEvent type 1). */
    private final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            EventBus.getDefault().post(new CloseEvent(1));
        }
    };

    /**
     * Holds the service only weakly, so the registered receiver does not keep a destroyed service
     * reachable; once it has been collected, broadcasts are ignored.
     */
    private static class UpdateReceiver extends BroadcastReceiver {
        private final WeakReference<OPFileService> serviceRef;

        public UpdateReceiver(OPFileService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            OPFileService service = serviceRef.get();
            if (service != null) {
                service.refreshNotification();
            }
        }
    }

    /**
     * Channel id "sharing" must match the one given to NotificationCompat.Builder in
     * updateNotification; channels exist only from API 26, so older versions skip this.
     */
    private void createChannel(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.channel_name_dash_sharing);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel sharing = new NotificationChannel("sharing", name, importance);
            SystemUtils.applyChannelSetting(sharing);
            notificationManager.createNotificationChannel(sharing);
        }
    }

    private void startDns(final String address) {
        Logger.logDebugTagged("filedash-server", "initDNS "  + address);
        dnsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Queries are read into a 256-byte buffer; the reply buffer holds a full query
                // plus the prebuilt answer record appended after it.
                byte[] query = new byte[256];
                byte[] additional = HotspotAddressUtils.buildAnswerPacket(address);
                byte[] answer = new byte[query.length + additional.length];
                DatagramSocket socket = null;

                try {
                    // Port 0 lets the system pick a free port; if that fails, an unbound socket
                    // with address reuse enabled is bound instead, and if both fail the thread
                    // just ends.
                    socket = new DatagramSocket(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (socket == null) {
                    try {
                        socket = new DatagramSocket(null);
                        socket.setReuseAddress(true);
                        socket.bind(new InetSocketAddress(0));
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                }

                if (socket == null) {
                    return;
                }

                try {
                    dnsSocket = socket;
                    dnsPort = socket.getLocalPort();
                    DatagramPacket packet = new DatagramPacket(query, query.length);
                    // One packet and buffer are reused per query. receive blocks, so interruption
                    // alone does not end the loop; closing the socket from onDestroy makes receive
                    // throw, which leaves it.
                    while (!Thread.currentThread().isInterrupted()) {
                        socket.receive(packet);
                        int len = packet.getLength(), index = 0;
                        // The reply is the query echoed back with the answer record appended: for
                        // a 30-byte query and a 16-byte record, bytes 0-29 are copied, the record
                        // fills 30-45 and index ends at 46, the length sent.
                        System.arraycopy(query, index, answer, index, len);  index = len;
                        System.arraycopy(additional, 0, answer, index, additional.length); index += additional.length;
                        // Following the DNS header layout, bytes 2-3 become response flags and
                        // bytes 6-7 set the answer count to one, keeping the query id and question
                        // count as received.
                        answer[2] = (byte) 0x81; answer[3] = (byte) 0x80;
                        answer[6] = 0; answer[7] = 1;

                        // Only answer queries for the name "one.plus"
                        if ( answer[12] == 0x03 && answer[13] == 'o' && answer[14] == 'n' && answer[15] == 'e' &&
                                answer[16] == 0x04 && answer[17] == 'p' && answer[18] == 'l' && answer[19] == 'u' &&
                                answer[20] == 's' && answer[21] == 0x00 ) {
                            // The reply goes to the sender's address and port from the received
                            // packet; queries for other names get no reply.
                            socket.send(new DatagramPacket(answer, index, packet.getAddress(), packet.getPort()));
                            Logger.logInfo("dns response to " + packet.getAddress().getHostAddress());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dnsPort = -1;
                } finally {
                    socket.close();
                }

            }
        });
        dnsThread.start();
    }

    private PendingIntent buildContentIntent() {
        Intent intent;
        TransferState state = TransferStateManager.getInstance(this).getState();
        if (state == TransferState.IDLE_EXIT) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("opfile://filemanager.ixlalor.com/browse?page=filedash"));
        } else {
            intent = new Intent(this, SendFileActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void cancelNotification() {
        // Tag and id must match those passed to notify so the same notification is removed.
        notificationManager.cancel("filedash-server", 10086);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The server starts before the DNS responder, and notificationManager is assigned before
        // the receivers are registered and the first notification is built, since both paths use
        // it.
        initSession();
        startDns(HotspotAddressUtils.getHotspotIp(this));

        registerEventBus();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createChannel(notificationManager);

        registerUpdateReceiver();

        updateNotification();
    }

    @Override
    public void onDestroy() {
        // The state is read before release() is called on the state manager. In IDLE_EXIT the
        // notification is rebuilt as a dismissible one that reopens FileDash, so it outlives the
        // service; in every other state it is removed.
        FileDashServer.getInstance().stop();
        Logger.logDebugIfEnabled("filedash-server", "onDestroy " + TransferStateManager.getInstance(this).getState());
        TransferState state = TransferStateManager.getInstance(this).getState();
        if (state == TransferState.IDLE_EXIT) {
            updateNotification();
        } else {
            cancelNotification();
        }

        TransferStateManager.getInstance(this).release();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        unregisterReceiver(exitReceiver);
        EventBus.getDefault().unregister(this);

        // Interrupting the thread and closing the socket together end the DNS loop whether it is
        // between queries or blocked in receive. The volatile field is copied to a local so the
        // null check and close act on the same socket.
        if (dnsThread != null) {
            dnsThread.interrupt();
        }
        DatagramSocket socket = dnsSocket;
        if (socket != null) {
            socket.close();
        }

        super.onDestroy();
    }

    private void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    private void initSession() {
        FileDashServer.getInstance().initialize(this);
        TransferStateManager.getInstance(this).reset();
        FileDashServer.getInstance().start();
    }

    private void registerUpdateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("filemanager.update.notification");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);
        // The exit receiver uses the regular context rather than LocalBroadcastManager because the
        // notification action arrives as a system broadcast from a PendingIntent; setPackage on
        // that intent limits delivery to this app.
        registerReceiver(exitReceiver, new IntentFilter("oneplus.intent.action.EXIT_FILE_DASH"));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ServerInfo info) {
        // No dialog is shown when the application reports it is ready; otherwise a confirmation
        // dialog titled with the connecting address opens. FLAG_ACTIVITY_NEW_TASK is needed to
        // start an activity from a service.
        if (FilemanagerApplication.getInstance().isReady()) {
            return;
        }

        Intent dialogIntent = new Intent(this, ConfirmDialogActivity.class);
        dialogIntent.putExtra("dialog_title", info.address);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                              Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        startActivity(dialogIntent);
    }

    private void updateNotification() {
        // Saved paths are merged into DirectoryCache, then entries whose files no longer exist are
        // removed through the iterator, so the count below covers only existing files.
        for (String path : SharePreferenceUtil.getFdFiles(this)) {
            DirectoryCache.getInstance().add(new File(path));
        }

        Iterator<File> it = DirectoryCache.getInstance().getDirectories().iterator();
        while (it.hasNext()) {
            File file = it.next();
            if (!file.exists()) {
                it.remove();
            }
        }

        TransferState state = TransferStateManager.getInstance(this).getState();
        int cacheFileCount = DirectoryCache.getInstance().getDirectories().size();

        Logger.logDebugTagged("filedash-server", "updateNotifier -> mState = " + state + ", cacheFileCount = " + cacheFileCount + ", mFileCount = " + fileCount);

        // Outside IDLE_EXIT an empty selection removes the notification and returns early, leaving
        // fileCount unchanged.
        if (state != TransferState.IDLE_EXIT && cacheFileCount == 0) {
            cancelNotification();
            return;
        }

        // A changed selection drops the state back to IDLE unless a transfer is running or the
        // session has ended: with fileCount 2, the cache now at 3 and state COMPLETED, the state
        // becomes IDLE and the plain file count is shown instead of the completed text and exit
        // action.
        if (fileCount != cacheFileCount) {
            if (state != TransferState.TRANSMISSION && state != TransferState.IDLE_EXIT) {
                state = TransferState.IDLE;
                TransferStateManager.getInstance(this).setState(state);
            }
        }

        fileCount = DirectoryCache.getInstance().getDirectories().size();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "sharing");
        builder.setSmallIcon(R.drawable.dr_dashfile_server);
        builder.setContentIntent(buildContentIntent());

        builder.setOngoing(true);
        builder.setColor(getColor(R.color.new_app_accent));

        String content;
        builder.setContentTitle(getResources().getText(R.string.server_notify_title));

        if (state == TransferState.TRANSMISSION) {
            // 传输中，通知显示已连接文案
            content = getResources().getQuantityString(R.plurals.file_dash_connected_tips, fileCount, fileCount);
        } else if (state == TransferState.COMPLETED){
            // 收发文件时完成，通知文案显示完成传输
            content = getResources().getQuantityString(R.plurals.file_dash_completed_tips, fileCount, fileCount);

            Intent completedIntent = new Intent("oneplus.intent.action.EXIT_FILE_DASH");
            completedIntent.setPackage(getPackageName());
            // The string resource id doubles as the request code, keeping this broadcast
            // PendingIntent separate from the content intent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, R.string.sendfile_exit, completedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(new NotificationCompat.Action.Builder(0, getString(R.string.sendfile_exit), pendingIntent).build());
        } else if (state == TransferState.FAILURE) {
            // 收发文件异常时，通知显示异常文案
            content = getString(R.string.file_dash_exception_tips);
        } else if (state == TransferState.IDLE_EXIT) {
            // 空闲退出时，通知显示点击打开文件传送页面文案
            builder.setOngoing(false);
            content = getString(R.string.file_dash_idle_exit);
        } else {
            // 其他状态，通知显示选择文件个数
            content = getResources().getQuantityString(R.plurals.sendfile_count_toast, fileCount, fileCount);
        }

        builder.setContentText(content);
        Notification notification = builder.build();

        // Dismiss the idle notification once it is tapped
        if (state == TransferState.IDLE_EXIT) {
            // Together with setOngoing(false), the ended-session notification can be swiped away
            // and also disappears when tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }

        notificationManager.notify("filedash-server", 10086, notification);
    }

    /**
     * Public entry point called by UpdateReceiver.
     */
    public void refreshNotification() {
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns the Service default, so restart behaviour after the process is killed is the
        // platform's.
        return super.onStartCommand(intent, flags, startId);
    }
}
