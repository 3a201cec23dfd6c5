package fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.v_2;
import androidx.lifecycle.Lifecycle;

public interface FragmentLauncher {
    /**
     * The implementation decides how the fragment is shown in containerId of activity for the
     * given lifecycle.
     */
    void launch(String tag, v_2 fragment, Lifecycle lifecycle, AppCompatActivity activity, int containerId);
}
