/*
 * Shows the open-source software notice: initData sets up the toolbar, app bar padding and decor
 * view, and keeps a reference to the statement TextView. initViews starts a coroutine that reads
 * the raw notice file on the IO dispatcher and writes the text into that view. The text only
 * appears if statementView has been assigned by the time the coroutine finishes. UI configuration
 * changes re-apply the app bar padding and toolbar layout, and start() is the entry point other
 * screens use to open it.
 */
package com.velvatra.setting.ui.opensourcelicense

import app.screen.fold.ConfigEvent
import android.app.Activity
import android.content.Intent
import android.view.MenuItem
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.compat.FeatureCompat
import app.filelist.BaseViewModel
import app.setting.api.R
import com.velvatra.setting.helper.SettingUiHelper
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StatusBarUtils
import com.velvatra.common.utils.WindowUtils
import com.google.android.material.appbar.COUIDividerAppBarLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.InputStreamReader

class OpenSourceActivity : BaseVMActivity() {

    private lateinit var appBarLayout: COUIDividerAppBarLayout
    private lateinit var toolbar: COUIToolbar
    private var statementView: TextView? = null

    override fun getLayoutId() = R.layout.open_source_statement

    override fun initViews() {
        // An activity-scoped BaseViewModel runs the load, so the file read stays off the main
        // thread while the result is applied after withContext returns.
        ViewModelProvider(this)[BaseViewModel::class.java].launchSafely {
            val stmentSource = withContext(Dispatchers.IO) {
                readStatementFromRaw()
            }
            // The safe call means that if initData has not yet assigned statementView, the loaded
            // text is silently discarded rather than crashing.
            statementView?.text = stmentSource
        }
    }

    override fun initData() {
        // The receiver registered here is released in onDestroy, so the two calls must stay
        // paired.
        registerVmChangedReceiver(null)
        appBarLayout = findViewById(R.id.appbar)
        toolbar = findViewById(R.id.toolbar)
        toolbar.title = resources.getString(StringRes.open_source_statement)
        toolbar.setIsTitleCenterStyle(false)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        
        // This must come after appBarLayout is assigned, because reading an unassigned lateinit
        // property throws UninitializedPropertyAccessException.
        updateAppBarPadding()
        
        val decorView = window.decorView
        SettingUiHelper.initDecorView(decorView, this)
        findViewById<TextView>(R.id.title).text = "OPEN SOURCE SOFTWARE NOTICE"
        statementView = findViewById(R.id.statement)
        SettingUiHelper.updateToolbarLayout(toolbar, appBarLayout, window.decorView, resources.configuration, this)
    }

    /**
     * The top padding defaults to the status bar height. On a flexible-window SDK with a pad
     * screen it is replaced by the 16dp dimension, which is read from the application context's
     * resources.
     */
    private fun updateAppBarPadding() {
        var top = StatusBarUtils.getStatusBarHeight()
        if (FeatureCompat.isFlexibleWindowSdk() && WindowUtils.isPadScreen(this)) {
            top = MyApplication.getContext().resources.getDimensionPixelOffset(DimenRes.dimen_16dp)
        }
        appBarLayout.setPadding(
            0,
            top,
            0,
            0
        )
    }

    override fun refreshCurrentPage(configType: String?, configFunction: String?) {
    }

    override fun initViewModel() {
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterVmChangedReceiver()
    }

    /**
     * The toolbar's up arrow, enabled in initData, closes this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Padding and toolbar layout depend on window and screen state, so they are recomputed on
     * every UI config change.
     */
    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        updateAppBarPadding()
        SettingUiHelper.updateToolbarLayout(toolbar, appBarLayout, window.decorView, resources.configuration, this)
    }

    /**
     * Reads the notice line by line and appends "\n" after each line. Any line endings therefore
     * become "\n", and a trailing newline is always added. For example, "a\r\nb" becomes "a\nb\n",
     * and an empty file yields "". Both streams are closed by use.
     */
    private fun readStatementFromRaw(): String {
        val stringBuffer= StringBuffer("")
        resources.openRawResource(R.raw.open_source_statement).use {
                inputStream-> BufferedReader(InputStreamReader(inputStream, "UTF-8")).use {
                while (true) {
                    val line=it.readLine()?:break
                    stringBuffer.append(line).append("\n")
                }
            }
        }
        return stringBuffer.toString()
    }
    companion object {
        /**
         * A null activity does nothing, and any exception thrown while launching is logged with
         * its message instead of being rethrown.
         */
        fun start(activity: Activity?) {
            activity?.let {
                try {
                    val intent = Intent(it, OpenSourceActivity::class.java)
                    SettingUiHelper.startActivitySafely(activity, intent)
                } catch (e: Exception) {
                    FileManagerLog.warnWithTag(
                        "OpenSourceActivity",
                        "start: " + e.message
                    )
                }
            }
        }
    }


}
