/*
 * Records when the cleaning rules last finished updating: when the update ends, the result code is
 * logged and the current time is saved as the last rule-update time, whatever the code.
 */
package com.ixlalor.smart.service;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.smart.ui.util.SmartPreferences;

import tmsdk.fg.module.cleanV2.IUpdateCallBack;

public class CleanUpdateCallback implements IUpdateCallBack {

    @Override
    public void updateEnd(int aCode) {
        Logger.logInfo("UpdateCallBack aCode: " + aCode);
        SmartPreferences.setLastUpdateRuleTime(FilemanagerApplication.getInstance().getApplicationContext(), System.currentTimeMillis());
    }
}
