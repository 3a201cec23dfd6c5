package com.velvatra.thumbnail;

/**
 * Takes a call of the YoZo office service: its code and the first and third strings it sends.
 */
public interface OfficeCallbackHandler {
    void onCallback(int code, String first, String third);
}
