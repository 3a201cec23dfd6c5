/*
 * Builds the two-page send-file panel: a client page showing the hotspot name, and a web page
 * showing a QR code and URL, swiped in a ViewPager with a page indicator. bindViews must run
 * first; it finds the views, scales minimum heights by density and font scale, fills the shared
 * pages array, wires the pager and shows the loading state. Each later updateState call either
 * shows the spinner for an empty address or reveals the pages and fills them from the server
 * address.
 */
package com.ixlalor.filemanager.filedash.server;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.share.HotspotAddressUtils;
import com.ixlalor.filemanager.share.QrCodeGenerator;
import com.ixlalor.filemanager.share.ShareNetworkUtils;
import com.ixlalor.filemanager.view.PageIndicator;
import com.ixlalor.filemanager.util.ThemeColorRes;

import java.util.List;

public class SendFileBodyView {
    private final Context context;
    private ViewPager pager;
    /**
     * Shared with PageAdapter, which reads it directly; bindViews fills both slots before
     * setupPager sets the adapter.
     */
    private View[] pages = new View[2];
    private PageAdapter adapter;
    private PageIndicator indicator;
    private ViewGroup loadingView;
    private ProgressBar progressBar;
    private ImageView qrImage;
    private TextView urlText;
    private TextView clientWifiName;
    private TextView webWifiName;
    /**
     * Caller-owned list; each non-empty updateState call appends one PathOperation for the hotspot
     * IP and service port.
     */
    private final List<PathOperation> entries;
    /**
     * Set by showServerAddress from ShareNetworkUtils.transferPort and picks which URL the QR code
     * encodes.
     */
    private boolean isLocal = false;

    public SendFileBodyView(Context context, List<PathOperation> entries) {
        this.context = context;
        this.entries = entries;
    }

    /**
     * Grows a pixel size by the square root of how far density times font scale exceeds 420; at or
     * below 420 the size is returned unchanged. For example, 480 dpi at font scale 1.0 gives
     * 480/420 ≈ 1.143 and a root of about 1.069, so 100 px becomes 106 once the compound
     * assignment truncates.
     */
    private int scaleForFontDensity(Context context, int dimenPixles) {
        Resources resources = context.getResources();
        int densityDpi = resources.getConfiguration().densityDpi;
        float fontScale = resources.getConfiguration().fontScale;
        float realDensity = densityDpi * fontScale;
        float defaultDensity = 420;
        float distance = realDensity / defaultDensity;
        if (Float.compare(distance, 1f) > 0) {
            dimenPixles *= (Math.sqrt(distance));
        }
        return dimenPixles;
    }

    private void setupPager() {
        adapter = new PageAdapter(pages);
        pager.setAdapter(adapter);
        // With only two pages, a limit of 2 keeps both attached while the other one is shown.
        pager.setOffscreenPageLimit(2);
        ViewPager.PageTransformer transformer = new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                float w = page.getWidth();
                float h = page.getHeight();

                // Pages within one slot of center shrink toward 0.9 and slide inward; scale =
                // max(0.9, 1 - |position|), so it already reaches 0.9 at |position| = 0.1. At
                // position 0.05 on a 1000×800 page, scale is 0.95, horzMargin 25 and vertMargin
                // 20, giving translationX of -25 + 10 = -15.
                if (position <= 1.0f && position >= -1.0f) {
                    float scale = Math.max(0.9f, 1.0f - Math.abs(position));
                    float vertMargin = h * (1.0f - scale) / 2.0f;
                    float horzMargin = w * (1.0f - scale) / 2.0f;

                    page.setTranslationX(position < 0.0f ? horzMargin - vertMargin / 2.0f : -horzMargin + vertMargin / 2.0f);
                    page.setScaleX(scale);
                    page.setScaleY(scale);
                } else {
                    page.setScaleX(0.9f);
                    page.setScaleY(0.9f);
                }
            }
        };
        pager.setPageTransformer(true, transformer);
        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                indicator.setPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        pager.addOnPageChangeListener(listener);
        // The indicator's page count comes from the adapter, which is 2 with the fixed pages
        // array.
        indicator.setNumPages(pager.getAdapter().getCount());
    }

    /**
     * Fills both pages for a known server address: registers the hotspot IP and service port in
     * entries, builds the hotspot name from the stored AP name with an "FD-" prefix, and encodes
     * either a fixed URL or the given address on port 5678 as the QR code.
     */
    private void showServerAddress(String address) {
        String wifiIP = HotspotAddressUtils.getHotspotIp(context);
        int port = OPFileService.dnsPort;
        isLocal = ShareNetworkUtils.transferPort(wifiIP,port);
        entries.add(new PathOperation(wifiIP,port));
        Bitmap bitmap =null;
        StringBuilder sb = new StringBuilder();
        sb.append("FD-");
        sb.append(SharePreferenceUtil.getApName(context));
        String wifiName = sb.toString();
        String url;
        // QR Code
        if (isLocal) {
            url = "http://one.plus/";
            // Encoding errors are swallowed; bitmap then stays null, so setImageBitmap clears the
            // image while the URL text is still set.
            try {
                bitmap = QrCodeGenerator.encodeToBitmap(url);
            } catch (Exception ignored) {
            }
        } else {
            // Port 5678 is the same port FileDashServer gives its SocketAcceptThread.
            url = "http://" + address + ":5678/";
            try {
                bitmap = QrCodeGenerator.encodeToBitmap(url);
            } catch (Exception ignored) {
            }
        }
        clientWifiName.setText(wifiName);
        webWifiName.setText(wifiName);
        qrImage.setImageBitmap(bitmap);
        urlText.setText(url);
    }

    public void bindViews(View view){
        pager = (ViewPager)view.findViewById(R.id.view_pager);
        indicator = (PageIndicator)view.findViewById(R.id.indicator);
        loadingView = (ViewGroup) view.findViewById(R.id.sendfile_loading);
        progressBar = (ProgressBar) view.findViewById(R.id.load_progress_bar);
        // Minimum heights come from dimension resources, grown by scaleForFontDensity on dense or
        // large-font screens.
        view.setMinimumHeight(scaleForFontDensity(context, context.getResources()
                .getDimensionPixelSize(R.dimen.sendfile_body_min_height)));
        pager.setMinimumHeight(scaleForFontDensity(context, context.getResources()
                .getDimensionPixelSize(R.dimen.sendfile_body_pager_min_height)));

        // Pages are inflated without a parent so the adapter can add them to the pager itself.
        View clientPage = LayoutInflater.from(context)
                .inflate(R.layout.la_sendfile_activity_body_client, null);
        clientWifiName = (TextView) clientPage.findViewById(R.id.server_wifi_name);
        View webPage = LayoutInflater.from(context)
                .inflate(R.layout.la_sendfile_activity_body_web, null);
        // The QR background color is resolved from a theme attribute so it follows the current
        // theme.
        int colorId = ThemeColorRes.resolveThemeAttrRes(context,R.attr.color_QrCode_background);
        int color = context.getResources().getColor(colorId, null);
        qrImage = (ImageView) webPage.findViewById(R.id.web_step_two_icon);
        qrImage.setBackgroundColor(color);
        urlText = (TextView) webPage.findViewById(R.id.web_url);
        webWifiName = (TextView) webPage.findViewById(R.id.server_wifi_name);
        pages[0] = clientPage;
        pages[1] = webPage;

        setupPager();
        // Starts in the loading state; the pages stay hidden until updateState gets a non-empty
        // address.
        updateState(null);
    }

    /**
     * A null or empty address shows the spinner and hides the pager and indicator; any other value
     * reveals them and calls showServerAddress, which appends to entries on each such call.
     */
    public void updateState(String address){
        if (TextUtils.isEmpty(address)) {
            pager.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            pager.setVisibility(View.VISIBLE);
            indicator.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            showServerAddress(address);
        }
    }

    /**
     * Serves the fixed views from the shared array: instantiateItem adds the view at a position to
     * the container and returns it as its key, and isViewFromObject matches by identity.
     */
    private static class PageAdapter extends PagerAdapter {
        private View[] pages;

        public PageAdapter(View[] pages) {
            this.pages = pages;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages[position]);
            return pages[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return pages.length;
        }
    }
}
