package com.velvatra.thumbnail;

import android.os.IInterface;

/**
 * The callback the YoZo office service calls back on ("com.yozo.aidl.IOfficeCallbackAidlInterface").
 */
public interface OfficeCallback extends IInterface {
}
