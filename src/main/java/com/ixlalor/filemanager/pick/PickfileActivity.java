package com.ixlalor.filemanager.pick;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.ixlalor.filemanager.base.BaseFragmentActivity;
import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.monitor.DirectoryHistory;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.MimeUtil;

/**
 * Picks a file for another app (GET_CONTENT, OPEN_DOCUMENT): the storage roots and apps first,
 * then the folders of the chosen root; a tapped file is returned (PickResultHelper). Pictures are
 * picked from the photo picker (PickPhotoFragment).
 */
public class PickfileActivity extends BaseFragmentActivity implements PickRootFragment.PickCallback {

    /** What the caller asked for: content, a document, or a folder. */
    public enum PickMode {
        GetContent,
        GetDoc,
        SelectPath
    }

    private MediaCategories.Category category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        category = MimeUtil.categoryForMime(intent.getType());
        if (category == null) {
            category = MediaCategories.Category.All;
        }
        PickMode mode = Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction()) ? PickMode.GetDoc : PickMode.GetContent;
        if (savedInstanceState == null && category == MediaCategories.Category.Picture) {
            // Pictures: all of them, or by group, whose detail answers with code 43.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PickPhotoFragment()).commit();
        } else if (savedInstanceState == null) {
            PickRootFragment roots = new PickRootFragment();
            // The apps listed are those that answer the caller's ask, not this activity alone.
            roots.configure(category, mode, new Intent(intent).setComponent(null).setPackage(null), this);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, roots).commit();
        }
    }

    /** The picture picked in a group's detail screen is the caller's answer. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 43 && resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onReset() {
    }

    /** A storage root: its folders, the file picked there ends the pick. */
    @Override
    public void onItemPicked(StorageVolume2 item) {
        PickDirectoryFragment directory = new PickDirectoryFragment();
        directory.setDependencies(new DirectoryHistory(), category);
        directory.setDirectory(item);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, directory)
                .addToBackStack(null)
                .commit();
    }

    /** Another app that can pick: it answers the caller instead. */
    @Override
    public void onAppPicked(ResolveInfo info) {
        Intent intent = new Intent(getIntent());
        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();
    }
}
