/*
 * Shows a web page in an embedded WebView under a custom top bar with back, refresh and close
 * controls. The URL arrives as the "extra_url" intent extra, both at creation and through
 * onNewIntent. Game URLs also get locale and version query parameters, send a broadcast and
 * preload an interstitial ad that showGameAd can later display. WebViewClient and WebChromeClient
 * callbacks keep the title, progress bar and close button in step with the WebView. The back arrow
 * and the hardware back key both step back through WebView history before they finish the
 * activity.
 */
package com.dratazo.rallavel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.dratazo.api.LocaleInfo;
import com.rallavel.control.JsBridge;
import com.dratazo.rallavel.notify.NotifyService;
import com.rallavel.view.HomeHeadView;
import com.dratazo.common.util.AppVersionInfo;
import com.rallavel.offers.InterstitialHelper;

/**
 * 浏览器
 *
 */
public class BrowserActivity extends LocaleActivity {
    //顶部导航
    protected FrameLayout contentFrame;
    protected ImageView leftImage;
    protected TextView titleView;
    protected TextView rightText;
    protected TextView closeText;

    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Null until a game URL has been handled, and showGameAd does nothing while it is null.
     */
    InterstitialHelper gameAd;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // initViews must run first, because handleIntent loads into the webView that initViews
        // creates.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;

        String url = intent.getStringExtra("extra_url");
        // Matches the fixed mini-game address, the address held by NotifyService, or any URL that
        // contains "/page/game".
        if (url.equals("http://games-portal.example/page/mini_game") || url.equals(NotifyService.miniGameUrl) || url.contains("/page/game")) {
            sendBroadcast(new Intent(HomeHeadView.ACTION_SHOW_AD));
            // Parameters are appended after a literal "?", so a url ending "/page/game" becomes
            // ".../page/game?lc=<locale code>&vc=<version code>".
            url = String.format("%s?lc=%s&vc=%s", url,
                    LocaleInfo.getLocaleCode(this),AppVersionInfo.getVersionCode(this));

            // A new helper is created for each game URL handled, replacing any previous one.
            gameAd =new InterstitialHelper(this);
            gameAd.loadInterstitial(R.string.admob_ad_game_ad);
            gameAd.setReloadOnClose(true);
        }
        webView.loadUrl(url);
    }

    public void showGameAd(){
        if(gameAd!=null){
            gameAd.show();
        }
    }

    private void initViews() {
        setContentView(R.layout.activity_browser_base);

        leftImage = (ImageView) findViewById(R.id.left_image);
        // The back arrow finishes the activity only when the WebView has no history left to go
        // back to.
        leftImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!goBackInWebView()) {
                    finish();
                }
            }
        });
        rightText = (TextView) findViewById(R.id.right_text);
        titleView = (TextView) findViewById(R.id.title);
        contentFrame = (FrameLayout) findViewById(R.id.content_frame);

        rightText.setText(R.string.refresh);
        rightText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                webView.reload();
            }
        });

        closeText = (TextView) findViewById(R.id.close_text);
        // Hidden at start. updateCloseButton shows it once the WebView has back history, which
        // gives a way to leave without stepping back page by page.
        closeText.setVisibility(View.GONE);
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initWebView();
    }

    private void initWebView() {
        // Inflates the WebView layout into contentFrame, so contentFrame must already be found
        // before this runs.
        View.inflate(this, R.layout.activity_browser, contentFrame);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setMax(100);
        progressBar.setProgress(0);

        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        webView.setDownloadListener(downloadListener);
        // Exposes a JsBridge object to page JavaScript under the name "rallavel". JavaScript is
        // enabled below, and page script needs it to reach this object.
        webView.addJavascriptInterface(new JsBridge(this), "rallavel");

        final WebSettings settings = webView.getSettings();
        //设置显示按钮
        settings.setBuiltInZoomControls(true);
        //页面自适应手机屏幕
        if(Build.VERSION.SDK_INT >= 7){
            settings.setLoadWithOverviewMode(true);
            settings.setDomStorageEnabled(true);
        }
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLightTouchEnabled(true);
        settings.setSupportZoom(true);
        settings.setSaveFormData(true);
        settings.setSavePassword(true);
        // 开启 DOM storage API 功能
        settings.setDomStorageEnabled(true);
        //设置应用缓存
        settings.setAppCacheMaxSize( 1024*1024*8);
        settings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(false);

        // Requests focus on every touch so that the WebView takes input focus. Returning false
        // leaves the event for the WebView to handle normally.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.requestFocus();
                return false;
            }
        });
    }

    private void updateCloseButton() {
        // Called after each page finishes, so the close button's visibility tracks whether there
        // is a page to go back to.
        if (webView.canGoBack()) {
            closeText.setVisibility(View.VISIBLE);
        } else {
            closeText.setVisibility(View.GONE);
        }
    }

    private void updateTitle(String title) {
        String trimTitle = parseTitle(title);
        // An empty parsed title leaves the previous title in place instead of blanking it.
        if (!TextUtils.isEmpty(trimTitle)) {
            titleView.setText(trimTitle);
        }
    }

    /**
     * Keeps the part before the first " - ", so "Daily Quiz - Games" becomes "Daily Quiz". A title
     * without the separator is returned whole, and null or empty input is returned unchanged. A
     * value made only of separators splits to an empty array, and the original is kept.
     */
    private String parseTitle(String value) {
        String trimTitle = value;
        if (!TextUtils.isEmpty(value)) {
            String[] titleList = value.split(" - ");
            if (titleList.length > 0) {
                trimTitle = titleList[0];
            }
        }
        return trimTitle;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The event is consumed when the WebView could step back. Otherwise default handling
        // applies, which finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 当按返回键
            if (goBackInWebView()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean goBackInWebView() {
        // The null check covers calls made before initWebView has created the WebView.
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return false;
    }

    private final DownloadListener downloadListener = new DownloadListener() {
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
        }
    };


    private WebViewClient webViewClient = new WebViewClient(){

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            return super.shouldOverrideUrlLoading(webView, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Title and close button are refreshed once loading ends, when the history and the
            // final title are known.
            BrowserActivity.this.updateTitle(view.getTitle());
            BrowserActivity.this.updateCloseButton();
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient(){
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // newProgress runs from 0 to 100, matching the maximum set in initWebView.
            progressBar.setProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String value) {
            super.onReceivedTitle(view, value);
            // Titles can arrive before the page finishes, so the bar updates here as well as in
            // onPageFinished.
            BrowserActivity.this.updateTitle(value);
        }
    };
}
