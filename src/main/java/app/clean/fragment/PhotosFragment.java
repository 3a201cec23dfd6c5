/*
 * Shows two photo groups for the photo card, each a clickable section holding a SquareNestLayout
 * of thumbnails. The screenshot section is filled at once in onViewCreated from
 * presenter.getFiles(). The similar section is filled by LoadFilesTask, which calls
 * presenter.getSelectedFiles() on FilemanagerApplication.defaultExecutor and passes the result to
 * showPhotos on the main thread. onCreate must run first: it resolves the card, registers for
 * EventBus Range events and creates PhotoCleanPresenter, and onViewCreated does nothing when no
 * presenter was set. Tapping the similar section starts a clean, tapping the screenshot section
 * refreshes, and a Range event whose first value is 1 finishes the activity.
 */
package app.clean.fragment;

import app.clean.contract.FileListPresenter;
import app.clean.contract.FileView;
import app.event.Range;
import app.clean.presenter.PhotoCleanPresenter;
import app.smart.card.PhotoCard;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.smart.service.CardManager;
import com.ixlalor.smart.ui.util.ViewHelper;
import com.ixlalor.smart.widget.SquareNestLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PhotosFragment extends AbstractCardFragment<FileListPresenter> implements FileView, View.OnClickListener {
    private PhotoCard photoCard;
    /**
     * Kept so onDestroy can cancel it; stays null when onViewCreated returned early.
     */
    LoadFilesTask loadTask;
    /**
     * The similar section; showPhotos hides it when the loaded list is null or empty.
     */
    View similarView;

    public static PhotosFragment newInstance(PhotoCard card){
        PhotosFragment fragment = new PhotosFragment();
        fragment.setCard(card);
        AbstractCardFragment.putSerialNumber(fragment, card);
        return fragment;
    }

    /**
     * Called from LoadFilesTask.onPostExecute on the main thread; a null or empty list hides the
     * whole similar section, otherwise its thumbnails are set from the list.
     */
    private void showPhotos(List<File> files){
        if (files == null || files.isEmpty()) {
            similarView.setVisibility(View.GONE);
        } else {
            SquareNestLayout photosLayout = similarView.findViewById(R.id.photos);
            photosLayout.setPhotos(files);
        }
    }

    public void setCard(PhotoCard card) {
        photoCard = card;
    }

    @Override
    public void setPresenter(@NonNull FileListPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public PhotoCard getCardData() {
        return photoCard;
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.similar) {
            presenter.startClean();
        } else if (i == R.id.screenshot) {
            presenter.refresh();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null when the fragment was created without setCard, so the card is looked up by serial
        // number.
        if (photoCard == null) {
            photoCard = (PhotoCard) CardManager.getInstance()
                    .findCardById(getArguments().getInt("SERIAL_NUMBER"));
        }

        // A missing card stops setup before the EventBus registration and before the presenter
        // exists.
        if (checkCardNotNull(photoCard, "Photos card is null, so finish the activity.") ) return;

        EventBus.getDefault().register(this);
        // The new presenter is not kept here; onViewCreated tests the presenter field to tell
        // whether setup completed.
        new PhotoCleanPresenter(this);
        setHasOptionsMenu(true);
        if (getActivity() != null){
            getActivity().setTitle(photoCard.getTitle(getActivity()));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.smart_fragment_card_photos, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask.cancelSignal();
        }
    }

    /**
     * Only a first value of 1 has an effect; the activity hosting this fragment is closed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressMainThread(Range event) {
        if (event.first == 1) {
            getActivity().finish();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // presenter is null when onCreate stopped for a missing card; the view is then left
        // unbound.
        if (presenter == null) return;
        similarView = view.findViewById(R.id.similar);
        similarView.setOnClickListener(this);
        TextView title = similarView.findViewById(android.support.coreui.R.id.title);
        title.setText(R.string.smart_photo_title_similar);
        // The similar section loads off the main thread, while the screenshot section below is
        // filled synchronously.
        loadTask = new LoadFilesTask(this);
        loadTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);

        View screenshot = view.findViewById(R.id.screenshot);
        screenshot.setOnClickListener(this);
        TextView titleView = screenshot.findViewById(android.support.coreui.R.id.title);
        titleView.setText(R.string.smart_photo_title_screenshot);

        // A null or empty screenshot list hides that section entirely.
        List<File> files = presenter.getFiles();
        if (files != null && !files.isEmpty()) {
            SquareNestLayout photosLayout = screenshot.findViewById(R.id.photos);
            photosLayout.setPhotos(files);
        } else {
            screenshot.setVisibility(View.GONE);
        }
        ViewHelper.bindDescription(photoCard, view);
    }

    /**
     * Holds the fragment only through a WeakReference, so a pending task does not keep it alive;
     * if the fragment is gone, the background step returns an empty list and the post step does
     * nothing.
     */
    private static class LoadFilesTask extends AsyncTask<Void, Void, List<File>> {
        private final WeakReference<PhotosFragment> activityRef;
        /**
         * Cancelled through cancelSignal when onDestroy runs.
         */
        private CancellationSignal signal = new CancellationSignal();

        public LoadFilesTask(PhotosFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<File> doInBackground(Void... nos) {
            Log.i("LoadFileTask", "Start load.");
            PhotosFragment activity = activityRef.get();
            List<File> files = new ArrayList<>();
            if (activity != null) {
                // Replaces the empty default with the presenter's result, which may itself be
                // null; showPhotos treats null like an empty list.
                files = activity.presenter.getSelectedFiles();
            }
            return files;
        }

        public void cancelSignal() {
            signal.cancel();
        }

        @Override
        protected void onPostExecute(List<File> result) {
            PhotosFragment activity = activityRef.get();
            if (activity != null) {
                activity.showPhotos(result);
            }
        }

        @Override
        protected void onPreExecute() {
            Log.i("LoadFileTask", "Pre load.");
        }
    }
}
