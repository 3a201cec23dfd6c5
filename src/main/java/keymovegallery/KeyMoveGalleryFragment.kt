/*
 * Shows the photos of one ListSecond bucket, which setFiles must supply before the page resumes,
 * since the adapter, the menu and pressBack all read that same files field. Row taps and the
 * select-all item change check counts on the bucket's own objects, then redraw from them. The menu
 * title is rebuilt through invalidateOptionsMenu, which runs onCreateOptionsMenu again. Both
 * system back and the home arrow end in pressBack, which passes bucket.copy() to the activity's
 * choice page, or returns false when no bucket is set or the host is not an AKeyToMoveActivity.
 */
package keymovegallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import app.callback.BackPressHandler
import app.filelist.BaseVMFragment
import app.filelist.BaseViewModel
import app.keymove.model.ListSecond
import com.coui.appcompat.checkbox.COUICheckBox
import com.oplus.filemanager.keymove.ui.AKeyToMoveActivity
import com.velvatra.common.StringRes
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.utils.CommonUtils
import keymoveres.R

/**
 * One photo bucket of the one-key move: its photos with a check box each. Leaving the page hands
 * the bucket back to the choice page with the new checks.
 */
class KeyMoveGalleryFragment : BaseVMFragment<BaseViewModel>(), BackPressHandler {
    private var files: ListSecond? = null
    private var list: RecyclerView? = null
    private val adapter = PhotoAdapter()

    fun setFiles(files: ListSecond) {
        this.files = files
    }

    override fun getLayoutResId(): Int = R.layout.key_move_gallery

    override fun initView(view: View) {
        list = view.findViewById<RecyclerView>(R.id.recyclerview)?.also {
            it.layoutManager = LinearLayoutManager(view.context)
            it.adapter = adapter
        }
    }

    override fun initData(savedInstanceState: Bundle?) {}

    override fun startObserve() {}

    override fun onResumeLoadData() {
        // Rebinds every row so the check boxes match the counts now in the bucket.
        adapter.notifyDataSetChanged()
        mActivity?.supportActionBar?.title = files?.mTitle
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Only a count of exactly 2 gives the unselect title; any other count, and a null bucket,
        // offers select all.
        val allChecked = files?.getCount() == 2
        menu.add(Menu.NONE, ViewIdResIds.action_select_all, Menu.NONE,
            if (allChecked) StringRes.unselect_all else StringRes.file_list_editor_select_all)
    }

    fun onMenuItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The home arrow takes the same path as system back, so both exits hand the bucket
            // over.
            android.R.id.home -> pressBack()
            ViewIdResIds.action_select_all -> {
                // Toggles the whole bucket: a count of 2 becomes 0, and any other count becomes 2.
                files?.let { it.selectAll(if (it.getCount() == 2) 0 else 2) }
                adapter.notifyDataSetChanged()
                // Rebuilds the menu so its title follows the new count.
                mActivity?.invalidateOptionsMenu()
                true
            }
            else -> false
        }
    }

    /** Back hands the bucket, its check state counted again, to the choice page. */
    override fun pressBack(): Boolean {
        val bucket = files ?: return false
        (mActivity as? AKeyToMoveActivity)?.showChoiceFragment(false, bucket.copy()) ?: return false
        return true
    }

    private inner class PhotoAdapter : RecyclerView.Adapter<PhotoAdapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(R.id.child_title)
            val size: TextView = view.findViewById(R.id.child_size)
            val check: COUICheckBox = view.findViewById(R.id.child_checkbox)
        }

        /**
         * There are zero rows while no bucket or child list is set.
         */
        override fun getItemCount(): Int = files?.mChild?.size ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.key_move_child_item, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val photo = files?.mChild?.get(position) ?: return
            holder.title.text = photo.mFile.displayName
            holder.size.text = CommonUtils.formatSize(photo.getSize())
            // The photo's count is used directly as the check box state.
            holder.check.state = photo.getCount()
            holder.itemView.setOnClickListener {
                // This is the same toggle as the menu item, for this photo only; the listener is
                // set again on each bind, so it acts on the photo now at this position.
                photo.selectAll(if (photo.getCount() == 2) 0 else 2)
                notifyItemChanged(position)
            }
        }
    }
}
