package com.ixlalor.filemanager.safebox.preference;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;

import android.preference.DialogPreference;
import com.ixlalor.lib.widget.OPToast;

import java.io.File;

/**
 * Preference whose confirm button wipes this app's cache dir, code cache dir and the shared_prefs
 * folder under its data dir.
 */
public class CleanCacheDialogPreference extends DialogPreference
{
    public CleanCacheDialogPreference(Context paramContext, AttributeSet paramAttributeSet)
    {
        super(paramContext, paramAttributeSet);
        // Result handler; the instance is not kept
        new Handler()
        {
            @Override
            public void handleMessage(Message message)
            {
                if (message.what == 1) {
                    OPToast.makeText(CleanCacheDialogPreference.this.getContext(),
                            message.arg1 == 1 ? com.ixlalor.filemanager.R.string.cleaning_finished
                            : com.ixlalor.filemanager.R.string.cleaning_failed, 0).show();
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
    
    /**
     * Deletes in this order: cache dir, code cache dir, then shared_prefs under the data dir.
     * Nothing is deleted when there is no context.
     */
    private void cleanCacheFiles()
    {
        OPToast.makeText(getContext(), com.ixlalor.filemanager.R.string.cleaning_cache, 0).show();
        Context localContext = getContext();
        if (localContext == null) {
            return;
        }
        File localCache = localContext.getCacheDir();
        deleteRecursively(localCache);
        deleteRecursively(localContext.getCodeCacheDir());
        File dataDir = localContext.getDataDir();
        Log.d("CacheClean","cleanCacheFiles cache = " + localCache.getAbsolutePath() + " datadir = " + dataDir.getAbsolutePath());
        deleteRecursively(new File(dataDir + File.separator + "shared_prefs"));
    }
    
    private void afterClean()
    {
    }
    
    /**
     * Depth-first walk. A directory is deleted here only when listFiles returns null or an empty
     * array; otherwise each of its entries is handled in turn.
     */
    private void deleteRecursively(File paramFile)
    {
        if (paramFile.isDirectory())
        {
            File[] arrayOfFile = paramFile.listFiles();
            if ((arrayOfFile == null) || (arrayOfFile.length == 0))
            {
                paramFile.delete();
                return;
            }
            for (File localFile : arrayOfFile) {
                deleteRecursively(localFile);
            }
        }
        else
        {
            paramFile.delete();
        }
    }
    
    /**
     * Cleaning runs only when the dialog closes through the positive (delete) button, and it runs
     * on the calling thread.
     */
    @Override
    protected void onDialogClosed(boolean paramBoolean)
    {
        super.onDialogClosed(paramBoolean);
        if (paramBoolean) {
            cleanCacheFiles();
            afterClean();
        }
    }
}
