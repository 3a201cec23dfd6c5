/*
 * Builds a three-row RecyclerView in a Robolectric activity and ties it to a SelectionViewModel
 * through a tracker from RecycleSelectionBuilder. The rows are 100 px tall in a 500 px list, and
 * each row carries the key position plus 10. The view model's FileListState maps the same keys to
 * the FileItem2 list, so selected keys turn back into files. touch() simulates a tap or a long
 * press by holding the main looper between down and up. The first test then checks taps, long
 * presses and toggling. The second test checks that RecyclerSelectionFragment takes a drag that
 * starts on a row.
 */
package app.filelist

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.oplus.dropdrag.OnItemClickListener
import com.oplus.dropdrag.RecycleSelectionBuilder
import com.oplus.dropdrag.base.DefaultDetailsLookup
import com.oplus.dropdrag.base.DefaultKeyProvider
import com.oplus.dropdrag.recycleview.ItemDetailsLookup
import com.velvatra.common.dragselection.SelectionDelegateAdapter
import com.velvatra.common.view.FileManagerPercentWidthRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The list selection as the file screens join it: the view model behind SelectionDelegateAdapter,
 * rows held by BaseSelectionViewHolder, and the tracker RecyclerSelectionFragment builds.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SelectionTrackingTest {
    /**
     * The item count comes from the current state's file list, and is 0 until a state is set.
     */
    private class ListViewModel : SelectionViewModel() {
        override fun getItemCount() = selectionState.value?.fileList?.size ?: 0
        override fun onDelayedLoad() {}
    }

    private class Row(view: View) : BaseSelectionViewHolder(view)

    private val files = (0 until 3).map { FileItem2().apply { path = "/sdcard/f$it.txt"; displayName = "f$it.txt" } }
    private val viewModel = ListViewModel()
    /**
     * Keys that reached the tracker's click listener, in order.
     */
    private val clicked = ArrayList<Int?>()
    private lateinit var list: RecyclerView

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = object : RecyclerView.Adapter<Row>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                Row(TextView(parent.context).apply { layoutParams = ViewGroup.LayoutParams(-1, 100) })

            override fun onBindViewHolder(holder: Row, position: Int) {
                // Row 1 gets key 11, which matches the key-to-file map given to the view model
                // below.
                holder.setSelectionKey(position + 10)
            }

            override fun getItemCount() = files.size
        }
        activity.setContentView(list)
        // The 500 by 500 layout puts the three rows at y 0–100, 100–200 and 200–300; touch() and
        // the drag test aim at these bands.
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 500, 500)
        // The last argument maps key to file (10 to files[0] and so on), which getSelectedFiles
        // relies on to turn key 12 into files[2].
        viewModel.selectionState.value = FileListState(
            files, ListStateHolder(MutableLiveData(1)), arrayListOf(),
            HashMap(files.withIndex().associate { (i, f) -> i + 10 to f })
        )
        // The built tracker is not kept; its effects are read only through the view model and the
        // clicked list.
        RecycleSelectionBuilder(
            "list", list, SelectionDelegateAdapter(viewModel), DefaultKeyProvider(list), DefaultDetailsLookup(list)
        ).withOnItemClickListener(object : OnItemClickListener<Int> {
            override fun onItemClick(item: ItemDetailsLookup.ItemDetails<Int>, e: MotionEvent): Boolean {
                clicked.add(item.selectionKey)
                return true
            }
        }).build()
    }

    /**
     * Presses at the vertical centre of the row (row 1 gives y 150). It idles the main looper for
     * holdMs so that a long hold can count as a long press, then releases with a later event time.
     * The last idle flushes the callbacks the release queued.
     */
    private fun touch(row: Int, holdMs: Long) {
        val down = SystemClock.uptimeMillis()
        val y = row * 100f + 50f
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50f, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50f, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tapOpensLongPressSelectsAndTapsThenToggle() {
        // A 50 ms tap outside selection mode goes to the click listener with key 10 and does not
        // start selection mode.
        touch(0, 50)
        assertEquals(listOf<Int?>(10), clicked)
        assertFalse(viewModel.isSelectionMode())

        // An 800 ms hold is a long press: it starts selection mode with only key 11 selected.
        touch(1, 800)
        assertTrue(viewModel.isSelectionMode())
        assertEquals(listOf(11), viewModel.getSelectedKeys())

        // In selection mode a tap toggles a row: row 2 adds 12 and row 1 removes 11. The clicked
        // list stays at 10, so these taps never reach the click listener.
        touch(2, 50)
        touch(1, 50)
        assertEquals(listOf(12), viewModel.getSelectedKeys())
        assertEquals(listOf(files[2]), viewModel.getSelectedFiles())
        assertEquals(listOf<Int?>(10), clicked)
    }

    @Test
    fun aDragStartedOnARowIsTakenAtOnce() {
        // Every abstract hook is stubbed; only recyclerView is set, because onDragStart uses it.
        val page = object : RecyclerSelectionFragment<ListViewModel>() {
            override fun createViewModel() = ListViewModel()
            override fun getLayoutResId() = 0
            override fun startObserve() {}
            override fun initView(view: View) {}
            override fun initData(savedInstanceState: Bundle?) {}
            override fun onResumeLoadData() {}
            override fun onItemClick(item: ItemDetailsLookup.ItemDetails<Int>, e: MotionEvent) = false
        }
        // This list shares the adapter and the 500 by 500 layout, so the down event at y 150 lands
        // on row 1.
        page.recyclerView = FileManagerPercentWidthRecyclerView(list.context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = list.adapter
            measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY))
            layout(0, 0, 500, 500)
        }
        // A down event on a row makes onDragStart return true at once, with no hold.
        assertTrue(page.onDragStart(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, 150f, 0)))
    }
}
