/*
 * Binds a SmartCard and its action listener onto a card view.
 */
package com.ixlalor.smart.widget;

import app.smart.card.SmartCard;

public interface ItemBinder {
    void bindItem(SmartCard item, ItemActionListener listener);
}
