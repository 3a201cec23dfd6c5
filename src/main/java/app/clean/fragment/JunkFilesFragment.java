/*
 * Shows the junk-file card's list of RubbishEntity items and lets the user select and clean them,
 * with a ListCleanPresenter2 (a JunkCardPresenter) holding the selection state. onCreate resolves
 * the card, builds the presenter and turns on the options menu. onActivityCreated then registers
 * for EventBus Span events, wires the views and asks the presenter to refresh. The presenter
 * pushes results back through setItems, setSelectAll and updateCleanButton, and each of these does
 * nothing until its adapter, menu item or button exists. Row taps, the select-all menu item and
 * the clean button all go to the presenter rather than changing views directly.
 */
package app.clean.fragment;

import app.clean.contract.ListCleanPresenter2;
import app.clean.contract.RubbishListView;
import app.clean.presenter.JunkCardPresenter;
import app.clean.ui.adapter.ChildAdapter;
import app.event.Span;
import app.smart.card.CardItem;
import app.smart.card.JunkCard;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.view.SpringListView;
import com.ixlalor.filemanager.view.SpringRelativeLayout;
import com.ixlalor.lib.widget.button.OPButton;
import com.ixlalor.smart.service.CardManager;
import com.ixlalor.smart.ui.util.ViewHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tmsdk.fg.module.cleanV2.RubbishEntity;

/**
 * 清理建议 - 垃圾文件
 */
public class JunkFilesFragment extends AbstractCardFragment<ListCleanPresenter2> implements RubbishListView  {
    /**
     * Card shown by this screen; set by newInstance, or looked up by serial number in onCreate
     * when still null.
     */
    private JunkCard junkCard;
    private SpringListView listView;
    /**
     * Created in initViews; setItems checks it for null, so items delivered before then are
     * dropped.
     */
    private ChildAdapter junkAdapter;
    private OPButton cleanButton;
    /**
     * Assigned in onCreateOptionsMenu; setSelectAll ignores calls while it is null.
     */
    private MenuItem selectAllItem;

    /**
     * 获取垃圾文件界面的实例
     *
     * @param card 卡片实体
     * @return JunkFilesFragment
     */
    public static JunkFilesFragment newInstance(JunkCard card){
        JunkFilesFragment fragment = new JunkFilesFragment();
        fragment.setCard(card);
        // Besides the direct setCard, the card is also recorded through putSerialNumber; onCreate
        // reads a SERIAL_NUMBER argument when the field is null.
        AbstractCardFragment.putSerialNumber(fragment, card);
        return fragment;
    }

    /**
     * Runs from onActivityCreated, after onCreateView, so the root normally exists; if getView()
     * is null nothing is wired and later view updates are ignored.
     */
    private void initViews() {
        View root = getView();
        if (root != null) {
            ViewHelper.bindDescription(junkCard, root);
            listView = (SpringListView) root.findViewById(android.R.id.list);
            cleanButton = (OPButton) root.findViewById(R.id.clean);
            // The adapter is built with the same presenter this fragment talks to.
            junkAdapter = new ChildAdapter(getViewContext(), presenter);
            listView.setAdapter(junkAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Flips the selection of the tapped row, then calls presenter.updateSelectionState after
                    // every flip.
                    presenter.setItemSelected(position, !presenter.isItemSelected(position));
                    presenter.updateSelectionState();
                }
            });
            // The button starts disabled with a zero-size label until the presenter reports a
            // selection through updateCleanButton.
            cleanButton.setEnabled(false);
            cleanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presenter.startClean();
                }
            });
            updateCleanButton(false, 0);
            // The list is registered with the surrounding SpringRelativeLayout and takes its edge
            // effects from that layout, with nested overscroll turned on.
            SpringRelativeLayout springRelativeLayout = (SpringRelativeLayout) root.findViewById(R.id.spring_directory_layout);
            springRelativeLayout.addSpringView(android.R.id.list);
            listView.setEdgeEffectFactory(springRelativeLayout.createEdgeEffectFactory());
            listView.setOverScrollNested(true);
            // setEdgeEffectColor exists only from API 29 (Q), so older versions skip this call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                listView.setEdgeEffectColor(0x00ffffff);
            }
        }
    }

    /**
     * Returns the host activity, which is null while the fragment is detached; updateCleanButton
     * passes it to formatSize.
     */
    public Context getViewContext() {
        return getActivity();
    }

    public void setCard(JunkCard card) {
        junkCard = card;
    }

    @Override
    public void setPresenter(@NonNull ListCleanPresenter2 presenter) {
        this.presenter = presenter;
    }

    @Override
    public void setItems(List<RubbishEntity> items) {
        // Replaces all rows and redraws the list in one step; onActivityCreated calls refresh only
        // after initViews, so the first results have an adapter.
        if (junkAdapter != null) {
            junkAdapter.setItems(items);
            junkAdapter.notifyDataSetChanged();
        }
    }

    /**
     * When true, the item shows the "on" icon with the unselect title, so it offers the opposite
     * action; false shows the reverse.
     */
    @Override
    public void setSelectAll(boolean isSelectAll) {
        if (selectAllItem != null) {
            if (isSelectAll){
                selectAllItem.setIcon(R.drawable.dr_menu_select_on);
                selectAllItem.setTitle(R.string.actions_unselect_text);
            } else {
                selectAllItem.setIcon(R.drawable.dr_menu_select_off);
                selectAllItem.setTitle(R.string.actions_select_text);
            }
        }
    }

    /**
     * The label is the release string filled with the size made readable by formatSize; for
     * example, initViews passes (false, 0), giving a disabled button with a zero-size label.
     */
    @Override
    public void updateCleanButton(boolean isEnable, long size) {
        if (cleanButton != null){
            cleanButton.setEnabled(isEnable);
            String text = getResources().getString(R.string.smart_clean_button_release,
                    FileOperations.formatSize(getViewContext(), size));
            cleanButton.setText(text);
        }
    }

    @Override
    public CardItem getCardData() {
        return junkCard;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // presenter is null only when onCreate stopped early for a missing card; then no
        // subscription, view wiring or refresh happens.
        if (presenter == null) return;
        EventBus.getDefault().register(this);
        initViews();
        presenter.refresh();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The field is null when the fragment was created without setCard, for example when the
        // system recreates it; the card is then looked up by the stored serial number.
        if (junkCard == null) {
            junkCard = (JunkCard) CardManager.getInstance()
                    .findCardById(getArguments().getInt("SERIAL_NUMBER"));
        }

        // When this check reports a missing card, setup stops here and presenter stays null, which
        // onActivityCreated tests.
        if (checkCardNotNull(junkCard, "CardJunkFile card is null, so finish the activity.") ) return;

        // JunkCardPresenter receives this fragment as its view, and the result is stored through
        // setPresenter.
        setPresenter(new JunkCardPresenter(this));

        setHasOptionsMenu(true);
        if (getActivity() != null){
            getActivity().setTitle(junkCard.getTitle(getActivity()));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Captures the select-all item and starts it in the unselected look; the presenter's
        // current selection is not read here.
        inflater.inflate(R.menu.menu_cleanable_card, menu);
        selectAllItem = menu.findItem(R.id.actionbar_selectall);
        setSelectAll(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.smart_fragment_card_junkfiles, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onActivityCreated.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Span events arrive on the main thread while the fragment is registered and go straight to
     * the presenter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Span event) {
        Logger.logInfo("CardJunkFilesFragment onEventMainThread called event.type=" + event.first);
        presenter.onEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The tap only asks the presenter to select all; any icon change returns through
        // setSelectAll, and the superclass result is still returned.
        if (id == R.id.actionbar_selectall) {
            presenter.selectAll();
        }
        return super.onOptionsItemSelected(item);
    }
}
