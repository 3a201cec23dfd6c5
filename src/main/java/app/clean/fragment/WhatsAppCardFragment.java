package app.clean.fragment;

import app.smart.card.CardItem;
import app.smart.card.WhatsAppCard;
import app.event.Span;
import app.clean.model.RubbishItem;
import app.clean.ui.adapter.AppAdapter;
import app.clean.contract.ListPresenter;
import app.clean.contract.ListView2;
import app.clean.presenter.WhatsAppCleanPresenter;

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

/**
 * WhatsApp善后Card的Fragment类
 */
public class WhatsAppCardFragment extends AbstractCardFragment<ListPresenter> implements ListView2 {

    /**
     * Set by newInstance. After the system recreates the fragment, this field is null until
     * onCreate looks the card up again.
     */
    private WhatsAppCard card;

    private SpringListView listView;
    private OPButton cleanButton;
    private AppAdapter adapter;
    private MenuItem selectAllItem;

    /**
     * Keeps the card in the field and also passes it to putSerialNumber, so onCreate can find the
     * card again when the field is lost on recreation.
     */
    public static WhatsAppCardFragment newInstance(WhatsAppCard card) {
        WhatsAppCardFragment fragment = new WhatsAppCardFragment();
        fragment.setCard(card);
        AbstractCardFragment.putSerialNumber(fragment, card);
        return fragment;
    }

    /**
     * Returns the host activity, so this is null while the fragment is detached. The presenters
     * shown check for null before launching anything with it.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }

    public void setCard(WhatsAppCard card) {
        this.card = card;
    }

    /**
     * 初始化view
     */
    private void initViews() {
        // getView() is null before onCreateView and after the view is destroyed. In that case
        // nothing is bound and the adapter stays null, which turns setItems into a no-op.
        View root = getView();
        if (root != null) {
            ViewHelper.bindDescription(card, root);
            listView = (SpringListView) root.findViewById(android.R.id.list);
            cleanButton = (OPButton) root.findViewById(R.id.clean);
            // The adapter is given the presenter, so onCreate must have set the presenter before
            // this runs.
            adapter = new AppAdapter(getContext(), presenter);
            listView.setAdapter(adapter);
            // Each tap flips that row's selection. updateSelectionState follows so the presenter can recount
            // the size and the select-all state.
            listView.setOnItemClickListener((parent, view, position, id) -> {
                presenter.setItemSelected(position, !presenter.isItemSelected(position));
                presenter.updateSelectionState();
            });
            cleanButton.setEnabled(false);
            cleanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presenter.startClean();
                }
            });
            // Shows the label with a zero size until the presenter reports a selection.
            updateCleanButton(false, 0);
            SpringRelativeLayout springLayout = (SpringRelativeLayout) root.findViewById(R.id.spring_directory_layout);
            springLayout.addSpringView(android.R.id.list);
            // The edge effect comes from the enclosing spring layout, which must have the list
            // registered first.
            listView.setEdgeEffectFactory(springLayout.createEdgeEffectFactory());
            listView.setOverScrollNested(true);
            // setEdgeEffectColor exists on list views only from API 29. The color has alpha 0, so
            // the platform glow is fully transparent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                listView.setEdgeEffectColor(0x00FFFFFF);
            }
        }
    }

    @Override
    public void setPresenter(@NonNull ListPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Called by the presenter. It is ignored until initViews has created the adapter.
     */
    @Override
    public void setItems(List<RubbishItem> items) {
        if (adapter != null) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * selectAllItem is null until onCreateOptionsMenu runs. Updates before that are dropped, and
     * the menu then starts in the unselected state.
     */
    @Override
    public void setSelectAll(boolean isSelect) {
        if (selectAllItem != null) {
            selectAllItem.setIcon(isSelect ? R.drawable.dr_menu_select_on : R.drawable.dr_menu_select_off);
            selectAllItem.setTitle(isSelect ? R.string.actions_unselect_text : R.string.actions_select_text);
        }
    }

    /**
     * Ignored before initViews has found the button. A size of 0 still produces a label.
     */
    @Override
    public void updateCleanButton(boolean enable, long size) {
        if (cleanButton != null) {
            cleanButton.setEnabled(enable);
            cleanButton.setText(getResources().getString(R.string.smart_clean_button_release, FileOperations.formatSize(getContext(), size)));
        }
    }

    @Override
    public CardItem getCardData() {
        return this.card;
    }

    /**
     * Called when the fragment's activity has been created and this
     * fragment's view hierarchy instantiated.  It can be used to do final
     * initialization once these pieces are in place, such as retrieving
     * views or restoring state.  It is also useful for fragments that use
     * {@link #setRetainInstance(boolean)} to retain their instance,
     * as this callback tells the fragment when it is fully associated with
     * the new activity instance.  This is called after {@link #onCreateView}
     * and before {@link #onViewStateRestored(Bundle)}.
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // initViews must run before refresh, so the adapter and button exist when the presenter
        // reports results. Registering first lets events posted during the refresh reach this
        // fragment.
        super.onActivityCreated(savedInstanceState);
        if (presenter == null) {
            return;
        }
        EventBus.getDefault().register(this);
        initViews();
        presenter.refresh();
    }

    /**
     * Called to do initial creation of a fragment.  This is called after
     * {@link #onAttach(Activity)} and before
     * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * <p/>
     * <p>Note that this can be called while the fragment's activity is
     * still in the process of being created.  As such, you can not rely
     * on things like the activity's content view hierarchy being initialized
     * at this point.  If you want to do work once the activity itself is
     * created, see {@link #onActivityCreated(Bundle)}.
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // recovery
        if (card == null) {
            // After recreation, the field set by newInstance is lost, so the card is looked up by
            // the serial number kept in the fragment arguments. The arguments must be non-null
            // here, and a missing key yields 0.
            int number = getArguments().getInt("SERIAL_NUMBER");
            card = (WhatsAppCard) CardManager.getInstance().findCardById(number);
        }

        // If no card is found, the method returns here, so no presenter is created and no options
        // menu is requested.
        if (checkCardNotNull(this.card, "WhatsApp card is null, so finish the activity.")) {
            return;
        }

        // The presenter is created here, before onActivityCreated uses it in initViews and
        // refresh.
        setPresenter(new WhatsAppCleanPresenter(this));
        setHasOptionsMenu(true);
        // getTitle needs the activity, so the title is only set while attached.
        if (getActivity() != null)
            getActivity().setTitle(card.getTitle((getActivity())));
    }

    /**
     * Initialize the contents of the Activity's standard options menu.  You
     * should place your menu items in to <var>menu</var>.
     *
     * <p>This is only called once, the first time the options menu is
     * displayed.  To update the menu every time it is displayed, see
     * {@link #onPrepareOptionsMenu}.
     *
     * <p>The default implementation populates the menu with standard system
     * menu items.  These are placed in the {@link Menu#CATEGORY_SYSTEM} group so that
     * they will be correctly ordered with application-defined menu items.
     * Deriving classes should always call through to the base implementation.
     *
     * <p>You can safely hold on to <var>menu</var> (and any items created
     * from it), making modifications to it as desired, until the next
     * time onCreateOptionsMenu() is called.
     *
     * <p>When you add items to the menu, you can implement the Activity's
     * {@link #onOptionsItemSelected} method to handle them there.
     *
     * @param menu     The options menu in which you place your items.
     * @param inflater
     * @see #setHasOptionsMenu
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Select-all starts in the unselected state each time the menu is built.
        inflater.inflate(R.menu.menu_cleanable_card, menu);
        selectAllItem = menu.findItem(R.id.actionbar_selectall);
        setSelectAll(false);
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * {@link #onCreate(Bundle)} and {@link #onViewCreated(View, Bundle)}.
     * <p/>
     * <p>If you return a View from here, you will later be called in
     * {@link #onDestroyView} when the view is being released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.smart_fragment_card_app_data, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with register in onActivityCreated. Events keep being delivered after the view is
        // destroyed, until onDestroy.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so the presenter may update views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Span event) {
        Logger.logInfo("CardWhatsAppFragment onEventMainThread called event.type=" + event.first);
        presenter.onEvent(event);
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * The default implementation simply returns false to have the normal
     * processing happen (calling the item's Runnable or sending a message to
     * its Handler as appropriate).  You can use this method for any items
     * for which you would like to do processing without those other
     * facilities.
     * <p/>
     * <p>Derived classes should call through to the base class for it to
     * perform the default menu handling.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The select-all item is still passed to super, so the return value is whatever the base
        // class returns.
        if (item.getItemId() == R.id.actionbar_selectall) {
            presenter.selectAll();
        }
        return super.onOptionsItemSelected(item);
    }
}
