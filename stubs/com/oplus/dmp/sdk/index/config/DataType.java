// Stand-in for the index and search (DMP) SDK's field data types (outside code, not served by a
// registry): the value types an index field can hold.
package com.oplus.dmp.sdk.index.config;

public enum DataType {
    DATA_TYPE_BOOL,
    DATA_TYPE_BYTE,
    DATA_TYPE_SHORT,
    DATA_TYPE_INT,
    DATA_TYPE_LONG,
    DATA_TYPE_FLOAT,
    DATA_TYPE_DOUBLE,
    DATA_TYPE_STRING,
    DATA_TYPE_ENUM_STRING,
    DATA_TYPE_BYTES
}
