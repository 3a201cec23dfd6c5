// Stand-in for the Documents UI app's DocumentInfo (outside code, not served by a registry): one
// document or folder, written in the app's own byte layout when it travels in an intent.
package com.android.documentsui.base;

import java.io.DataOutputStream;
import java.io.IOException;

public class DocumentInfo implements DurableUtils.Durable {
    private static final int VERSION_USER_ID = 3;

    public String authority;
    public String documentId;
    public String mimeType;
    public String displayName;
    public long lastModified = -1;
    public int flags;
    public String summary;
    public long size = -1;
    public int icon;

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(VERSION_USER_ID);
        DurableUtils.writeUserId(out);
        DurableUtils.writeNullableString(out, authority);
        DurableUtils.writeNullableString(out, documentId);
        DurableUtils.writeNullableString(out, mimeType);
        DurableUtils.writeNullableString(out, displayName);
        out.writeLong(lastModified);
        out.writeInt(flags);
        DurableUtils.writeNullableString(out, summary);
        out.writeLong(size);
        out.writeInt(icon);
    }
}
