package com.oplus.wrapper.os;

/**
 * Stand-in for the vendor SDK's com.oplus.wrapper.os.Bundle, which can't be had: a wrapper that
 * puts a value of any of the types a ContentValues holds into the wrapped android.os.Bundle under
 * its own type.
 */
public class Bundle {
    private final android.os.Bundle bundle;

    public Bundle(android.os.Bundle bundle) {
        this.bundle = bundle;
    }

    public void putObject(String key, Object value) {
        if (value == null) {
            bundle.putString(key, null);
        } else if (value instanceof String) {
            bundle.putString(key, (String) value);
        } else if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        } else if (value instanceof Short) {
            bundle.putShort(key, (Short) value);
        } else if (value instanceof Byte) {
            bundle.putByte(key, (Byte) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof Double) {
            bundle.putDouble(key, (Double) value);
        } else if (value instanceof Float) {
            bundle.putFloat(key, (Float) value);
        } else if (value instanceof byte[]) {
            bundle.putByteArray(key, (byte[]) value);
        } else {
            throw new IllegalArgumentException("Unsupported type " + value.getClass() + " for " + key);
        }
    }
}
