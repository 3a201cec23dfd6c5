package fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

public interface FragmentLauncher {
    /**
     * The implementation shows its panel through fragmentManager of activity for the given
     * lifecycle; mode is the caller's pick limit.
     */
    void launch(String tag, FragmentManager fragmentManager, Lifecycle lifecycle, AppCompatActivity activity, int mode);
}
