package fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

public interface FragmentLauncher {
    /**
     * The implementation decides how the fragment is shown in containerId of activity for the
     * given lifecycle.
     */
    void launch(String tag, Fragment fragment, Lifecycle lifecycle, AppCompatActivity activity, int containerId);
}
