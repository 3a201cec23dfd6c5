// Stand-in for the com.coui UI kit's androidx.recyclerview.widget.COUIRecyclerView (outside code that
// can't be had): a RecyclerView whose over-scroll can be switched off, with the kit's divider
// decoration (b_2) that draws a line under each item whose holder asks for one (c_2).
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class COUIRecyclerView extends RecyclerView {

    public COUIRecyclerView(@NonNull Context context) {
        super(context);
    }

    public COUIRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOverScrollEnable(boolean enable) {
        setOverScrollMode(enable ? OVER_SCROLL_ALWAYS : OVER_SCROLL_NEVER);
    }

    private boolean useNativeOverScroll;

    /** Whether the platform's over-scroll effect is used rather than the kit's; the stand-in has only the platform's. */
    public void setIsUseNativeOverScroll(boolean useNative) {
        useNativeOverScroll = useNative;
    }

    /** A list item holder that says whether a divider goes under it. */
    public interface c_2 {
        boolean f();
    }

    /** Draws a thin divider under every laid-out item whose holder is a c_2 answering true. */
    public static class b_2 extends ItemDecoration {
        private final Paint mPaint = new Paint();
        private final float mHeight;

        public b_2(Context context) {
            TypedValue value = new TypedValue();
            int color = context.getTheme().resolveAttribute(android.R.attr.listDivider, value, true)
                    && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT
                    ? value.data : 0x1F000000;
            mPaint.setColor(color);
            mHeight = Math.max(1f, context.getResources().getDisplayMetrics().density * 0.33f);
        }

        @Override
        public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull State state) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                ViewHolder holder = parent.getChildViewHolder(child);
                if (holder instanceof c_2 && ((c_2) holder).f()) {
                    float bottom = child.getBottom() + child.getTranslationY();
                    c.drawRect(child.getLeft(), bottom - mHeight, child.getRight(), bottom, mPaint);
                }
            }
        }
    }
}
