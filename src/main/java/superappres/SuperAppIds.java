package superappres;

import com.oplus.filemanager.R;

/** View ids of the super app screen (SuperAppActivity's layout). */
public abstract class SuperAppIds {
    public static int navigation_tool = R.id.navigation_tool;
    public static int fragment_container_view = R.id.fragment_container_view;
}
