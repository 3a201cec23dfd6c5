package com.oplus.onet;

import app.logging.Logger2;

/**
 * Holds the ONet service for drag-and-drop data between devices; cleared when the service goes.
 */
public class DragDataInfo {
    public IONetService service;

    public void setONetService(IONetService iONetService) {
        Logger2.debug("DragDataInfo", "setONetService: " + iONetService);
        this.service = iONetService;
    }

    public abstract static class DragDataInfoHolder {
        public static final DragDataInfo INSTANCE = new DragDataInfo();
    }

    public static DragDataInfo getInstance() {
        return DragDataInfoHolder.INSTANCE;
    }
}
