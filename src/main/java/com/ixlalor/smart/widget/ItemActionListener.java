/*
 * Receives the CardItem whose click a card view reports through onAction.
 */
package com.ixlalor.smart.widget;

import app.smart.card.CardItem;

public interface ItemActionListener {
    void onAction(CardItem item);
}
