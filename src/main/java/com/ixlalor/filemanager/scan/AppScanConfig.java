/*
 * Serializable holder for one scan setting, a directory path relative to external storage, filled
 * from the scan database.
 */
package com.ixlalor.filemanager.scan;

import java.io.Serializable;

public class AppScanConfig implements Serializable {
	   private String appDirPath;
	   private String appDirTag;
	   
	public String getAppDirPath() {
		return appDirPath;
	}

	public void setAppDirPath(String appDirPath) {
		this.appDirPath = appDirPath;
	}
	
	   @Override
	   public String toString() {
	      // Both fields appear in the text; appDirTag prints as null when it was never set.
	      return "AppScanConfig [appDirPath=" + this.appDirPath + ", appDirTag=" + this.appDirTag + "]";
	   }
}
