package com.velvatra.common.base.edge

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the screens that draw under the status and navigation bars; each screen pads its own
 * views from the window insets (see StatusBarUtils.adaptWindowInsets).
 */
open class EdgeToEdgeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
    }
}
