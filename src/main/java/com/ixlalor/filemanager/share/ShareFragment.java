/*
 * Shows the send and receive entry points for file sharing and routes each tap according to the
 * current sharing state. Both click handlers query ShareNetworkUtils at the moment of the tap, so
 * they act on the live state of the file service and of DownloadCenter rather than on cached
 * values. updateButtons runs on every resume and enables or disables the two buttons from the same
 * two checks. When neither a service nor a download is active, it also empties DownloadCenter's
 * task list.
 */
package com.ixlalor.filemanager.share;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ixlalor.filemanager.MenuAction;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.share.download.DownloadCenter;
import com.ixlalor.filemanager.util.AnalyticsTracker;
import com.ixlalor.filemanager.util.DeviceUtils;
import com.ixlalor.filemanager.util.SystemUtils;
import com.ixlalor.lib.widget.button.OPButton;

public class ShareFragment extends Fragment {
    private OPButton sendButton;
    private OPButton receiveButton;

    private void bindViews(View view) {
        sendButton = view.findViewById(R.id.share_send);
        receiveButton = view.findViewById(R.id.share_receive);
        FrameLayout buttonWrap = view.findViewById(R.id.share_button_wrap);

        // If the file service is already running, the user goes straight to the send screen;
        // otherwise they pick files first.
        sendButton.setOnClickListener((v) -> {
            boolean isServiceRunning = ShareNetworkUtils.isServiceRunning(getActivity());
            FragmentActivity activity = getActivity();
            if (isServiceRunning) {
                MenuAction.startSend(activity, false);
            } else {
                MenuAction.startSelectFile(activity);
            }
            AnalyticsTracker.reportSentClick();
        });

        // The receive action is bound to the wrapping FrameLayout, not to receiveButton. The
        // checks run in order: a running file service blocks receiving with a toast, unfinished
        // downloads reopen the receive screen with true, airplane mode shows a warning, and an
        // enabled Wi-Fi hotspot asks for confirmation unless the user opted out of that dialog.
        buttonWrap.setOnClickListener((v) -> {
            boolean isServiceRunning = ShareNetworkUtils.isServiceRunning(getActivity());
            if (isServiceRunning) {
                Toast.makeText(getActivity(), getString(R.string.file_receive_disable_tips),
                        Toast.LENGTH_SHORT).show();
            } else if (ShareNetworkUtils.isDownloading()) {
                MenuAction.startReceive(getActivity(), true);
            } else if (SystemUtils.isAirplaneModeOn(getActivity())) {
                DeviceUtils.showAirplaneModeWarning(getActivity());
            } else if (DeviceUtils.isWifiApEnabled(getActivity())
                    && !SharePreferenceUtil.isNotShowFileDashConfirm(getActivity())) {
                DeviceUtils.showOpenFileDialog(getActivity(), () ->
                        MenuAction.startReceive(getActivity(), false));
            } else {
                MenuAction.startReceive(getActivity(), false);
            }
            AnalyticsTracker.reportReceiveClick();
        });
    }

    /**
     * Send is disabled only while downloads are unfinished and the service is not running, and
     * receive is disabled while the file service runs. With nothing active, cancelDownloads(true)
     * clears the task list and the byte total, so the next receive starts from an empty list.
     */
    private void updateButtons() {
        if (ShareNetworkUtils.isServiceRunning(getActivity())) {
            sendButton.setEnabled(true);
            receiveButton.setEnabled(false);
        } else if (ShareNetworkUtils.isDownloading()) {
            sendButton.setEnabled(false);
            receiveButton.setEnabled(true);
        } else {
            sendButton.setEnabled(true);
            receiveButton.setEnabled(true);
            DownloadCenter.getInstance().cancelDownloads(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout parameters are not resolved against
        // container.
        View view = inflater.inflate(R.layout.layout_share_frament, null);
        bindViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here picks up state that changed while the user was on the send or receive
        // screens.
        updateButtons();
    }
}
