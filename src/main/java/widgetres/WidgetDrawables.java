package widgetres;

import com.oplus.filemanager.R;

/**
 * Drawables of the widget kit that the file rows show.
 */
public final class WidgetDrawables {
    public static int coui_btn_next = R.drawable.coui_btn_next;
}
