package app.sidenav.animation

import android.app.Application
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The side list's item animators (ScaleFadeItemAnimator, which the sort animation sets on the lists).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ItemAnimatorTest {

    private fun holder() = object : RecyclerView.ViewHolder(View(RuntimeEnvironment.getApplication())) {}

    /** A change batch still waiting behind a removal is ended with the rest, so nothing counts as running after. */
    @Test
    fun endAnimationsDuringARemovalLeavesNothingRunning() {
        val animator = ScaleFadeItemAnimator()
        animator.animateRemove(holder())
        animator.animateChange(holder(), holder(), 0, 0, 0, 40)
        animator.runPendingAnimations()
        animator.endAnimations()
        assertFalse(animator.isRunning)
    }
}
