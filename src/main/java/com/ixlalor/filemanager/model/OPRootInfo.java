package com.ixlalor.filemanager.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.utils.FileCategoryUtil;

/**
 * A storage root as the pickers and the storage list show it: a provider root, or a category entry
 * (type other than Root) that carries its own icon in derivedIcon.
 */
public class OPRootInfo extends StorageVolume2 {

    public FileCategoryUtil.FileCategory type = FileCategoryUtil.FileCategory.Root;

    public int derivedIcon;

    /** The provider's icon, or the derived one when the provider gives none. */
    public Drawable loadDrawerIcon(Context context) {
        Drawable icon = loadIcon(context);
        return icon != null || derivedIcon == 0 ? icon : context.getDrawable(derivedIcon);
    }
}
