/*
 * Places one AlbumFragment in main_frame, copying the album's relative path, cover path and title
 * from the intent into the fragment's arguments. It routes refresh, options menu, menu item and
 * back events to that fragment. initViews and initViewModel do nothing; the fragment holds the
 * list and its data.
 */
package com.oplus.filemanager.category.album.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.IntentExtras
import com.oplus.filemanager.category.albumset.R

/**
 * The album screen the album set opens: hosts one AlbumFragment for the album named by the
 * intent (its relative path, cover and title) and hands it menu and back events.
 */
class AlbumActivity : BaseVMActivity(), BaseVMActivity.RefreshListener {
    companion object {
        private const val FRAGMENT_TAG_ALBUM = "album_fragment_tag"
    }

    private var albumFragment: AlbumFragment? = null

    override fun getLayoutId(): Int = R.layout.album_set_activity

    override fun initViews() {}

    override fun initViewModel() {}

    override fun initData() {
        // After the activity is recreated, the fragment manager has already restored the tagged
        // fragment, so that instance is reused with its own arguments instead of a new one being
        // built from the intent.
        val fragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_ALBUM) as? AlbumFragment
            ?: AlbumFragment().apply {
                arguments = Bundle().apply {
                    putString(AlbumFragment.EXTRA_IMAGE_RELATIVE_PATH,
                        IntentExtras.getStringExtra(intent, AlbumFragment.EXTRA_IMAGE_RELATIVE_PATH))
                    putString(AlbumFragment.EXTRA_IMAGE_COVER_PATH,
                        IntentExtras.getStringExtra(intent, AlbumFragment.EXTRA_IMAGE_COVER_PATH))
                    putString("TITLE", IntentExtras.getStringExtra(intent, "TITLE"))
                    putBoolean("loaddata", true)
                }
            }
        // replace is committed with the same tag that the lookup above uses, so the next
        // recreation finds this fragment again.
        supportFragmentManager.beginTransaction()
            .replace(R.id.main_frame, fragment, FRAGMENT_TAG_ALBUM)
            .commit()
        // Until this runs, albumFragment is null and each handler below either does nothing or
        // falls back to the activity's default.
        albumFragment = fragment
    }

    override fun refreshCurrentPage(action: String?, data: String?) {
        albumFragment?.onResumeLoadData()
    }

    override fun onDataRefresh() {
        albumFragment?.onResumeLoadData()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        albumFragment?.onCreateOptionsMenu(menu, menuInflater)
        return true
    }

    /**
     * Without a fragment, the default options-menu handling runs.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        albumFragment?.onMenuItemSelected(item) ?: super.onOptionsItemSelected(item)

    override fun onBackPressed() {
        // The fragment sees the back press first; a true result consumes it.
        if (albumFragment?.pressBack() == true) {
            return
        }
        super.onBackPressed()
    }
}
