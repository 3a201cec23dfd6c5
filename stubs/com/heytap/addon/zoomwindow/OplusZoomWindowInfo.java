// Stand-in for com.heytap.addon.zoomwindow.OplusZoomWindowInfo (the vendor's zoom-window add-on SDK, not served):
// the state of the zoom (floating) window. A stock device shows none: no package, no window.
package com.heytap.addon.zoomwindow;

public class OplusZoomWindowInfo {
    public String zoomPkg = "";
    public int windowType;
    public boolean windowShown;

    @Override
    public String toString() {
        return "OplusZoomWindowInfo{zoomPkg=" + zoomPkg + ", windowType=" + windowType + ", windowShown=" + windowShown + "}";
    }
}
