/*
 * View contract for a FileListPresenter that exposes a PhotoCard as its card data and can start an
 * activity from an Intent.
 */
package app.clean.contract;

import android.content.Context;
import android.content.Intent;

import app.clean.ui.ResultCallback;
import app.smart.card.PhotoCard;

public interface FileView extends ResultCallback<FileListPresenter> {

    Context getContext();

    PhotoCard getCardData();

    void startActivity(Intent intent);
}
