// Stand-in for the Documents UI app's RootInfo (outside code, not served by a registry): a storage
// root, written in the app's own byte layout when it travels in an intent.
package com.android.documentsui.base;

import java.io.DataOutputStream;
import java.io.IOException;

public class RootInfo implements DurableUtils.Durable {
    private static final int VERSION_USER_ID = 4;

    public String authority;
    public String rootId;
    public int flags;
    public int icon;
    public String title;
    public String summary;
    public String documentId;
    public long availableBytes = -1;
    public String mimeTypes;
    public String queryArgs;
    /** Derived from mimeTypes on the app's side, so it is not written. */
    public transient String[] derivedMimeTypes;

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(VERSION_USER_ID);
        DurableUtils.writeUserId(out);
        DurableUtils.writeNullableString(out, authority);
        DurableUtils.writeNullableString(out, rootId);
        out.writeInt(flags);
        out.writeInt(icon);
        DurableUtils.writeNullableString(out, title);
        DurableUtils.writeNullableString(out, summary);
        DurableUtils.writeNullableString(out, documentId);
        out.writeLong(availableBytes);
        DurableUtils.writeNullableString(out, mimeTypes);
        DurableUtils.writeNullableString(out, queryArgs);
    }
}
