// Stand-in for the Documents UI app's DurableUtils (outside code, not served by a registry): the
// byte layout in which its Durable objects travel inside a Parcel.
package com.android.documentsui.base;

import android.os.BadParcelableException;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class DurableUtils {
    private DurableUtils() {
    }

    /** A present string is written as 1 followed by its modified UTF-8 form, a null one as 0. */
    static void writeNullableString(DataOutputStream out, String value) throws IOException {
        if (value != null) {
            out.write(1);
            out.writeUTF(value);
        } else {
            out.write(0);
        }
    }

    /** The object is written to a byte array first, then the array goes into the parcel. */
    static void writeToParcel(Parcel parcel, Durable durable) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            durable.write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new BadParcelableException(e);
        }
        parcel.writeByteArray(bytes.toByteArray());
    }

    /** Written ahead of a document's or root's fields: the user the document belongs to. */
    static void writeUserId(DataOutputStream out) throws IOException {
        out.writeInt(1);
        out.writeInt(android.os.Process.myUserHandle().hashCode());
    }

    interface Durable {
        void write(DataOutputStream out) throws IOException;
    }
}
