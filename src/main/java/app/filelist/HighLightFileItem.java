/*
 * A file item that also exposes a path, a name, a package name and highlight data.
 */
package app.filelist;

import com.velvatra.common.bean.HighLightItem;

public abstract class HighLightFileItem extends FileItem2 {

    public abstract String getFilePath();

    public abstract HighLightItem getHighLightItem();

    public abstract String getFileName();

    public abstract String getPackageName();
}
