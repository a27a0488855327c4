/*
 * Shows a web page whose address and title come from the intent extras. With no selector the
 * WebView loads the URL itself. With a selector, an AsyncTask fetches the page off the main thread
 * through TrainStatusParser.fetchUrl, keeps only the first element that the selector matches, and
 * hands that fragment to the WebView as local HTML styled from the app's assets. A progress bar
 * follows page loads between their start and finish callbacks.
 */
package veldevia.trainlocator;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Shows the page of the "url" extra under the "title" extra. With a "selector" extra only the
 * part of the page that it picks is shown, fetched with the "method" extra; else the whole page.
 */
public class FullWebViewActivity extends BaseActivity {

    /**
     * Set by initUI, which must run after setContentView so that findViewById finds the view.
     */
    WebView mWebView;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity applies the language inside super.onCreate, so the layout and the strings
        // below come out in the chosen language.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        initUI();
        Bundle extras = getIntent().getExtras();
        // Without extras nothing is loaded and the WebView stays blank.
        if (extras != null) {
            String title = extras.getString("title");
            // A missing or empty title leaves the activity's default title.
            if (title != null && !title.isEmpty()) {
                setTitle(title);
            }
            String url = extras.getString("url");
            // The default of "" means that a missing selector counts the same as an empty one, so
            // the whole page is loaded.
            String selector = extras.getString("selector", "");
            if (!selector.isEmpty()) {
                // The URL goes to the task as its single argument, read back as given[0]. The
                // method falls back to GET when the extra is absent.
                new HttpAsyncTask(selector, extras.getString("method", "GET")).execute(url);
            } else {
                mWebView.loadUrl(url);
            }
        }
    }

    void initUI() {
        mProgressBar = findViewById(R.id.libWebViewProgressBar);
        mWebView = findViewById(R.id.libWebView);
        // With LOAD_NO_CACHE each visit fetches the page again, so the status shown is current.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // The progress runs from 0 to 100 and drives the bar directly.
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

    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        private final String mSelector;
        private final String mMethod;

        HttpAsyncTask(String selector, String method) {
            mSelector = selector;
            mMethod = method;
        }

        @Override
        protected String doInBackground(String... given) {
            // The third argument is passed as an empty string. A null document, or no element
            // matching the selector, yields the localized error text instead of page content.
            Document doc = TrainStatusParser.fetchUrl(given[0], mMethod, "");
            Element part = doc == null ? null : doc.select(mSelector).first();
            // toString gives the matched element's own HTML, tags included.
            return part == null ? getString(R.string.error_try_again) : part.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            result = "<link rel='stylesheet' type='text/css' href='bootstrap.min.css' />" + result;
            mWebView.loadDataWithBaseURL("file:///android_asset/.", result, "text/html", "UTF-8", null);
        }
    }
}
