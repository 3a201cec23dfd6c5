/*
 * Shows a two-page swipeable card area, one card naming the Wi-Fi network and the other adding a
 * URL and its QR code, behind a loading spinner until a host is known. The constructor only stores
 * the context, and initViews must run before updateView because it finds and inflates every view
 * that updateView and bindView touch. initViews ends by calling updateView(null), so the loading
 * state shows first. Each later call with a non-empty host reveals the pager and rebinds both
 * cards from the saved access point name and that host.
 */
package com.ixlalor.filemanager.filedash.server;

import android.content.Context;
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
import com.ixlalor.filemanager.share.QrCodeGenerator;
import com.ixlalor.filemanager.filedash.ServiceUtil;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;

public class CardViewManager {
    /**
     * Floor for page scale within one page width of centre; with 0.9, any position more than 0.1
     * from centre already sits at this floor.
     */
    private static final float MIN_SCALE = 0.9f;
    /**
     * Scale for pages more than one page away, equal to the floor so a page entering view starts
     * at the same size as its neighbours.
     */
    private static final float DEFAULT_SCALE = 0.9f;

    private final Context mContext;
    private ViewPager mViewPager;
    private MyPagerAdapter mAdapter;
    /**
     * Index 0 holds the client card and index 1 the web card; the adapter keeps this same array as
     * its only data.
     */
    private View[] mViews = new View[2];
    /**
     * Read once in initData; when true, bindView shows a fixed address instead of the host plus
     * port.
     */
    private boolean mTransePort = false;

    private ViewGroup mLoadingView;
    private ProgressBar mProgressBar;

    private TextView mClientWifiName;

    private ImageView mWebStepTwoIcon;
    private TextView mWebUrl;
    private TextView mWebWifiName;

    public CardViewManager(Context context){
        this.mContext = context;
    }

    public void initViews(View rootView) {
        mViewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        mLoadingView = (ViewGroup) rootView.findViewById(R.id.sendfile_loading);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.load_progress_bar);

        // Inflated without a parent because the adapter attaches them to the pager when it needs
        // them.
        View clientView = LayoutInflater.from(mContext).inflate(R.layout.la_sendfile_activity_body_client, null);
        mClientWifiName = (TextView) clientView.findViewById(R.id.server_wifi_name);
        View webView = LayoutInflater.from(mContext).inflate(R.layout.la_sendfile_activity_body_web, null);
        mWebStepTwoIcon = (ImageView) webView.findViewById(R.id.web_step_two_icon);
        mWebUrl = (TextView) webView.findViewById(R.id.web_url);
        mWebWifiName = (TextView) webView.findViewById(R.id.server_wifi_name);

        mViews[0] = clientView;
        mViews[1] = webView;

        // initData needs mViews already filled, since the adapter is built from that array.
        initData();
        updateView(null);
    }

    private void initData() {
        mTransePort = ServiceUtil.transePort();
        mAdapter = new MyPagerAdapter(mViews);
        mViewPager.setAdapter(mAdapter);
        // With only two pages, a limit of 2 keeps both attached, so swiping never destroys and
        // re-adds them.
        mViewPager.setOffscreenPageLimit(2);

        mViewPager.setPageTransformer(true, new ViewPager.PageTransformer() {

            @Override
            public void transformPage(View page, float position) {
                int pageWidth = page.getWidth();
                int pageHeight = page.getHeight();
                if (position <= 1 && position >= -1) {
                    // Example: at position 0.05 the scale is 0.95, and at 0.5 the floor gives 0.9.
                    float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                    float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                    float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                    // The shrunk page is shifted toward centre by horzMargin minus half of
                    // vertMargin; for a 1000 by 1600 page at 0.9, that is 50 - 40 = 10 pixels.
                    if (position < 0) {
                        page.setTranslationX(horzMargin - vertMargin / 2);
                    } else {
                        page.setTranslationX(-horzMargin + vertMargin / 2);
                    }

                    page.setScaleX(scaleFactor);
                    page.setScaleY(scaleFactor);
                } else {
                    page.setScaleX(DEFAULT_SCALE);
                    page.setScaleY(DEFAULT_SCALE);
                }

            }
        });

    }

    /**
     * A null or empty host shows the loading state; otherwise all card texts and the QR image are
     * rebound.
     */
    public void updateView(String host) {
        if (TextUtils.isEmpty(host)) {
            mViewPager.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mViewPager.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            bindView(host);
        }
    }

    private void bindView(String webHost) {
        String apName = SharePreferenceUtil.getApName(mContext);
        // Both cards show the same name: the saved access point name with "FD-" in front.
        String ssdName = "FD-" + apName;
        String url;
        if (mTransePort) {
            url = "filedash.example";
        } else {
            url = webHost + ":5678";
        }
        // If encoding throws, bit stays null and setImageBitmap(null) leaves the icon empty.
        Bitmap bit = null;
        try{
            // The QR code carries the http scheme, while the text view shows the address without
            // it.
            bit = QrCodeGenerator.encodeToBitmap("http://" + url);
        } catch (Exception e) {
        }
        mClientWifiName.setText(ssdName);
        mWebWifiName.setText(ssdName);
        mWebStepTwoIcon.setImageBitmap(bit);
        mWebUrl.setText(url);
    }

    /**
     * instantiateItem adds the existing view and returns that same view as the page key, so
     * isViewFromObject only needs an identity check.
     */
    private static class MyPagerAdapter extends PagerAdapter {
        private View[] mViews;

        public MyPagerAdapter(View[] views) {
            mViews = views;
        }

        @Override
        public int getCount() {
            return mViews.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mViews[position]);
            return mViews[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
