/*
 * Shows the large-file card as a RecyclerView over LargeFileCard.largeFiles, with a CardPresenter
 * handling selection and cleaning. onCreate resolves the card, creates LargeFileCleanPresenter and
 * calls refresh before any view exists. onCreateOptionsMenu then asks the presenter to select all,
 * and onViewCreated binds the list and the clean button. File taps go through LargeFileListener to
 * presenter.setSelectedItem, the menu item toggles select-all, and the button starts cleaning. The
 * presenter answers through setSelectAll, updateCleanButton and finishClean, which ignore calls
 * until their targets exist.
 */
package app.clean.fragment;

import app.clean.contract.CardPresenter;
import app.clean.contract.CardView;
import app.clean.model.SourceSelection;
import app.clean.presenter.LargeFileCleanPresenter;
import app.clean.ui.adapter.SmartFileAdapter;
import app.smart.card.CardItem;
import app.smart.card.LargeFileCard;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.view.SpringRelativeLayout;
import com.ixlalor.lib.widget.button.OPButton;
import com.ixlalor.smart.service.CardManager;
import com.ixlalor.smart.ui.util.ViewHelper;
import com.ixlalor.smart.widget.DividerItemDecoration;

/**
 * 清理建议 - 大文件
 */
public class LargeFilesFragment extends AbstractCardFragment<CardPresenter> implements CardView {
    /**
     * Set by newInstance, or found by serial number in onCreate when null.
     */
    private LargeFileCard card;
    private RecyclerView listView;
    /**
     * Built in onViewCreated over the static LargeFileCard.largeFiles; finishClean only redraws it
     * against that list.
     */
    private SmartFileAdapter adapter;
    private OPButton cleanButton;
    private SpringRelativeLayout layout;
    /**
     * Assigned in onCreateOptionsMenu; until then setSelectAll does nothing.
     */
    private MenuItem selectAllItem;

    public static LargeFilesFragment newInstance(LargeFileCard card){
        LargeFilesFragment fragment = new LargeFilesFragment();
        fragment.setCard(card);
        // Besides setCard, the card is also recorded through putSerialNumber; onCreate reads a
        // SERIAL_NUMBER argument when the field is null.
        AbstractCardFragment.putSerialNumber(fragment, card);
        return fragment;
    }

    /**
     * Returns the fragment's context, null while detached; used to format the size shown on the
     * clean button.
     */
    public Context getViewContext() {
        return getContext();
    }

    public void setCard(LargeFileCard card) {
        this.card = card;
    }

    @Override
    public void setPresenter(@NonNull CardPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void setSelectAll(boolean selected) {
        if (selectAllItem != null) {
            if (selected){
                selectAllItem.setIcon(R.drawable.dr_menu_select_on);
                selectAllItem.setTitle(R.string.actions_unselect_text);
            } else {
                selectAllItem.setIcon(R.drawable.dr_menu_select_off);
                selectAllItem.setTitle(R.string.actions_select_text);
            }
        }
    }

    @Override
    public void updateCleanButton(boolean isEnable, long size) {
        // refresh runs in onCreate before the view exists, so calls until onViewCreated are
        // ignored.
        if (cleanButton != null){
            cleanButton.setEnabled(isEnable);
            String text = getResources().getString(R.string.smart_clean_button_release,
                    FileOperations.formatSize(getViewContext(), size));
            cleanButton.setText(text);
        }
    }

    @Override
    public CardItem getCardData() {
        return card;
    }

    /**
     * Redraws the list after a clean; does nothing if onViewCreated never built the adapter.
     */
    @Override
    public void finishClean() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null when the fragment was created without setCard, so the card is looked up through
        // CardManager by serial number.
        if (card == null) {
            card = (LargeFileCard) CardManager.getInstance()
                    .findCardById(getArguments().getInt("SERIAL_NUMBER"));
        }

        // When the card is missing, setup stops here, so no presenter is created.
        if (checkCardNotNull(card, "LargeFile card is null, so finish the activity.") ) return;

        // The new presenter is not kept in a local; refresh on the next line reads the presenter
        // field, so it depends on that field being set through setPresenter by this point.
        new LargeFileCleanPresenter(this);
        presenter.refresh();
        setHasOptionsMenu(true);
        if (getActivity() != null){
            getActivity().setTitle(card.getTitle(getActivity()));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // selectAllItem is stored before presenter.setSelectAll(true), so a setSelectAll call back
        // from the presenter can already update the item.
        inflater.inflate(R.menu.menu_cleanable_card, menu);
        selectAllItem = menu.findItem(R.id.actionbar_selectall);
        presenter.setSelectAll(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.smart_fragment_large_files, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returns true after toggling, so the event counts as handled; other items go to the
        // superclass.
        if (id == R.id.actionbar_selectall) {
            presenter.toggleSelectAll();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onCreate's refresh; the layout must contain the list, clean and spring_layout
     * ids, or the calls on the missing views throw NullPointerException.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ViewHelper.bindDescription(card, view);
        listView = view.findViewById(android.R.id.list);
        cleanButton = (OPButton) view.findViewById(R.id.clean);
        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.startClean();
            }
        });

        // Tells the RecyclerView that item changes do not alter its own size, so it can skip
        // resizing itself.
        listView.setHasFixedSize(true);
        LargeFileListener listener = new LargeFileListener();
        adapter = new SmartFileAdapter(LargeFileCard.largeFiles, listener);
        listView.setLayoutManager(new LinearLayoutManager(listView.getContext()));
        listView.addItemDecoration(new DividerItemDecoration(listView.getContext()));
        listView.setAdapter(adapter);
        // The list is registered with the SpringRelativeLayout and takes its edge effects from it.
        layout = view.findViewById(R.id.spring_layout);
        layout.addSpringView(android.R.id.list);
        listView.setEdgeEffectFactory(layout.createEdgeEffectFactory());
    }

    /**
     * Forwards a tapped file's SourceSelection to the presenter; being an inner class, it reads
     * the fragment's current presenter field.
     */
    private class LargeFileListener implements SmartFileAdapter.OnFileClickListener {
        @Override
        public void onItemClick(SourceSelection selection) {
            presenter.setSelectedItem(selection);
        }
    }
}
