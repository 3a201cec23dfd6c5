/*
 * Searches the files indexed under the SearchAll category URI for paths that contain the query, on
 * an AsyncTask worker thread. Paths that are hidden, or that are under cache, res, plugins, temp,
 * thumb or oem_log folders, are excluded in SQL, and the newest-modified files come first. Each
 * row becomes a FileItem with its details loaded, and it is kept only if matchesQuery accepts it.
 * A snapshot of the list is published every 300 rows as a partial result, and the full list is
 * delivered at the end, flagged as final. A shared CancellationSignal stops both the query and the
 * per-row work.
 */
package com.ixlalor.filemanager.task;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.TermsGuard;
import com.ixlalor.filemanager.util.Logger;

import java.util.ArrayList;

public class SearchFileTask extends AsyncTask<Void, ArrayList<FileItem>, ArrayList<FileItem>> {
   private final CancellationSignal cancelSignal = new CancellationSignal();
   private final Context context;
   private final LoadListener listener;
   private final boolean needMinSearchTime;
   private final String query;

   public SearchFileTask(Context context, LoadListener listener, String query, boolean needMinSearchTime) {
      this.context = context;
      this.listener = listener;
      this.query = query;
      this.needMinSearchTime = needMinSearchTime;
      Logger.logInfo("SearchFileTask SearchFileTask mContext = " + this.context + " mListener = " + this.listener + " mQuery = " + this.query + " mNeedMinSearchTime = " + this.needMinSearchTime);
   }

   @Override
   protected ArrayList<FileItem> doInBackground(Void... params) {
      // An empty or null query returns an empty list without touching the provider.
      if (TextUtils.isEmpty(this.query)) {
         return new ArrayList();
      } else {
         long start = SystemClock.elapsedRealtime();
         ArrayList<FileItem> fileList = new ArrayList();
         Cursor cursor = null;

         try {
            // For the query "abc", with nothing to escape, the first clause is "_data like
            // '%abc%'", followed by the fixed exclusions.
            String where = "_data like '%" + SearchUtil.escapeQuery(this.query) + "%' and _data NOT LIKE '%/.%' and _data NOT LIKE '%cache%' and _data NOT LIKE '%/res/%' and _data NOT LIKE '%/plugins/%' and _data NOT LIKE '%/temp/%' and _data   NOT LIKE '%/thumb/%' and _data NOT LIKE '%/oem_log/%'";
            // If the cancel signal fires during the query, the exception is caught and cursor
            // stays null, so an empty list is returned.
            cursor = this.context.getContentResolver().query(MediaCategories.getCategoryUri(MediaCategories.Category.SearchAll), SearchUtil.DEFAULT_PROJECTION, where, null, "date_modified DESC ", this.cancelSignal);
         } catch (OperationCanceledException e) {
            e.printStackTrace();
         }

         try {
         Logger.logInfo("SearchFileTask doInBackground cursor count = " + (cursor != null ? cursor.getCount() : -1));
         if (!this.cancelSignal.isCanceled() && cursor != null) {
            FileItem fileItem = null;
            // Resets the cursor so that the first moveToNext lands on row 0.
            cursor.moveToPosition(-1);

            // Publish partial results every 300 rows
            int newCount = 300;
            while (cursor.moveToNext()) {
               --newCount;
               // After a cancel, the loop still walks the remaining rows but skips all work on
               // them.
               if (!this.cancelSignal.isCanceled()) {
                  fileItem = FileItem.fromCursor(cursor);
               }

               if (!this.cancelSignal.isCanceled()) {
                  fileItem.loadDetails(this.context);
               }

               if (!this.cancelSignal.isCanceled() && fileItem.matchesQuery(this.query)) {
                  fileList.add(fileItem);
               }

               if (!this.cancelSignal.isCanceled() && newCount <= 0) {
                  // A clone is published so that later adds do not change a list the UI thread
                  // already holds.
                  publishProgress(new ArrayList[]{(ArrayList)fileList.clone()});
                  newCount = 300;
               }
            }
         }

         } catch (RuntimeException e) {
            e.printStackTrace();
         } finally {
         Logger.logInfo("SearchFileTask doInBackground fileList size = " + fileList.size());
         if (cursor != null) {
            cursor.close();
         }
         }

         if (this.needMinSearchTime) {
            // Start was taken before the query, so the wait covers the time still missing from the
            // minimum search duration.
            TermsGuard.waitMinimumDelay(start);
         }

         return fileList;
      }
   }

   public void cancelSearch() {
      this.cancelSignal.cancel();
   }

   @Override
   protected void onPostExecute(ArrayList<FileItem> fileList) {
      Logger.logInfo("SearchFileTask onPostExecute fileList size = " + (fileList != null ? fileList.size() : -1));
      if (this.listener != null) {
         // The final delivery passes true, while progress updates pass false. Both report the
         // category as All.
         this.listener.onLoadFinished(MediaCategories.Category.All, fileList, this.query, true);
      }

   }

   @Override
   protected void onProgressUpdate(ArrayList<FileItem>... fileList) {
      if (this.listener != null) {
         this.listener.onLoadFinished(MediaCategories.Category.All, fileList[0], this.query, false);
      }

   }
}
