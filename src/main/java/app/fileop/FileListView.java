/*
 * Contract for a view that reacts to UI configuration changes, exposes its Fragment, runs a Kotlin
 * action callback and shows a list of file items.
 */
package app.fileop;

import androidx.fragment.app.Fragment;

import com.velvatra.common.helper.uiconfig.UIConfigMonitor;

import app.filelist.FileItem2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.List;

public interface FileListView extends UIConfigMonitor.UIConfigListener {
    Fragment getFragment();

    void onAction(Function0<Unit> function0);

    void showFiles(List<FileItem2> list);
}
