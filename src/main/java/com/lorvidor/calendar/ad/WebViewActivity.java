/*
 * Shows one web page in a WebView inside this activity; start launches it with the URL and a title
 * as intent extras. onCreate reads the extras, wires the header's left button and the WebView
 * settings and clients, and then loads the URL. The two inner clients share pageLoading and the
 * progress bar: PageWebViewClient shows the bar when navigation starts and hides it when a started
 * page finishes, and ProgressChromeClient updates it only while it is visible. Back presses walk
 * WebView history until the starting URL, and the WebView follows the activity's pause, resume and
 * destroy next to the MobclickAgent session calls.
 */
package com.lorvidor.calendar.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pomelo.weather.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Objects;

public class WebViewActivity extends Activity {
    private WebView webView;
    private ProgressBar progressBar;

    private String url;
    private String title;

    /**
     * True from onPageStarted until the next onPageFinished; only while it is true does
     * onPageFinished reset and hide the bar.
     */
    private boolean pageLoading;

    private void initArgs() {
        url = getIntent().getStringExtra("_url");
        // title must be non-null, since initViews calls equals on it.
        title = getIntent().getStringExtra("_title");
        this.pageLoading = false;

    }

    private void initViews() {
        // The title "close" makes the left button just finish the activity and leaves the page
        // title unset; any other title is shown, and the button walks WebView history first.
        if (this.title.equals("close")) {
            this.findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewActivity.this.finish();
                }
            });
        } else {
            this.findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            ((TextView)findViewById(R.id.page_title)).setText(title);
        }

        this.webView = findViewById(R.id.wv_webview_content);
        this.progressBar = findViewById(R.id.pb_webview_load_progress);
        // showProgressBar only switches a GONE bar to VISIBLE, so the bar's first visibility comes
        // from the layout.
        this.progressBar.setProgress(0);
        this.initWebSettings();
    }

    private void initWebSettings() {
        this.webView.getSettings().setDefaultTextEncodingName("UTF-8");
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setAppCacheEnabled(true);
        this.webView.getSettings().setGeolocationEnabled(true);
        this.webView.getSettings().setAllowFileAccess(true);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setSupportZoom(true);
        this.webView.getSettings().setDisplayZoomControls(false);

        // 设置 Application Caches 缓存目录
        File cacheFile = getCacheDir();
        if (cacheFile != null) {
            this.webView.getSettings().setAppCachePath(cacheFile.getAbsolutePath());
        }

        // 设置缓存模式
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads go to whatever app handles ACTION_VIEW for the URL; this activity
                // saves nothing itself.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                webView.getContext().startActivity(intent);
            }
        });

        this.webView.setWebViewClient(new PageWebViewClient());
        this.webView.setWebChromeClient(new ProgressChromeClient());
    }

    private void showProgressBar() {
        // An INVISIBLE bar is left hidden; only GONE is changed.
        if (this.progressBar != null && this.progressBar.getVisibility() == View.GONE) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("_url", url);
        intent.putExtra("_title", title);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Comparing with the starting url stops back navigation at the first page, so back then
        // leaves the activity even when history remains.
        if (this.webView != null && this.webView.canGoBack() && !Objects.equals(this.webView.getUrl(), this.url)) {
            this.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weiview);

        this.initArgs();
        this.initViews();
        // Loaded after initViews because webView is null until then.
        this.webView.loadUrl(this.url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.webView != null) {
            this.webView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if (this.webView != null) {
            this.webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        if (this.webView != null) {
            this.webView.onResume();
        }
    }

    private class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress is ignored while the bar is hidden, so the hidden bar of a finished page is
            // not refilled.
            if (WebViewActivity.this.progressBar != null && WebViewActivity.this.progressBar.getVisibility() == View.VISIBLE) {
                WebViewActivity.this.progressBar.setProgress(newProgress);
            }
        }
    }

    private class PageWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Only a page that went through onPageStarted resets and hides the bar.
            if (WebViewActivity.this.pageLoading) {
                WebViewActivity.this.progressBar.setProgress(0);
                WebViewActivity.this.progressBar.setVisibility(View.GONE);
                WebViewActivity.this.pageLoading = false;
            }


            // Runs on every finished page. It hides the first element carrying that class list, if
            // the page has one, and the first child of body.
            view.loadUrl("javascript:(function() { " +
                    "var guess = document.getElementsByClassName('guess-like section-title in-title')[0];" +
                    "if (guess) guess.style.display='none';" +
                    "document.getElementsByTagName(\"body\")[0].children[0].style.display = 'none'; " +
                    "})()");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // pageLoading is cleared here and set again by onPageStarted for the new load;
            // returning true after loadUrl keeps link navigation inside this WebView.
            WebViewActivity.this.pageLoading = false;
            WebViewActivity.this.showProgressBar();

            view.loadUrl(url);

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            WebViewActivity.this.pageLoading = true;
            WebViewActivity.this.showProgressBar();
        }
    }
}
