/*
 * Launches block in the fragment's view lifecycle scope and runs it whenever that lifecycle is at
 * least minActiveState. It cancels the block when the lifecycle drops below that state and
 * restarts it on re-entry. It must be called while a view exists, since viewLifecycleOwner throws
 * otherwise.
 */
package com.oplus.filemanager.main.ui.category

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 用于感知 ViewLifecycle 用于处理多 Fragment 架构的协程生命周期
 */
inline fun Fragment.launchAndRepeatWithViewLifecycle(
    minActiveState: Lifecycle.State,
    crossinline block: suspend CoroutineScope.() -> Unit
) {
    viewLifecycleOwner.lifecycleScope.launch {
        viewLifecycleOwner.lifecycle.repeatOnLifecycle(minActiveState) {
            block()
        }
    }
}
