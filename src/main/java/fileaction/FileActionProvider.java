/*
 * Declares a provider of file actions built on BrowserCallbacks. It binds to a Lifecycle and a
 * SelectionViewModel, builds a delete ActionHandle for a list of files, checks whether items can
 * be selected, and resolves a path, reporting the result through a callback. FileActionDefaults
 * fills in any omitted delete arguments, chosen by a bit mask.
 */
package fileaction;

import android.content.Context;

import androidx.lifecycle.Lifecycle;

import app.filelist.SelectionViewModel;

import app.filelist2.ActionHandle;

import filemanager.navigation.BrowserCallbacks;

import java.util.List;

public interface FileActionProvider extends BrowserCallbacks {
    /**
     * Returns the FileActionCallback from app.filelist2, which is a different type from the
     * fileaction one that resolvePath takes.
     */
    app.filelist2.FileActionCallback bindLifecycle(Lifecycle lifecycle, SelectionViewModel viewModel);

    ActionHandle getFileActionDelete(Context context, List files, boolean flag, int first, int second, boolean option);

    /** The short call form; second and option take their defaults (0, false), as in FileActionDefaults. */
    default ActionHandle getFileActionDelete(Context context, List files, boolean flag, int first) {
        return getFileActionDelete(context, files, flag, first, 0, false);
    }

    void initialize(Context context);

    boolean isSelectable(Object item);

    String resolvePath(String first, String second, FileActionCallback callback);

    void release(Context context);

    abstract class FileActionDefaults {
        // Applies the default argument values selected by the mask bits.
        public static ActionHandle getFileActionDeleteWithDefaults(FileActionProvider provider, Context context, List files, boolean flag, int first, int second, boolean option, int mask, Object methodId) {
            if(methodId != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getFileActionDelete");
            }

            // Each bit stands for one parameter by position, counting context as 1 and files as 2.
            // So 4 is flag, 8 is first, 16 is second and 32 is option. For example, mask 48 resets
            // only second and option.
            if((mask & 4) != 0) {
                flag = false;
            }

            if((mask & 8) != 0) {
                first = 0;
            }

            if((mask & 16) != 0) {
                second = 0;
            }

            if((mask & 32) != 0) {
                option = false;
            }

            return provider.getFileActionDelete(context, files, flag, first, second, option);
        }
    }

}
