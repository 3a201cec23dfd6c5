/*
 * Checks for and downloads module updates in the background and records when this last succeeded.
 * onPreExecute obtains the UpdateManager, and doInBackground asks it to check through
 * CallTMSUtils. When the check lists updates, a nested UpdateModuleTask downloads them; when it
 * lists none, the time is recorded at once. That stored time is what CardMaker.checkCardUpdate
 * compares against its 24 h window.
 */
package com.ixlalor.smart.service;

import android.content.Context;
import android.os.AsyncTask;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.smart.ui.util.CallTMSUtils;
import com.ixlalor.smart.ui.util.SmartPreferences;

import tmsdk.common.creator.ManagerCreatorC;
import tmsdk.common.module.update.CheckResult;
import tmsdk.common.module.update.ICheckListener;
import tmsdk.common.module.update.IUpdateListener;
import tmsdk.common.module.update.UpdateInfo;
import tmsdk.common.module.update.UpdateManager;

public class CheckUpdateTask extends AsyncTask<Void, Void, Void>
{
    /**
     * Shared with the nested UpdateModuleTask, which uses it to apply the check result; it is set
     * in onPreExecute before doInBackground runs.
     */
    private UpdateManager updateManager;

    private class UpdateModuleTask extends AsyncTask<CheckResult, Void, Void>
    {
        private UpdateModuleTask()
        {
        }

        protected void onCancelled()
        {
        }

        /**
         * Only the first CheckResult is used. A null or empty array does nothing and records no
         * time.
         */
        protected Void doInBackground(CheckResult...results) {
            if (results != null && results.length > 0) {
                CheckResult checkResult = results[0];
                try {
                    IUpdateListener updateListener = new IUpdateListener() {
                        public void onProgressChanged(UpdateInfo updateInfo, int progress) {
                        }

                        public void onUpdateCanceled() {
                            Logger.logInfo("UpdateModuleTask->onUpdateCanceled");
                        }

                        public void onUpdateEvent(UpdateInfo updateInfo, int event) {
                            Logger.logInfo("UpdateModuleTask->onUpdateEvent updateInfo=" + updateInfo);
                        }

                        // The timestamp is written only when the update finishes, so a canceled or
                        // failing update lets the next operation 1 try again.
                        public void onUpdateFinished() {
                            Logger.logInfo("UpdateModuleTask->onUpdateFinished");
                            Context appContext = FilemanagerApplication.getInstance().getApplicationContext();
                            SmartPreferences.setLastUpdateModuleTime(appContext, System.currentTimeMillis());
                        }

                        public void onUpdateStarted() {
                        }
                    };

                    CheckUpdateTask.this.updateManager.update(checkResult.mUpdateInfoList, updateListener);
                } catch (Exception e) {
                    Logger.logInfo("UpdateModuleTask->exception");
                    e.printStackTrace();
                } catch (Error error) {
                    Logger.logInfo("UpdateModuleTask->error");
                    error.printStackTrace();

                }
            }
            return null;
        }
    }

    protected void onCancelled()
    {
    }

    /**
     * Runs before doInBackground, so the manager exists when the check starts.
     */
    protected void onPreExecute()
    {
      if (this.updateManager == null) {
        this.updateManager = ManagerCreatorC.getManager(UpdateManager.class);
      }
    }

    protected Void doInBackground(Void...params)
    {
        ICheckListener checkListener = new ICheckListener()
        {
            public void onCheckCanceled()
            {
                Logger.logInfo("CheckUpdateTask->onCheckCanceled");
            }

            public void onCheckEvent(int event)
            {
                // The same message is logged for every event code.
                Logger.logInfo("CheckUpdateTask->onCheckEvent MSG_NETWORK_ERROR");
            }

            // A non-empty update list starts the download task. A null result, null list or empty
            // list counts as up to date and stores the current time.
            public void onCheckFinished(CheckResult checkResult)
            {
                Logger.logInfo("CheckUpdateTask->onCheckFinished");
                if (checkResult != null && checkResult.mUpdateInfoList != null && checkResult.mUpdateInfoList.size() > 0) {
                    new UpdateModuleTask().execute(new CheckResult[] { checkResult });
                    return;
                }
                Logger.logInfo("CheckUpdateTask->onCheckFinished no need update.");
                Context appContext = FilemanagerApplication.getInstance().getApplicationContext();
                SmartPreferences.setLastUpdateModuleTime(appContext, System.currentTimeMillis());
            }

            public void onCheckStarted()
            {
                Logger.logInfo("CheckUpdateTask->onCheckStarted");
            }
        };
        // A thrown Exception or Error is only logged and stores no timestamp, so the next check is
        // not throttled.
        try {
            CallTMSUtils.checkUpdate(this.updateManager, 4398046511104L, checkListener);
        } catch (Exception e) {
            Logger.logInfo("CheckUpdateTask-> callCheck exception");
            e.printStackTrace();
        } catch (Error error) {
            Logger.logInfo("CheckUpdateTask-> callCheck error");
            error.printStackTrace();
        }
        return null;
    }
}
