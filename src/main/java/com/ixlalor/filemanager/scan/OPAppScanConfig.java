/*
 * Holds one OPAPP_SCAN_CONFIG entry: an id, an app directory path and a tag, with getters, setters
 * and Java serialization.
 */
package com.ixlalor.filemanager.scan;

import java.io.Serializable;

/**
 * Entity mapped to table OPAPP_SCAN_CONFIG.
 */
public class OPAppScanConfig  implements  Serializable {

    /**
     * A fixed serialVersionUID keeps serialized objects readable across builds until the fields
     * change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private Long _id;
    private String appDirPath;
    /**
     * AppScanHelper.loadAll never sets this, so entries it loads carry null here.
     */
    private String appDirTag;

    public OPAppScanConfig() {
    }

    public OPAppScanConfig(Long _id) {
        this._id = _id;
    }

    public OPAppScanConfig(Long _id, String appDirPath, String appDirTag) {
        this._id = _id;
        this.appDirPath = appDirPath;
        this.appDirTag = appDirTag;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getAppDirPath() {
        return appDirPath;
    }

    public void setAppDirPath(String appDirPath) {
        this.appDirPath = appDirPath;
    }

    public String getAppDirTag() {
        return appDirTag;
    }

    public void setAppDirTag(String appDirTag) {
        this.appDirTag = appDirTag;
    }

	@Override
	public String toString() {
		// _id is left out of the text.
		return "AppScanConfig [appDirPath=" + appDirPath + ", appDirTag=" + appDirTag
				+ "]";
	}
    
}
