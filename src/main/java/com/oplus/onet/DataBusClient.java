/*
 * Holds one process-wide service handle behind a lazily created singleton. The SDK clears it to
 * null in cleanUp.
 */
package com.oplus.onet;

import app.logging.Logger2;

public class DataBusClient {
    public IONetService service;

    public void setONetService(IONetService iONetService) {
        Logger2.debug("DataBusClient", "setONetService: " + iONetService);
        this.service = iONetService;
    }

    public abstract static class DataBusClientHolder {
        public static final DataBusClient INSTANCE = new DataBusClient();
    }

    public static DataBusClient getInstance() {
        return DataBusClientHolder.INSTANCE;
    }
}
