/*
 * Shows a web page inside an activity. onCreate inflates the layout, and initUI wires up the
 * WebView and its progress bar. The URL and optional title from the launching intent's extras are
 * then applied. Each load runs with JavaScript on and caching off. The progress bar appears when a
 * page starts, fills with load progress and is hidden when the page finishes.
 */
package com.veldevia.vikslib.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.veldevia.vikslib.R;

public class WebviewActivity extends AppCompatActivity {
    WebView mWebView;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_webview);
        // initUI must run before the extras are read, since loadUrl below uses the mWebView that
        // initUI looks up.
        initUI();
        Bundle b = this.getIntent().getExtras();
        if(b!=null) {
            String title = b.getString("title");
            // A missing or empty title leaves the activity's default title in place.
            if(title != null && !title.isEmpty())
                setTitle(title);
            String url = b.getString("url");
            mWebView.loadUrl(url);
        }
    }

    void initUI()
    {
        mProgressBar = this.findViewById(R.id.libWebViewProgressBar);
        mWebView = this.findViewById(R.id.libWebView);
        WebSettings webSettings = mWebView.getSettings();
        // Both settings turn caching off, so each load goes to the network.
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // WebChromeClient reports progress as 0 to 100, and the value is copied straight
                // into the bar.
                mProgressBar.setProgress(progress);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mProgressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
            }
        });

    }
}
