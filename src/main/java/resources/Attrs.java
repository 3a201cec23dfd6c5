package resources;

import com.oplus.filemanager.R;

/** Theme attributes of the tooltip styles. */
public abstract class Attrs {
    public static int couiToolTipsStyle = R.attr.couiToolTipsStyle;
    public static int couiToolTipsDetailFloatingStyle = R.attr.couiToolTipsDetailFloatingStyle;
}
