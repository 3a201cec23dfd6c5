/*
 * Pairs a string with an integer order; getOrder exposes the order and toString prints both public
 * fields.
 */
package com.velvatra.common.utils;

public class OrderedData {
    public String mData;
    public int mOrder;

    public OrderedData(String data, int order) {
        this.mData = data;
        this.mOrder = order;
    }

    public int getOrder() {
        return this.mOrder;
    }

    @Override
    public String toString() {
        return "mData: " + this.mData + ", mOrder: " + this.mOrder;
    }
}
