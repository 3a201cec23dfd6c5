/*
 * Two boolean checks on an Android View: test and isEnabledFor.
 */
package touch;

import android.view.View;

public interface ViewPredicate {
    boolean test(View view);

    boolean isEnabledFor(View view);
}
