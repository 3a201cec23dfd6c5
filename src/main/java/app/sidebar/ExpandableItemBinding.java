/*
 * Gives typed access to the views of the expandable side-panel item layout. inflate builds the
 * layout and passes its root to bind. bind finds the divider, title, rotating arrow and expand
 * container by id and packs them, with the LinearLayout root, into one object whose fields are
 * final and set once.
 */
package app.sidebar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.coui.appcompat.rotateview.COUIRotateView;

import bindings.ViewLookup;
import resources2.IdResources;
import resources2.LayoutResources;

public final class ExpandableItemBinding {
    @NonNull
    public final View divider;

    @NonNull
    public final TextView expandTitle;

    @NonNull
    public final COUIRotateView arrowView;

    @NonNull
    public final LinearLayout expandLayout;

    @NonNull
    public final LinearLayout rootView;

    public ExpandableItemBinding(@NonNull LinearLayout rootView,
                                 @NonNull View divider,
                                 @NonNull TextView expandTitle,
                                 @NonNull COUIRotateView arrowView,
                                 @NonNull LinearLayout expandLayout) {
        this.rootView = rootView;
        this.divider = divider;
        this.expandTitle = expandTitle;
        this.arrowView = arrowView;
        this.expandLayout = expandLayout;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ExpandableItemBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent,
                                                boolean attachToParent) {
        // Inflates with attachToParent false so the parent still supplies layout params, then adds
        // the view itself. When attachToParent is true, parent must be non-null even though it is
        // marked @Nullable, or addView throws.
        View root = inflater.inflate(LayoutResources.item_side_expandable, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ExpandableItemBinding bind(@NonNull View rootView) {
        // id always holds the id that was looked up last, so after a break it names the first view
        // that was not found.
        int id;
        missingId:
        {
            id = IdResources.divider_line;
            View divider = ViewLookup.findChildViewById(rootView, id);
            if (divider == null) {
                break missingId;
            }

            id = IdResources.expand_title;
            TextView expandTitle = (TextView) ViewLookup.findChildViewById(rootView, id);
            if (expandTitle == null) {
                break missingId;
            }

            id = IdResources.iv_arrow;
            COUIRotateView arrowView = (COUIRotateView) ViewLookup.findChildViewById(rootView, id);
            if (arrowView == null) {
                break missingId;
            }

            id = IdResources.ll_expand;
            LinearLayout expandLayout = (LinearLayout) ViewLookup.findChildViewById(rootView, id);
            if (expandLayout == null) {
                break missingId;
            }

            // The root must itself be a LinearLayout, or this cast throws ClassCastException.
            return new ExpandableItemBinding((LinearLayout) rootView, divider, expandTitle, arrowView, expandLayout);
        }
        // Converts the numeric id into its resource name so the exception message names the
        // missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
