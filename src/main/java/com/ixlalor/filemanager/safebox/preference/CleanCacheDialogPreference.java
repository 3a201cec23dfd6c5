/*
 * A preference dialog with Delete and Cancel buttons; confirming it deletes the app's cache
 * directory, its code cache directory and the shared_prefs folder under its data directory. The
 * constructor sets the button labels. onDialogClosed runs the deletion synchronously when the
 * result is positive, after showing a short toast.
 */
package com.ixlalor.filemanager.safebox.preference;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;

import android.preference.DialogPreference;
import android.widget.Toast;
import com.ixlalor.lib.widget.OPToast;

import java.io.File;

public class CleanCacheDialogPreference extends DialogPreference
{
    public CleanCacheDialogPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Result handler; the instance is not kept
        new Handler()
        {
            @Override
            public void handleMessage(Message message)
            {
                // Only what == 1 is handled: arg1 == 1 picks the finished text, and any other arg1
                // picks the failed text.
                if (message.what == 1) {
                    OPToast.makeText(CleanCacheDialogPreference.this.getContext(),
                            message.arg1 == 1 ? com.ixlalor.filemanager.R.string.cleaning_finished
                            : com.ixlalor.filemanager.R.string.cleaning_failed, Toast.LENGTH_SHORT).show();
                }
            }
        };
        setupButtons();
    }
    
    private void setupButtons()
    {
        setPositiveButtonText(com.ixlalor.filemanager.R.string.actions_delete);
        setNegativeButtonText(android.R.string.cancel);
    }
    
    private void cleanCacheFiles()
    {
        OPToast.makeText(getContext(), com.ixlalor.filemanager.R.string.cleaning_cache, Toast.LENGTH_SHORT).show();
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Deletion runs in a fixed order: cache, then code cache, then shared preferences.
        // getCodeCacheDir needs API 21 and getDataDir needs API 24.
        File cacheDir = context.getCacheDir();
        deleteRecursively(cacheDir);
        deleteRecursively(context.getCodeCacheDir());
        File dataDir = context.getDataDir();
        Log.d("CacheClean","cleanCacheFiles cache = " + cacheDir.getAbsolutePath() + " datadir = " + dataDir.getAbsolutePath());
        // Shared preference XML files live in this subfolder, so removing it clears stored
        // settings on disk; SharedPreferences objects already loaded in memory keep their values.
        deleteRecursively(new File(dataDir + File.separator + "shared_prefs"));
    }
    
    private void afterClean()
    {
    }
    
    /**
     * Depth-first walk. A plain file is deleted at once. A directory whose listing is null
     * (unreadable) or empty is deleted. Any other directory has each child visited. Results of
     * delete() are not checked, so a failure is silent.
     */
    private void deleteRecursively(File file)
    {
        if (file.isDirectory())
        {
            File[] files = file.listFiles();
            if ((files == null) || (files.length == 0))
            {
                file.delete();
                return;
            }
            for (File child : files) {
                deleteRecursively(child);
            }
        }
        else
        {
            file.delete();
        }
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);
        // Only the Delete button (a positive result) starts cleaning; Cancel or dismissing the
        // dialog leaves everything in place.
        if (positiveResult) {
            cleanCacheFiles();
            afterClean();
        }
    }
}
