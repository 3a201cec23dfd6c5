package com.ixlalor.filemanager.share.download;

import com.ixlalor.filemanager.filedash.client.DownloadItem;

import d.p;
import d.x;
import d.z;

public class DownloadClient {
    private final x httpClient;
    private final p dispatcher = new p();

    public DownloadClient() {
        this(1);
    }

    /**
     * concurrency is given to the dispatcher before the client is built from it.
     */
    public DownloadClient(int concurrency) {
        dispatcher.a(concurrency);
        x.a_2 builder = new x.a_2();
        builder.a(dispatcher);
        httpClient = builder.a();
    }

    public void cancelAll() {
        httpClient.i().a();
    }

    /**
     * Each task gets its own DownloadCallback. The "protocol"/"v1" pair matches what notifyServer
     * sends.
     */
    public void startDownload(DownloadItem task) {
        z.a_2 builder = new z.a_2();
        builder.b(task.key);
        builder.a("protocol", "v1");
        z request = builder.a();
        httpClient.a(request).a(new DownloadCallback(task));
    }
}
