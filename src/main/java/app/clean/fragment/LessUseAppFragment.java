/*
 * Shows the less-used apps card in a RecyclerView whose LessUseAppAdapter is built from the
 * ItemCleanPresenter itself. onCreate resolves the card, creates LessUseCardPresenter and
 * refreshes before the view exists. onCreateOptionsMenu then requests the select-all state, and
 * onViewCreated builds the list and the clean button. The menu item toggles select-all and the
 * button starts cleaning. The presenter reports back through setSelectAll, updateCleanButton and
 * finishClean, each guarded against its widget not existing yet.
 */
package app.clean.fragment;

import app.clean.contract.ItemCleanPresenter;
import app.clean.contract.ItemCleanView;
import app.clean.presenter.LessUseCardPresenter;
import app.clean.ui.adapter.LessUseAppAdapter;
import app.smart.card.CardItem;
import app.smart.card.LessUsedAppCard;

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
 * 清理建议 - 冷宫应用
 */
public class LessUseAppFragment extends AbstractCardFragment<ItemCleanPresenter> implements ItemCleanView {
    /**
     * Set by newInstance, or found by serial number in onCreate when null.
     */
    private LessUsedAppCard card;
    private RecyclerView listView;
    /**
     * Created in onViewCreated; finishClean checks it for null before redrawing.
     */
    private LessUseAppAdapter adapter;
    private OPButton cleanButton;
    private SpringRelativeLayout layout;
    /**
     * Assigned in onCreateOptionsMenu; setSelectAll ignores calls until then.
     */
    private MenuItem selectAllItem;

    public static LessUseAppFragment newInstance(LessUsedAppCard card){
        LessUseAppFragment fragment = new LessUseAppFragment();
        fragment.setCard(card);
        // Besides setCard, the card is recorded through putSerialNumber; onCreate falls back to
        // the SERIAL_NUMBER argument.
        AbstractCardFragment.putSerialNumber(fragment, card);
        return fragment;
    }

    /**
     * Fragment context, null while detached; formatSize needs it to build the button label.
     */
    public Context getViewContext() {
        return getContext();
    }

    public void setCard(LessUsedAppCard card) {
        this.card = card;
    }

    @Override
    public void setPresenter(@NonNull ItemCleanPresenter presenter) {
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
        // refresh runs before the view exists, so calls until onViewCreated are ignored.
        if (cleanButton != null){
            cleanButton.setEnabled(isEnable);
            // The label is the release string filled with the formatted total size of what the
            // presenter reports.
            String text = getResources().getString(R.string.smart_clean_button_release,
                    FileOperations.formatSize(getViewContext(), size));
            cleanButton.setText(text);
        }
    }

    @Override
    public CardItem getCardData() {
        return card;
    }

    @Override
    public void finishClean() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null when the fragment was created without setCard; the card is then taken from
        // CardManager by the stored serial number.
        if (card == null) {
            card = (LessUsedAppCard) CardManager.getInstance()
                    .findCardById(getArguments().getInt("SERIAL_NUMBER"));
        }

        // A missing card ends setup here, so no presenter is made and no menu is requested.
        if (checkCardNotNull(card, "LessUseApp card is null, so finish the activity.") ) return;
        
        // The new instance is not stored here; refresh below reads the presenter field, so it
        // depends on that field being set through setPresenter by now.
        new LessUseCardPresenter(this);
        presenter.refresh();
        setHasOptionsMenu(true);
        if (getActivity() != null){
            getActivity().setTitle(card.getTitle(getActivity()));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_cleanable_card, menu);
        // The item is stored first so that a setSelectAll call back from the presenter can update
        // its icon and title.
        selectAllItem = menu.findItem(R.id.actionbar_selectall);
        presenter.setSelectAll(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.smart_fragment_card_less_use_app, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.actionbar_selectall) {
            // Consumes the event after toggling; other items fall through to the superclass.
            presenter.toggleSelectAll();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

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

        listView.setHasFixedSize(true);
        // Unlike a list-backed adapter, this one is built from the presenter alone.
        adapter = new LessUseAppAdapter(presenter);
        listView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        listView.addItemDecoration(new DividerItemDecoration(view.getContext()));
        listView.setAdapter(adapter);
        // The list is registered with the SpringRelativeLayout and uses its edge-effect factory
        // for overscroll.
        layout = view.findViewById(R.id.spring_layout);
        layout.addSpringView(android.R.id.list);
        listView.setEdgeEffectFactory(layout.createEdgeEffectFactory());
    }
}
