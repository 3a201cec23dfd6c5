// Stand-in for the Documents UI app's DocumentStack (outside code, not served by a registry): the
// root and the folder path, root first, that the app opens at. It travels as a Parcelable extra
// in the app's own byte layout.
package com.android.documentsui.base;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DocumentStack implements DurableUtils.Durable, Parcelable {
    private static final int VERSION_ADD_ROOT = 2;

    private final RootInfo root;
    private final List<DocumentInfo> list;

    public DocumentStack(RootInfo root, DocumentInfo... docs) {
        this(root, java.util.Arrays.asList(docs));
    }

    public DocumentStack(RootInfo root, List<DocumentInfo> docs) {
        this.root = root;
        this.list = new ArrayList<>(docs);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(VERSION_ADD_ROOT);
        if (root == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            root.write(out);
        }
        out.writeInt(list.size());
        for (DocumentInfo doc : list) {
            doc.write(out);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        DurableUtils.writeToParcel(dest, this);
    }
}
