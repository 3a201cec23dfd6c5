/*
 * Builds a scrollable page of personal-information collection text at runtime, from localized HTML
 * string resources, as a column of TextViews and spacers. onCreate inflates the layout and calls
 * initView, which binds the views, sets up the toolbar, works out Thai font padding, fills the
 * container through buildContentViews and installs an insets listener. Each section is a spacer
 * plus a TextView whose builder lambda appends text through appendLinkedText. That method recolors
 * bold runs and swaps URL spans for click handlers that route to openLink or openUrl. Window
 * insets trigger a one-shot layout pass that recomputes horizontal scroll margins, and UI config
 * changes reapply app-bar padding and the toolbar layout.
 */
package com.coloros.filemanager.export

import linkspan.RunnableClickableSpan
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.icu.text.SimpleDateFormat
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.text.HtmlCompat
import app.compat.FeatureCompat
import app.helper.DisplayUtils
import app.screen.fold.ConfigEvent
import app.toolbar.ToolbarLayoutListener
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.base.edge.EdgeToEdgeActivity
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.DensityUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.KoinLazyAccessor
import com.velvatra.common.utils.LocaleUtils
import com.velvatra.common.utils.NetworkUtils
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.utils.StatusBarUtils
import com.velvatra.common.utils.ToastUtils
import com.velvatra.common.utils.VersionUtils
import com.velvatra.common.utils.WindowUtils
import com.google.android.material.appbar.AppBarLayout
import config.ConfigManager
import org.koin.core.component.inject
import java.text.DateFormat
import java.util.Locale

/**
 * 個人信息列表頁面Activity。
 */
class PersonalInfoListActivity : EdgeToEdgeActivity(), UIConfigMonitor.UIConfigListener {
    /**
     * Root of the inflated layout; its width drives the margin choice in updateScrollMargins, and
     * it carries the insets listener.
     */
    private lateinit var rootView: View
    /**
     * Only its layout params are touched: start and end margins are rewritten by
     * updateScrollMargins.
     */
    private lateinit var scrollView: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: COUIToolbar

    /**
     * Black at 85% alpha, shared by every body and heading view and by the bold-span recoloring in
     * appendLinkedText.
     */
    private val textColor = Color.argb(0.85f, 0f, 0f, 0f)
    /**
     * Set in initView before populateContent runs, because addBodyTextView reads it when each view
     * is created; a later assignment would not affect views already built.
     */
    private var isThai: Boolean = false

    /**
     * Removes itself on the first callback, so each registration yields exactly one margin update
     * after the next layout pass, once rootView has its new width.
     */
    private val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            rootView.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            updateScrollMargins()
        }
    }

    /**
     * Every insets dispatch re-registers layoutListener, so margins are recomputed after insets
     * change. On API 30 and above the insets are consumed so children do not receive them; below
     * that they are passed on unchanged.
     */
    private val insetsListener = View.OnApplyWindowInsetsListener { _, insets ->
        rootView.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
        if (VersionUtils.isSdkAtLeast30()) WindowInsets.CONSUMED else insets
    }

    /**
     * Registration with ConfigManager happens before the layout is set. initView must follow
     * setContentView because every requireViewById call in it needs the inflated hierarchy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarTextStyle(this)
        ConfigManager.getInstance().register(this)
        setContentView(layoutResId)
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the insets listener so no further dispatches re-register layoutListener on a
        // destroyed activity.
        rootView.setOnApplyWindowInsetsListener(null)
    }

    private fun initView() {
        // requireViewById throws if an id is missing, so the layout from layoutResId must contain
        // all of these views.
        rootView = requireViewById(IdRes.rootView)
        appBarLayout = requireViewById(ViewIdResIds.appbar_layout)
        toolbar = requireViewById(ViewIdResIds.toolbar)
        scrollView = requireViewById(IdRes.scrollView)

        // Strings are read from resources built for the app locale rather than the activity's own
        // resources, so the page language follows LocaleUtils.getAppLocale().
        val localeFileManagerRes =
            LocaleUtils.getLocalizedResources(this@PersonalInfoListActivity, LocaleUtils.getAppLocale())
        toolbar.title = localeFileManagerRes.getString(
            StringRes.collect_personal_infomation_title_copy
        )
        isThai = checkThaiLocale()
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Padding is set before content and toolbar configuration so the app bar already sits
        // below the status bar at first layout.
        applyAppBarPadding()

        populateContent()
        rootView.setOnApplyWindowInsetsListener(insetsListener)
        // If Koin cannot provide a ToolbarLayoutListener, the failure is logged and both toolbar
        // callbacks below are skipped rather than crashing the screen.
        val injector = KoinLazyAccessor.INSTANCE
        val toolbarLayoutListener = runCatching {
            injector.inject<ToolbarLayoutListener>().value
        }.onFailure {
            FileManagerLog.errorWithTag("Injector", "inject has error:${it.message}")
        }.getOrNull()
        // Passes the toolbar, root, decor view and current configuration so the injected listener
        // can lay out the toolbar; onContentViewReady is only called here, not again on config
        // changes.
        toolbarLayoutListener?.onToolbarConfigChanged(
            toolbar,
            rootView,
            window.decorView,
            resources.configuration,
            this
        )
        toolbarLayoutListener?.onContentViewReady(window.decorView, this)
    }

    private fun populateContent() {
        intent.getIntExtra("pageType", 1)
        val container: LinearLayoutCompat = requireViewById(IdRes.container)
        // Clearing first means a repeat call rebuilds the page instead of appending a second copy.
        container.removeAllViews()

        buildContentViews(container)
    }

    /**
     * Appends sections strictly in code order. A 24 dp spacer comes before each section or bold
     * heading, and a 12 dp spacer separates items inside one. Sections with callbacks route in-app
     * keys to openLink and brand links to openUrl; sections without one get links that do nothing
     * when tapped.
     */
    private fun buildContentViews(container: LinearLayoutCompat) {
        addSpacerView(container, 8f)
        addHeadingView(container) {
            centerText()
            applyBold()
            appendFormattedText(StringRes.collect_personal_infomation_title_copy)
        }

        addSpacerView(container, 24f)
        addBodyTextView(container) {
            // Only the default locale and plain English get a date line; any other app locale
            // appends nothing, leaving an empty small text view between spacers.
            val locale = LocaleUtils.getAppLocale()
            if (locale == Locale.getDefault()) {
                appendLinkedText(
                    StringRes.collect_personal_infomation_update_time,
                    arrayOf(formatUpdateDate())
                )
            } else if (locale == Locale.ENGLISH) {
                appendLinkedText(
                    StringRes.collect_personal_infomation_update_time,
                    arrayOf(formatUpdateDateEnglish())
                )
            }
            setSmallTextSize()
        }

        addSpacerView(container, 24f)
        addBodyTextView(container) {
            // Picks one brand-specific paragraph from the CommonUtils checks, falling back to the
            // last resource when neither check matches.
            if (CommonUtils.isRealme()) {
                appendLinkedText(
                    StringRes.collect_personal_infomation_content_realme,
                    emptyArray()
                )
            } else if (CommonUtils.isOnePlus()) {
                appendLinkedText(
                    StringRes.collect_personal_infomation_content_1plus,
                    emptyArray()
                )
            } else {
                appendLinkedText(
                    StringRes.collect_personal_infomation_content_oppo,
                    emptyArray()
                )
            }
        }

        addSpacerView(container, 24f)
        addBodyTextView(container) {
            appendLinkedText(
                StringRes.collect_personal_infomation_content_1,
                emptyArray()
            )
        }

        addSpacerView(container, 24f)
        addBodyTextView(container) {
            appendLinkedText(
                StringRes.collect_personal_infomation_content_2,
                emptyArray()
            )
        }

        addSpacerView(container, 24f)
        addBodyTextView(container) {
            applyBold()
            appendLinkedText(
                StringRes.collect_personal_infomation_title_1,
                emptyArray()
            )
        }

        addSpacerView(container, 12f)
        addBodyTextView(container) {
            appendLinkedText(
                StringRes.collect_personal_infomation_title_1_content,
                emptyArray()
            )
        }

        addSpacerView(container, 24f)
        addBodyTextView(container) {
            applyBold()
            appendLinkedText(
                StringRes.collect_personal_infomation_title_2,
                emptyArray()
            )
        }


        addSpacerView(container, 12f)
        addBodyTextView(container) {
            appendLinkedText(
                StringRes.collect_personal_infomation_title_2_content_1,
                emptyArray()
            )
        }

        addSpacerView(container, 12f)
        addBodyTextView(container) {
            appendLinkedText(
                StringRes.collect_personal_infomation_title_2_content_1_1,
                emptyArray()
            )
        }

        addSpacerView(container, 24f)
        addBodyTextView(container) {
            applyBold()
            appendLinkedText(
                StringRes.collect_personal_infomation_title_3,
                emptyArray()
            )
        }

        addSpacerView(container, 12f)
        addBodyTextView(container) {
            appendLinkedText(
                StringRes.collect_personal_infomation_title_3_content,
                emptyArray()
            )
        }

        addSpacerView(container, 12f)
        addBodyTextView(container) {
            appendLinkedText(
                StringRes.collect_personal_infomation_title_3_content_1,
                emptyArray()
            )
        }

        addSpacerView(container, 24f)
        addBodyTextView(container) {
            applyBold()
            appendLinkedText(
                StringRes.collect_personal_infomation_title_4,
                emptyArray()
            )
        }

        addSpacerView(container, 12f)
        addBodyTextView(container) {
            appendLinkedText(
                StringRes.collect_personal_infomation_title_4_content,
                emptyArray()
            )
        }

        addSpacerView(container, 24f)
        addBodyTextView(container) {
            applyBold()
            appendLinkedText(
                StringRes.collect_personal_infomation_title_5,
                emptyArray()
            )
        }

        addSpacerView(container, 12f)
        addBodyTextView(container) {
            appendLinkedText(
                StringRes.collect_personal_infomation_title_5_content,
                emptyArray()
            )
        }

        addSpacerView(container, 12f)
        addBodyTextView(container) {
            appendLinkedText(
                StringRes.collect_personal_infomation_title_5_content_list_1,
                emptyArray()
            )
        }

        addSpacerView(container, 12f)
        addBodyTextView(container) {
            appendLinkedText(
                StringRes.collect_personal_infomation_title_5_content_list_2,
                emptyArray()
            )
        }

        addSpacerView(container, 12f)
        addBodyTextView(container) {
            appendLinkedText(
                StringRes.collect_personal_infomation_title_5_content_list_3,
                emptyArray()
            )
        }

        addSpacerView(container, 24f)
        addBodyTextView(container) {
            applyBold()
            appendLinkedText(
                StringRes.collect_personal_infomation_title_6,
                emptyArray()
            )
        }

        addSpacerView(container, 12f)
        addBodyTextView(container) {
            appendLinkedText(
                StringRes.collect_personal_infomation_title_6_content_1,
                emptyArray(),
                {
                    openLink(it)

                }
            )
        }

        addSpacerView(container, 24f)
        addBodyTextView(container) {
            appendLinkedText(
                StringRes.collect_personal_infomation_title_6_content_2,
                emptyArray()
            )
        }

        addSpacerView(container, 24f)
        addBodyTextView(container) {
            appendLinkedText(
                StringRes.collect_personal_infomation_title_6_content_3,
                emptyArray(),
                {
                    openLink(it)
                }
            )
        }

        addSpacerView(container, 24f)
        addBodyTextView(container) {
            if (CommonUtils.isRealme()) {
                appendLinkedText(
                    StringRes.collect_personal_infomation_title_6_content_3_realme,
                    emptyArray(),
                    {

                        openUrl(it)
                    }
                )
            } else if (CommonUtils.isOnePlus()) {
                appendLinkedText(
                    StringRes.collect_personal_infomation_title_6_content_3_1plus_1,
                    emptyArray()
                )
                addSpacerView(container, 12f)
                appendLinkedText(
                    StringRes.collect_personal_infomation_title_6_content_3_1plus_2,
                    emptyArray(),
                    {
                        openUrl(it)
                    }
                )
            } else {
                appendLinkedText(
                    StringRes.collect_personal_infomation_title_6_content_3_oppo,
                    emptyArray(),
                    {
                        openUrl(it)
                    }
                )
            }
        }
    }

    /**
     * Adds a 1 px wide spacer whose height is converted from dp with the application context. The
     * Float is truncated first, so 8.5f becomes 8 dp. The container is returned only for chaining.
     */
    private fun addSpacerView(
        container: LinearLayoutCompat,
        height: Float
    ): LinearLayoutCompat {
        val view = View(container.context)
        val params = ViewGroup.LayoutParams(1, DensityUtils.dpToPx(MyApplication.getAppContext(), height.toInt()))
        view.layoutParams = params
        container.addView(view)
        return container
    }


    private fun addBodyTextView(
        container: LinearLayoutCompat,
        builder: TextView.() -> Unit
    ): LinearLayoutCompat {
        // Defaults are applied first and the builder runs afterwards, so calls inside it such as
        // setSmallTextSize or applyBold override them. The view is only attached to the container
        // after the builder finishes.
        val textView = TextView(container.context)
        val params = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        textView.layoutParams = params
        textView.gravity = Gravity.START
        textView.textSize = 14f
        textView.setTextColor(textColor)
        // Font padding is enabled only for Thai, presumably so tall glyph marks are not clipped;
        // every other language renders without it.
        textView.includeFontPadding = isThai
        textView.setLineSpacingScaled(5f)
        textView.builder()
        container.addView(textView)
        return container
    }


    /**
     * Line spacing is extra pixels added to each line, scaled by both density and font scale. For
     * example, 5 dp at density 3.0 and font scale 1.2 gives 5 × 3.0 × 1.2 = 18 px, with a
     * multiplier of 1.0.
     */
    private fun TextView.setLineSpacingScaled(lineSpacingDp: Float) {
        val fontScale = resources.configuration.fontScale
        val scaledLineSpacing = lineSpacingDp * resources.displayMetrics.density * fontScale
        setLineSpacing(scaledLineSpacing, 1.0f)
    }

    private fun TextView.setMediumTextSize() {
        textSize = 16f
    }

    private fun TextView.setSmallTextSize() {
        textSize = 12f
    }


    /**
     * Unlike body views, headings always use 16sp and never include font padding, regardless of
     * isThai.
     */
    private fun addHeadingView(
        container: LinearLayoutCompat,
        builder: TextView.() -> Unit
    ): LinearLayoutCompat {
        val textView = TextView(container.context)
        val params = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        textView.layoutParams = params
        textView.gravity = Gravity.START
        textView.setMediumTextSize()
        textView.applyTextColor()
        textView.includeFontPadding = false
        textView.builder()
        container.addView(textView)
        return container
    }

    private fun TextView.applyTextColor() {
        setTextColor(textColor)
    }

    private fun TextView.applyBold() {
        // Derives a bold variant of the current typeface, so the font family set on the view is
        // kept.
        typeface = Typeface.create(typeface, Typeface.BOLD)
    }

    private fun TextView.centerText() {
        gravity = Gravity.CENTER
    }

    /**
     * Formats the resource with the given arguments using app-locale resources and appends the
     * plain result, with no HTML parsing or link handling.
     */
    private fun TextView.appendFormattedText(
        resId: Int,
        vararg args: String
    ) {
        val localeFileManagerRes =
            LocaleUtils.getLocalizedResources(context, LocaleUtils.getAppLocale())
        val text = localeFileManagerRes.getString(resId, *args)
        append(text)
    }


    /**
     * Reads the language from the activity configuration, not from LocaleUtils.getAppLocale(), and
     * matches any code starting with "th". Any exception is logged and leaves the result false.
     */
    private fun checkThaiLocale(): Boolean {
        var isTh = false
        runCatching {
            val config = resources.configuration
            val language = config.locale.language
            isTh = language.startsWith("th")
            FileManagerLog.info(
                TAG,
                "checkLocalTh language ${config.locale.language}, isTh $isTh"
            )
        }.onFailure {
            FileManagerLog.errorWithTagAndThrowable(
                TAG,
                "checkLocalTh error",
                it
            )
        }
        return isTh
    }

    /**
     * Parses the formatted resource as legacy-mode HTML and edits its spans in place, first
     * coloring bold runs and then turning URL spans into clickable spans. The result is appended
     * and LinkMovementMethod is set so taps reach the spans. With a null onLinkClick, links still
     * render as clickable but do nothing.
     */
    private fun TextView.appendLinkedText(
        resId: Int,
        args: Array<String>,
        onLinkClick: ((String) -> Unit)? = null,
    ) {
        val localeFileManagerRes = LocaleUtils.getLocalizedResources(context, LocaleUtils.getAppLocale())
        val source = localeFileManagerRes.getString(resId, *args)
        val html: Spanned = HtmlCompat.fromHtml(source, HtmlCompat.FROM_HTML_MODE_LEGACY, null, null)

        // Span edits below are made directly on the object HtmlCompat returned, treated as a
        // SpannableStringBuilder.
        val spannableBuilder = html as SpannableStringBuilder
        val strongSpans = spannableBuilder.getSpans(
            0,
            spannableBuilder.length,
            StyleSpan::class.java
        )
            .filter { it.style == Typeface.BOLD }

        // Each bold span's range is given the body color, reusing the bold span's flags. When
        // clickable spans lie inside it, setSpan is called for each gap instead. For example, bold
        // 0..20 with a link at 5..10 calls setSpan for 0..5 and then 10..20.
        strongSpans.forEach { bold ->
            val start = spannableBuilder.getSpanStart(bold)
            val end = spannableBuilder.getSpanEnd(bold)
            val flags = spannableBuilder.getSpanFlags(bold)

            val colorSpan = ForegroundColorSpan(textColor)
            val clickableSpans = spannableBuilder.getSpans(
                start,
                end,
                ClickableSpan::class.java
            )

            if (clickableSpans.isEmpty()) {
                spannableBuilder.setSpan(
                    colorSpan,
                    start,
                    end,
                    flags
                )
            } else {
                var colorStart = start
                for (clickable in clickableSpans) {
                    val clickStart = spannableBuilder.getSpanStart(clickable)
                    val clickEnd = spannableBuilder.getSpanEnd(clickable)
                    spannableBuilder.setSpan(
                        colorSpan,
                        colorStart,
                        clickStart,
                        flags
                    )
                    colorStart = clickEnd
                }
                spannableBuilder.setSpan(
                    colorSpan,
                    colorStart,
                    end,
                    flags
                )
            }
        }

        // 处理 URLSpan，转换为自定义 ClickableSpan
        val urlSpans = spannableBuilder.getSpans(
            0,
            spannableBuilder.length,
            URLSpan::class.java
        )
        // Each URLSpan is removed and replaced over the same range with the same flags by a
        // RunnableClickableSpan. Its action passes the span's URL string to onLinkClick, so the
        // page decides what a link means rather than the default browser handling.
        urlSpans.forEach { span ->
            val start = spannableBuilder.getSpanStart(span)
            val end = spannableBuilder.getSpanEnd(span)
            val flags = spannableBuilder.getSpanFlags(span)

            val clickableSpan = RunnableClickableSpan(context).apply {
                setOnClickAction {
                    onLinkClick?.invoke(span.url)
                }
            }
            spannableBuilder.removeSpan(span)
            spannableBuilder.setSpan(
                clickableSpan,
                start,
                end,
                flags
            )
        }

        append(spannableBuilder)
        movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Without a network it shows a toast and returns. Otherwise only the key
     * "personalInfoProtectPolicy" opens the privacy statement; any other value does nothing.
     */
    internal fun openLink(url: String) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.show(StringRes.no_internet_connection)
            return
        }
        if (url == "personalInfoProtectPolicy") {
            PermissionUtils.showPrivacyStatement(this)
        }
    }

    /**
     * Parses a fixed date string with a matching pattern in the CHINA locale. If parse returns
     * null, the result falls back to 0L.
     */
    private fun getUpdateTimeMillis(): Long {
        return SimpleDateFormat(
            "yyyy年MM月dd日",
            Locale.CHINA
        ).parse("2024年10月17日")?.time ?: 0L
    }

    /**
     * Lets the platform render the stored timestamp as year and date in the default locale's
     * format.
     */
    private fun formatUpdateDate(): String {
        return DateUtils.formatDateTime(
            MyApplication.getAppContext(),
            getUpdateTimeMillis(),
            DateUtils.FORMAT_SHOW_YEAR or
                DateUtils.FORMAT_SHOW_DATE
        )
    }

    /**
     * Parses the same fixed string and formats it with the MEDIUM English style. If anything
     * throws, the error is logged and the unformatted source string is returned as is.
     */
    private fun formatUpdateDateEnglish(): String {
        return try {
            val inputFormat = SimpleDateFormat("yyyy年M月d日")
            val date = inputFormat.parse("2024年10月17日")
            FileManagerLog.info(TAG, "${date}")
            // 使用英文格式化输出
            val outputFormat = DateFormat.getDateInstance(
                DateFormat.MEDIUM, // 输出格式: Oct 17, 2024
                Locale.ENGLISH
            )
            outputFormat.format(date)
        } catch (e: Exception) {
            FileManagerLog.errorWithThrowable(TAG, e)
            "2024年10月17日"
        }
    }

    /**
     * Hands the link to any app that handles ACTION_VIEW for the parsed URI.
     */
    internal fun openUrl(url: String) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    /**
     * Converts the root width to dp and asks WindowUtils for a size class: type 2 uses the middle
     * margin, type 3 the large margin, and anything else the default. The margins are applied only
     * when the scroll view's params support margins, and reassigning the params requests a new
     * layout.
     */
    private fun updateScrollMargins() {
        val widthDp = DisplayUtils.pxToDp(this, rootView.width)
        val windowType = WindowUtils.getWindowSizeType(widthDp, 0)
        val horizontalMargin = when (windowType) {
            2 -> {
                resources.getDimensionPixelSize(DimenRes.user_info_horizontal_margin_middle)
            }

            3 -> {
                resources.getDimensionPixelSize(DimenRes.user_info_horizontal_margin_large)
            }

            else -> {
                resources.getDimensionPixelSize(DimenRes.user_info_horizontal_margin)
            }
        }
        val layoutParams = scrollView.layoutParams
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            layoutParams.marginStart = horizontalMargin
            layoutParams.marginEnd = horizontalMargin
            scrollView.layoutParams = layoutParams
        }
    }

    private fun applyAppBarPadding() {
        // Defaults to the status bar height. On flexible-window SDKs running on a pad screen, a
        // fixed 16 dp offset from application resources replaces it; side and bottom padding are
        // always zero.
        var topPadding: Int = StatusBarUtils.getStatusBarHeight()
        if (FeatureCompat.isFlexibleWindowSdk() && WindowUtils.isPadScreen(this)) {
            topPadding = MyApplication.getAppContext().resources.getDimensionPixelOffset(DimenRes.dimen_16dp)
        }
        appBarLayout.setPadding(0, topPadding, 0, 0)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow arrives as android.R.id.home and simply closes the page.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Forwards the new configuration to UIConfigMonitor; layout reactions are made in
        // onUIConfigChanged.
        UIConfigMonitor.getInstance().updateScreenConfig(newConfig)
    }

    /**
     * Repeats the padding and toolbar steps from initView with the current configuration, using
     * the same failure handling for injection. The content is not rebuilt and margins are left to
     * the insets path.
     */
    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        applyAppBarPadding()
        val injector = KoinLazyAccessor.INSTANCE
        val toolbarLayoutListener = runCatching {
            injector.inject<ToolbarLayoutListener>().value
        }.onFailure {
            FileManagerLog.errorWithTag("Injector", "inject has error:${it.message}")
        }.getOrNull()
        toolbarLayoutListener?.onToolbarConfigChanged(
            toolbar,
            rootView,
            window.decorView,
            resources.configuration,
            this
        )
    }

    /**
     * Layout inflated in onCreate; it must provide every id that initView and populateContent look
     * up.
     */
    private val layoutResId: Int
        get() = LayoutRes.activity_user_agreement

    companion object {
        private const val TAG = "PersonalInfoListActivity"
    }
}
