/*
 * Presenter contract for a file list: refresh, clean, and access to all files and to the selected
 * ones.
 */
package app.clean.contract;

import app.clean.presenter.CardLifecycle;

import java.io.File;
import java.util.List;

public interface FileListPresenter extends CardLifecycle {


    void refresh();

    void startClean();

    List<File> getFiles();

    List<File> getSelectedFiles();
}
