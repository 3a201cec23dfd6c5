// Stand-in for the vendor library's feature.FeatureQuery (outside code that can't be had): answers
// from the platform's declared system features, as a stock device would.
package feature;

import android.content.Context;

public final class FeatureQuery {
    private final Context context;

    private FeatureQuery(Context context) {
        this.context = context;
    }

    public static FeatureQuery of(Context context) {
        return new FeatureQuery(context);
    }

    public boolean query(String name) {
        return context.getPackageManager().hasSystemFeature(name);
    }
}
