/*
 * Wraps the default pull-to-refresh header layout. inflate creates the layout, and bind requires
 * its progress indicator child, failing with the indicator's resource name when it is absent.
 */
package app.sidebar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.coui.appcompat.progressbar.COUICompProgressIndicator;

import bindings.ViewLookup;
import resources2.IdResources;
import resources2.LayoutResources;

public final class PullRefreshHeaderBinding {
    @NonNull
    public final COUICompProgressIndicator indicator;

    @NonNull
    public final LinearLayout rootView;

    public PullRefreshHeaderBinding(@NonNull LinearLayout rootView,
                                    @NonNull COUICompProgressIndicator indicator) {
        this.rootView = rootView;
        this.indicator = indicator;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PullRefreshHeaderBinding inflate(@NonNull LayoutInflater inflater,
                                                   @Nullable ViewGroup parent,
                                                   boolean attachToParent) {
        // When attachToParent is true, parent must be non-null, because it is dereferenced
        // directly.
        View root = inflater.inflate(LayoutResources.pull_refresh_header_default, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PullRefreshHeaderBinding bind(@NonNull View rootView) {
        int id = IdResources.iv_header;
        COUICompProgressIndicator indicator = (COUICompProgressIndicator) ViewLookup.findChildViewById(rootView, id);
        // A missing indicator fails here rather than leaving a binding with a null field.
        if (indicator == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        // The root view has to be a LinearLayout for this cast to succeed.
        return new PullRefreshHeaderBinding((LinearLayout) rootView, indicator);
    }
}
