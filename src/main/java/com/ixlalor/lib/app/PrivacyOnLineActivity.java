/*
 * Shows the URL from the intent's "url" extra in a WebView built in code and added to a container
 * from the layout. A loading layout is shown while progress is 20 or below. onCreate sets the
 * action bar title and up button, reads the URL, then builds the WebView. onDestroy removes and
 * destroys the WebView, and the home item acts as back.
 */
package com.ixlalor.lib.app;

import app.drawable.IdRes;
import app.drawable.LayoutResources;
import app.drawable.StringResources;
import ui.util.NavigationBarUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class PrivacyOnLineActivity extends Activity {

    RelativeLayout loadingLayout;
    FrameLayout webContainer;
    WebView webView;
    /**
     * Null when the intent or its extra is missing.
     */
    String url;

    private void setupWebView() {
        webContainer = findViewById(IdRes.web_view_container);
        loadingLayout = findViewById(IdRes.loading_layout);
        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // Example: progress 15 shows the loading layout and 21 hides it; the visibility
                // check avoids setting VISIBLE again when it already is.
                if (newProgress > 20) {
                    loadingLayout.setVisibility(View.GONE);
                } else if (loadingLayout.getVisibility() != View.VISIBLE) {
                    loadingLayout.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        // Loading starts here, before the settings below are changed and before the view is added
        // to the container.
        loadUrl(url);
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(false);
        webSettings.setDomStorageEnabled(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(true);
        webContainer.addView(webView);
    }

    private void loadUrl(String urlString) {
        // A null or empty string is ignored, so a missing extra leaves the WebView blank.
        if (TextUtils.isEmpty(urlString)) {
            return;
        }
        webView.loadUrl(urlString);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.web_browser_activity_layout);
        if (getActionBar() != null) {
            getActionBar().setTitle(getString(StringResources.about_privacy_policy));
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("url");
        }
        // Must follow reading the extra, since setupWebView loads url right away.
        setupWebView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the WebView from the container before it is stopped and destroyed below.
        webContainer.removeAllViews();
        if (webView != null) {
            webView.clearView();
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back key; the call still falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume.
        NavigationBarUtils.setTransparentNavigationBar(this);
    }
}
