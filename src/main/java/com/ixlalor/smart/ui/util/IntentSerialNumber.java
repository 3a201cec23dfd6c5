/*
 * Stores and reads an int "serial_number" extra on an Intent, returning -1 when the extra is
 * absent.
 */
package com.ixlalor.smart.ui.util;

import android.content.Intent;

import app.smart.card.CardItem;

public final class IntentSerialNumber {

    private static final String SERIAL_NUMBER = "serial_number";

    /**
     * @return serial number, or -1 if the intent has none
     */
    public static int getSerialNumber(Intent intent) {
        return intent.getIntExtra(SERIAL_NUMBER, -1);
    }

    public static void setSerialNumber(Intent intent, int serialNumber) {
        intent.putExtra(SERIAL_NUMBER, serialNumber);
    }

    /**
     * A card item's priority is used as its serial number.
     */
    public static void setSerialNumber(Intent intent, CardItem item) {
        intent.putExtra(SERIAL_NUMBER, item.getPriority());
    }

}
