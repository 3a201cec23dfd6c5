/*
 * Preference dialog that, once confirmed, erases the safe box: its stored settings, its directory
 * in the V2 storage location, and its empty-state flag. onDialogClosed picks one of three paths
 * from three inputs: whether a screen lock exists, a secure system switch, and whether a safe box
 * password is stored. The paths hand off to SafeBoxActivity, ask for the password in
 * SafePasswordActivity, or wipe at once with CleanSafeboxTask. The task does the deletion off the
 * main thread and shows a toast before and after.
 */
package com.ixlalor.filemanager.safebox.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.AttributeSet;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.safebox.SafeBoxActivity;
import com.ixlalor.filemanager.safebox.SafePasswordActivity;
import com.ixlalor.filemanager.safebox.storage.BoxVacuoState;
import com.ixlalor.filemanager.safebox.storage.StorageLocation;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.SystemUtils;
import android.preference.DialogPreference;
import android.widget.Toast;
import com.ixlalor.lib.widget.OPToast;

import java.io.File;

public class CleanSafeboxDialogPreference
  extends DialogPreference
{
  /**
   * Dialog checked before acting on a confirmation and dismissed when the hosting activity is
   * destroyed.
   */
  private Dialog dialog;
  
  public CleanSafeboxDialogPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setupButtons();
  }
  
  private void setupButtons()
  {
    setPositiveButtonText(R.string.actions_delete);
    setNegativeButtonText(android.R.string.cancel);
  }
  
  private void startSafePasswordActivity()
  {
    Context context = getContext();
    Intent intent = new Intent(context, SafePasswordActivity.class);
    // The password screen gets type_clean=true. FLAG_ACTIVITY_CLEAR_TOP reuses an instance already
    // in the task and closes the activities above it.
    intent.putExtra("type_clean", true);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    context.startActivity(intent);
  }
  
  @Override
  public void onActivityDestroy()
  {
    super.onActivityDestroy();
    if ((this.dialog != null) && (this.dialog.isShowing())) {
      this.dialog.dismiss();
    }
  }
  
  @Override
  protected void onDialogClosed(boolean positiveResult)
  {
    super.onDialogClosed(positiveResult);
    if (positiveResult)
    {
      // A confirmation that arrives while the dialog is still showing is ignored.
      if ((this.dialog != null) && (this.dialog.isShowing())) {
        return;
      }
      // With a screen lock: switch on leads to SafeBoxActivity, otherwise no password leads to a
      // direct wipe, otherwise the password screen. Without a screen lock: no password leads to a
      // direct wipe, otherwise the password screen.
      if (SystemUtils.hasScreenLock())
      {
        // Reads a system-wide secure setting that defaults to 0 when absent; only the value 1
        // takes the SafeBoxActivity path.
        if (Settings.Secure.getInt(getContext().getContentResolver(), "applocker_private_password_main_switch", 0) == 1)
        {
          Logger.logDebugIfEnabled("CleanSafeboxDialog", "clean data");
          Intent intent = new Intent(getContext(), SafeBoxActivity.class);
          intent.putExtra("clean_safe_file", true);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          getContext().startActivity(intent);
          return;
        }
        if (!SharePreferenceUtil.hasSafeBoxPassword(getContext()))
        {
          new CleanSafeboxTask(getContext()).execute(new Void[0]);
          return;
        }
      }
      else if (!SharePreferenceUtil.hasSafeBoxPassword(getContext()))
      {
        new CleanSafeboxTask(getContext()).execute(new Void[0]);
        return;
      }
      startSafePasswordActivity();
    }
  }
  
  /**
   * Static, so it holds no reference to the preference and needs only the Context passed in.
   */
  public static class CleanSafeboxTask
    extends AsyncTask<Void, Void, Void>
  {
    private final Context context;
    
    public CleanSafeboxTask(Context context)
    {
      this.context = context;
    }
    
    @Override
    protected Void doInBackground(Void... params)
    {
      SharePreferenceUtil.clearSafeBox(this.context);
      FileOperations.deleteFileOrDirectory(new File(StorageLocation.V2.getSafeDirectory(this.context)));
      BoxVacuoState.setBoxVacuo(true);
      return null;
    }
    
    @Override
    protected void onPostExecute(Void result)
    {
      // onPreExecute and onPostExecute run on the main thread, so the toasts are shown from there.
      OPToast.makeText(this.context, R.string.cleaning_finished, Toast.LENGTH_SHORT).show();
    }
    
    @Override
    protected void onPreExecute()
    {
      OPToast.makeText(this.context, R.string.cleaning_safebox, Toast.LENGTH_SHORT).show();
    }
  }
}
