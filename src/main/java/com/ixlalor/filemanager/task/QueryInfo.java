package com.ixlalor.filemanager.task;

import android.net.Uri;

/**
 * One media store query of a category: where, which columns, which rows and in which order.
 */
public class QueryInfo {

    private final Uri uri;

    private final String[] projection;

    private final String selection;

    private final String sortOrder;

    public QueryInfo(Uri uri, String[] projection, String selection, String sortOrder) {
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.sortOrder = sortOrder;
    }

    public Uri getUri() {
        return uri;
    }

    public String[] getProjection() {
        return projection;
    }

    public String getSelection() {
        return selection;
    }

    public String getSortOrder() {
        return sortOrder;
    }
}
