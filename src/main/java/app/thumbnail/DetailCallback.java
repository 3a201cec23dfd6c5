/*
 * Listener that receives an ApplicationInfoDetail once an application's details are loaded.
 */
package app.thumbnail;

import com.velvatra.common.imageloader.application.ApplicationInfoDetail;

public interface DetailCallback {
    public void onDetailLoaded(ApplicationInfoDetail detail);
}
