/*
 * Loads the list of storage roots that a documents provider reports for one authority, as
 * StorageVolume2 items, on an AsyncTask worker thread. The roots URI is queried through a
 * ContentProviderClient. Local-storage rows with no path, or with unknown free space, are dropped,
 * and the "primary" root gets the volume size that is cached in the static totalBytes. If the
 * query throws an unexpected exception, the roots are rebuilt from the mounted StorageVolumes
 * instead. onPreExecute and onPostExecute mark the authority as loading and then loaded in
 * LoadStateCache, store the list there and hand it to the listener.
 */
package com.ixlalor.filemanager.task;

import android.app.usage.StorageStatsManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.RemoteException;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.selection.LoadStateCache;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.filemanager.util.StorageUtils;
import com.ixlalor.filemanager.util.SystemUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class LoadRootsTask extends AsyncTask<Void, ArrayList<StorageVolume2>, ArrayList<StorageVolume2>> {
   private final String authority;
   /**
    * Shared by every task and by loadRoots. 0 means not yet loaded, so initTotalBytes tries again
    * on its next call after a failed load.
    */
   private static long totalBytes;
   private final Context context;
   private final CancellationSignal cancelSignal;
   private final ResultCallback listener;

   public LoadRootsTask(Context context, ResultCallback listener, String authority) {
      this.cancelSignal = new CancellationSignal();
      this.context = FilemanagerApplication.getInstance();
      this.authority = authority;
      this.listener = listener;
   }

   /**
    * Asks StorageStatsManager for the total size of the volume that holds the external storage
    * directory. Any exception is printed and 0 is returned.
    */
   private static long loadTotalBytes(Context context) {
      StorageManager storageManager = context.getSystemService(StorageManager.class);
      StorageStatsManager storageStatsManager = context.getSystemService(StorageStatsManager.class);
      long totalBytes = 0L;

      try {
         UUID default_uuid = storageManager.getUuidForPath(Environment.getExternalStorageDirectory());
         totalBytes = storageStatsManager.getTotalBytes(default_uuid);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return totalBytes;
   }

   /**
    * Runs synchronously on the caller's thread with no cancel signal. It uses whatever totalBytes
    * already holds, which stays 0 until some task's doInBackground has run initTotalBytes.
    */
   public static ArrayList<StorageVolume2> loadRoots(Context context, String authority) {
      ArrayList<StorageVolume2> result = new ArrayList();
      ContentResolver resolver = context.getContentResolver();
      Cursor cursor = null;
      ContentProviderClient client = null;

      try {
         client = StorageUtils.acquireProviderClient(resolver, authority);
         Uri rootsUri = DocumentsContract.buildRootsUri(authority);
         if (rootsUri != null && client != null) {
            cursor = client.query(rootsUri, null, null, null, null, null);
         }

         if (cursor != null) {
            // The inner loops keep reading rows until one passes both local-storage filters. The
            // labeled break ends the whole scan when the cursor runs out.
            outer:
            while(true) {
               StorageVolume2 root;
               do {
                  do {
                     if (!cursor.moveToNext()) {
                        break outer;
                     }

                     root = StorageVolume2.fromCursor(context, authority, cursor);
                  } while(root.isLocalStorage() && TextUtils.isEmpty(root.path));
               } while(root.isLocalStorage() && root.availableBytes == -1L);

               if ("primary".equals(root.rootId)) {
                  root.totalBytes = totalBytes;
               }

               result.add(root);
            }
         }
      } catch (SQLiteDiskIOException e) {
         Logger.logInfo("LoadRootsTask doLoad e = " + e);
      } catch (RemoteException e) {
         Logger.logInfo("LoadRootsTask doLoad e = " + e);
      } catch (Exception e) {
         Logger.logInfo("LoadRootsTask doLoad e = " + e);
      } finally {
         // The cursor and client are closed on every path, including after a caught exception, and
         // the partial list is kept.
         if (cursor != null) {
            cursor.close();
         }

         if (client != null) {
            client.close();
         }

      }

      Logger.logInfo("LoadRootsTask doLoad roots = " + result.size());
      return result;
   }

   /**
    * Synchronized so that concurrent tasks load the size only once, unless that load yielded 0.
    */
   private static synchronized void initTotalBytes(Context context) {
      if (totalBytes == 0L) {
         totalBytes = loadTotalBytes(context);
      }

   }

   @Override
   protected ArrayList<StorageVolume2> doInBackground(Void... params) {
      Logger.logInfo("LoadRootsTask Start load.");
      initTotalBytes(this.context);
      ArrayList<StorageVolume2> result = new ArrayList();
      ContentResolver resolver = this.context.getContentResolver();
      Cursor cursor = null;
      ContentProviderClient client = null;

      try {
         client = StorageUtils.acquireProviderClient(resolver, this.authority);
         Uri rootsUri = DocumentsContract.buildRootsUri(this.authority);
         if (rootsUri != null && client != null) {
            // The task's cancel signal is passed so that cancelLoad can abort a query that is
            // still running.
            cursor = client.query(rootsUri, null, null, null, null, this.cancelSignal);
         }

         if (cursor != null) {
            while(true) {
               StorageVolume2 root;
               do {
                  do {
                     do {
                        // Returning from inside the try still runs the finally block, so the
                        // cursor and client are closed.
                        if (!cursor.moveToNext() || this.cancelSignal.isCanceled()) {
                           return result;
                        }

                        root = StorageVolume2.fromCursor(this.context, this.authority, cursor);
                     } while(root.isLocalStorage() && TextUtils.isEmpty(root.path));
                  } while(Build.VERSION.SDK_INT < Build.VERSION_CODES.R && root.isLocalStorage() && root.availableBytes == -1L);
               } while("home".equals(root.rootId));

               if ("primary".equals(root.rootId)) {
                  root.totalBytes = totalBytes;
               }

               result.add(root);
               Logger.logInfo("LoadRootsTask doInBackground root.rootId = " + root.rootId + " root.available = " + root.availableBytes + " root.total = " + root.totalBytes + " " + root.toString());
            }
         }
      } catch (SQLiteDiskIOException e) {
         Logger.logInfo("LoadRootsTask doInBackground e = " + e);
      } catch (RemoteException e) {
         Logger.logInfo("LoadRootsTask doInBackground e = " + e);
      } catch (Exception e) {
         // Only the generic catch falls back to the mounted storage volumes. Disk-IO and remote
         // failures return the partial list. A cancel and the Drive authority also return the
         // partial list, with no fallback.
         Logger.logInfo("LoadRootsTask doInBackground e = " + e);
         if (this.cancelSignal.isCanceled() || "com.google.android.apps.docs.storage".equals(this.authority)) {
            return result;
         }

         // The roots query failed: build the roots from the mounted storage volumes instead
         StorageManager sm = (StorageManager)this.context.getSystemService("storage");
         List<StorageVolume> volumns = sm.getStorageVolumes();
         Log.d("LoadRootsTask", "doInBackground e = " + e + " volums size = " + volumns.size());
         Iterator volumeIterator = volumns.iterator();

         while(volumeIterator.hasNext()) {
            // Each volume is handled on its own, so one that throws is printed and skipped while
            // the rest are still added.
            StorageVolume vol = (StorageVolume)volumeIterator.next();
            StorageVolume2 root = new StorageVolume2();
            root.authority = "com.android.externalstorage.documents";

            try {
               root.path = SystemUtils.getVolumeDirectory(vol);
               // Volumes whose directory cannot be resolved are left out.
               if (!TextUtils.isEmpty(root.path)) {
                  if (vol.isPrimary()) {
                     root.rootId = "primary";
                     root.documentId = "primary:";
                     root.availableBytes = StorageUtil.getAvailableBytes(this.context, root.path);
                     // Only the primary volume's total is rounded up by roundUpToNiceUnit. Other
                     // volumes keep the raw byte count.
                     root.totalBytes = FileOperations.roundUpToNiceUnit(StorageUtil.getTotalBytes(this.context, root.path));
                  } else if (root.path.equals("/storage/ace-999")) {
                     root.rootId = "parallel";
                     root.documentId = root.rootId + ":";
                     root.availableBytes = 0L;
                     root.totalBytes = 0L;
                  } else {
                     // The root id is the last path segment of the volume directory
                     int index = root.path.lastIndexOf(47);
                     // For example, "/storage/1234-ABCD" gives rootId "1234-ABCD" and documentId
                     // "1234-ABCD:". With no slash, rootId and documentId are left unassigned.
                     if (index >= 0) {
                        root.rootId = root.path.substring(index + 1);
                        root.documentId = root.rootId + ":";
                     }

                     root.availableBytes = StorageUtil.getAvailableBytes(this.context, root.path);
                     root.totalBytes = StorageUtil.getTotalBytes(this.context, root.path);
                  }

                  if ("com.android.externalstorage.documents".equals(root.authority)) {
                     if (!"primary".equals(root.rootId) && !"parallel".equals(root.rootId)) {
                        // An existing title is kept. Only an empty one becomes the external/OTG
                        // label.
                        if (TextUtils.isEmpty(root.title)) {
                           root.title = this.context.getString(R.string.external_otg);
                        }

                        root.iconRes = R.drawable.dr_pickfile_otg;
                     } else {
                        root.iconRes = R.drawable.dr_pickfile_phone;
                        // Primary and parallel both get the phone icon. The title is set to
                        // internal storage first and then replaced for parallel.
                        root.title = this.context.getString(R.string.internal_storage);
                        if ("parallel".equals(root.rootId)) {
                           root.title = this.context.getString(R.string.parallel_data);
                        }
                     }
                  }

                  Log.d("LoadRootsTask", "doInBackground e authority =  " + root.authority + " root.documentId = " + root.documentId + " root.totalBytes = " + root.totalBytes + " root.availableBytes = " + root.availableBytes);
                  result.add(root);
               }
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }

         if (client != null) {
            client.close();
         }

      }

      return result;
   }

   /**
    * Cancelling stops the provider query, ends the row loop at its next check and, in the fallback
    * catch, makes the task return the partial list.
    */
   public void cancelLoad() {
      this.cancelSignal.cancel();
   }

   @Override
   protected void onPostExecute(ArrayList<StorageVolume2> roots) {
      Log.i("LoadRootsTask", "End load. roots size = " + roots.size());
      Logger.logInfo("End load. roots size=" + roots.size());
      // Runs on the main thread. The authority is marked loaded before its list is stored, and the
      // listener may be null.
      LoadStateCache.getInstance().markLoaded(this.authority);
      LoadStateCache.getInstance().putList(this.authority, roots);
      if (this.listener != null) {
         this.listener.onResult(this.authority, roots);
      }

   }

   @Override
   protected void onPreExecute() {
      Logger.logInfo("LoadRootsTask Pre load. mAuthority = " + this.authority + " mListener = " + this.listener);
      LoadStateCache.getInstance().markLoading(this.authority);
   }
}
