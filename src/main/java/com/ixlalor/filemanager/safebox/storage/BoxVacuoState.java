/*
 * Stores whether the safe box is empty as 1 or 0 in the secure setting "fm_lock_box_empty";
 * SafeProvider calls it after each insert and delete. A failed write is only logged, and the value
 * is then read back and logged, -1 if unset.
 */
package com.ixlalor.filemanager.safebox.storage;

import android.provider.Settings;
import android.util.Log;

import com.ixlalor.filemanager.FilemanagerApplication;

public final class BoxVacuoState {

    public static void setBoxVacuo(boolean isBoxVacuo) {
        try {
            Settings.Secure.putInt(
                    FilemanagerApplication.getInstance().getContentResolver(),
                    "fm_lock_box_empty",
                    isBoxVacuo? 1:0);
        } catch (Exception e) {
            Log.d("VacuoInfo", "setBoxVacuo e = " + e);
        }
        Log.d("VacuoInfo", "setBoxVacuo  isVacuo = " + Settings.Secure.getInt(
                FilemanagerApplication.getInstance().getContentResolver(), "fm_lock_box_empty", -1));
    }

}
