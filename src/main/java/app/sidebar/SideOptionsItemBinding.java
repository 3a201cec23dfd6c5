/*
 * Gives typed access to the views of one side-navigation option row. These are a drag handle, a
 * lock icon, a cropping icon view, a subtitle, an editable title and a widget container, all under
 * a SideNavigationItemContainer root. inflate builds the layout and calls bind. bind looks up each
 * child in a fixed order and stops at the first one that is missing, so the exception names only
 * that one even if several are absent.
 */
package app.sidebar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.oplus.filemanager.main.view.CropImageView;
import com.oplus.filemanager.main.view.SideEditText;
import com.oplus.filemanager.parentchild.view.SideNavigationItemContainer;

import bindings.ViewLookup;
import resources2.IdResources;
import resources2.LayoutResources;

public final class SideOptionsItemBinding {
    @NonNull
    public final ImageView dragView;

    @NonNull
    public final ImageView lockIcon;

    @NonNull
    public final CropImageView optionIcon;

    @NonNull
    public final TextView optionSubtitle;

    @NonNull
    public final SideEditText optionTitle;

    @NonNull
    public final LinearLayout optionWidget;

    @NonNull
    public final SideNavigationItemContainer rootView;

    @NonNull
    public final SideNavigationItemContainer container;

    /**
     * sideItem becomes the container field, and bind passes the root view for it too, so container
     * and rootView refer to the same object.
     */
    public SideOptionsItemBinding(@NonNull SideNavigationItemContainer rootView,
                                  @NonNull ImageView dragView,
                                  @NonNull ImageView lockIcon,
                                  @NonNull CropImageView optionIcon,
                                  @NonNull TextView optionSubtitle,
                                  @NonNull SideEditText optionTitle,
                                  @NonNull LinearLayout optionWidget,
                                  @NonNull SideNavigationItemContainer sideItem) {
        this.rootView = rootView;
        this.dragView = dragView;
        this.lockIcon = lockIcon;
        this.optionIcon = optionIcon;
        this.optionSubtitle = optionSubtitle;
        this.optionTitle = optionTitle;
        this.optionWidget = optionWidget;
        this.container = sideItem;
    }

    @NonNull
    public SideNavigationItemContainer getRoot() {
        return rootView;
    }

    @NonNull
    public static SideOptionsItemBinding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup parent,
                                                 boolean attachToParent) {
        // The view is inflated detached and added afterwards, so a true attachToParent needs a
        // non-null parent.
        View root = inflater.inflate(LayoutResources.item_side_options, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SideOptionsItemBinding bind(@NonNull View rootView) {
        // id is updated before each lookup. After a break it therefore identifies the first
        // missing child. For example, when option_title is absent, the earlier lookups succeed and
        // option_widget is never searched.
        int id;
        missingId:
        {
            id = IdResources.drag_view;
            ImageView dragView = (ImageView) ViewLookup.findChildViewById(rootView, id);
            if (dragView == null) {
                break missingId;
            }

            id = IdResources.lock_icon;
            ImageView lockIcon = (ImageView) ViewLookup.findChildViewById(rootView, id);
            if (lockIcon == null) {
                break missingId;
            }

            id = IdResources.option_icon;
            CropImageView optionIcon = (CropImageView) ViewLookup.findChildViewById(rootView, id);
            if (optionIcon == null) {
                break missingId;
            }

            id = IdResources.option_subtitle;
            TextView optionSubtitle = (TextView) ViewLookup.findChildViewById(rootView, id);
            if (optionSubtitle == null) {
                break missingId;
            }

            id = IdResources.option_title;
            SideEditText optionTitle = (SideEditText) ViewLookup.findChildViewById(rootView, id);
            if (optionTitle == null) {
                break missingId;
            }

            id = IdResources.option_widget;
            LinearLayout optionWidget = (LinearLayout) ViewLookup.findChildViewById(rootView, id);
            if (optionWidget == null) {
                break missingId;
            }

            // The container is the root view itself, not a looked-up child, so it can never be
            // missing. The cast fails only if the root is of another type.
            SideNavigationItemContainer sideItem = (SideNavigationItemContainer) rootView;

            return new SideOptionsItemBinding((SideNavigationItemContainer) rootView, dragView, lockIcon, optionIcon, optionSubtitle, optionTitle, optionWidget, sideItem);
        }
        // Reached only through a break, with id pointing at the missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
