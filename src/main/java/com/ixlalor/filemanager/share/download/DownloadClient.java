/*
 * Wraps an OkHttpClient whose Dispatcher caps how many downloads run at once (one by default), so
 * further tasks queue until earlier ones end. startDownload requests task.key as the URL with
 * header protocol v1 and passes the response to a DownloadCallback for that task. cancelAll stops
 * both queued and running calls.
 */
package com.ixlalor.filemanager.share.download;

import com.ixlalor.filemanager.filedash.client.DownloadItem;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class DownloadClient {
    private final OkHttpClient httpClient;
    private final Dispatcher dispatcher = new Dispatcher();

    public DownloadClient() {
        this(1);
    }

    public DownloadClient(int concurrency) {
        dispatcher.setMaxRequests(concurrency);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.dispatcher(dispatcher);
        httpClient = builder.build();
    }

    public void cancelAll() {
        httpClient.dispatcher().cancelAll();
    }

    public void startDownload(DownloadItem task) {
        Request.Builder builder = new Request.Builder();
        builder.url(task.key);
        builder.addHeader("protocol", "v1");
        Request request = builder.build();
        httpClient.newCall(request).enqueue(new DownloadCallback(task));
    }
}
