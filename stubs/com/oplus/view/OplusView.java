// Stand-in for the vendor framework's com.oplus.view.OplusView (outside code that can't be had):
// a stock device draws no badge on a drag shadow, so the update changes nothing.
package com.oplus.view;

import android.os.Bundle;
import android.view.View;

public class OplusView {
    private final View mView;

    public OplusView(View view) {
        mView = view;
    }

    public void updateDragShadowBadge(View.DragShadowBuilder shadowBuilder, float x, float y,
            String number, int status, Bundle extras) {
    }
}
