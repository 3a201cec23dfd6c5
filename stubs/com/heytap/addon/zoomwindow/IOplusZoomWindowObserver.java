// Stand-in for com.heytap.addon.zoomwindow.IOplusZoomWindowObserver (the vendor's zoom-window add-on SDK, not served):
// the callbacks of the zoom-window service.
package com.heytap.addon.zoomwindow;

public interface IOplusZoomWindowObserver {
    void onZoomWindowShow(OplusZoomWindowInfo info);

    void onZoomWindowHide(OplusZoomWindowInfo info);

    void onZoomWindowDied(String s);

    void onInputMethodChanged(boolean z);

    abstract class Stub implements IOplusZoomWindowObserver {
    }
}
