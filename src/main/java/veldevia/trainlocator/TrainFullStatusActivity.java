/*
 * Shows a train's full running status in a WebView and picks one of two loading paths by whether
 * the remote config gives a "fullStatusSelector". With a selector, an AsyncTask fetches the page
 * off the main thread through TrainStatusParser, keeps only the first matching element, and loads
 * that fragment styled by a stylesheet from the app assets. Without one, the WebView loads the URL
 * itself. initUI must run before either path, since both use mWebView and mProgressBar. The
 * refresh menu item makes the same choice again from the launching intent's "url" extra.
 */
package veldevia.trainlocator;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import veldevia.trainlocator.dataprovider.AppData;

public class TrainFullStatusActivity extends BaseActivity {

    WebView mWebView;
    private ProgressBar mProgressBar;

    static {
        // Runs once when the class loads, so AppCompat can use vector drawables from resources on
        // older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.train_running_status);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_full_status);
        initUI();
        // With no extras nothing is loaded, and the WebView stays blank.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String url = extras.getString("url");

            // An empty selector string means no extraction is configured, so the full remote page
            // is shown as is.
            if (!AppData.getLiveTrainStatusConfigDetail("fullStatusSelector").isEmpty()) {
                new HttpAsyncTask().execute(url);
            } else {
                mWebView.loadUrl(url);
            }
        }
    }

    void initUI() {
        mProgressBar = findViewById(R.id.webViewProgressBar);
        mWebView = findViewById(R.id.trainStatusWebView);

        // Caching is off so that each load and refresh shows current status rather than a stored
        // copy.
        mWebView.getSettings().setAppCacheEnabled(false);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(false);
        // The file-URL access settings exist only from API 16, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // The progress value runs from 0 to 100 and goes straight into the bar.
                mProgressBar.setProgress(progress);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bar is visible only between page start and page finish.
                mProgressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
            }
        });
        final AdView adView = findViewById(R.id.live_page_ad_view);
        // The ad view is made visible only after an ad has loaded, and a failed load leaves it as
        // the layout set it.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
        });
        requestAdvertisement(adView);
    }

    void requestAdvertisement(AdView adView) {
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        adView.loadAd(adRequest);
    }

    void loadStatus(String url) {
        mWebView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.full_status_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            if (!AppData.getLiveTrainStatusConfigDetail("fullStatusSelector").isEmpty()) {
                // Refresh relies on the launching intent still carrying the "url" extra.
                new HttpAsyncTask().execute(getIntent().getExtras().getString("url"));
            } else {
                // Reloads whatever the WebView last loaded, whether the remote page or the
                // extracted fragment.
                mWebView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on the background thread from doInBackground, because fetchUrl does blocking network
     * I/O with the method and cookies taken from the config.
     */
    String getStatusFromUrl(String url) {
        Document doc = TrainStatusParser.fetchUrl(url, AppData.getLiveTrainStatusConfigDetail("fullStatusMethod"),
                AppData.getLiveTrainStatusConfigDetail("fullStatusCookies"));
        return extractStatusFromDocument(doc);
    }

    /**
     * Returns the outer HTML of the first element matching the selector, or the fallback message
     * when nothing matches. If fetchUrl returned null, doc.select throws a NullPointerException,
     * which is caught, so the fallback comes back.
     */
    private String extractStatusFromDocument(Document doc) {
        String result = "ERROR. Please try again.";
        try {
            Element statusSelector = doc.select(AppData.getLiveTrainStatusConfigDetail("fullStatusSelector")).first();
            if (statusSelector != null)
                result = statusSelector.toString();
        } catch (Exception e) {
            // Do nothing
        }
        return result;
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the UI thread, so only
     * onPostExecute touches mWebView.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... given) {
            String url = given[0];
            return getStatusFromUrl(url);
        }

        @Override
        protected void onPostExecute(String result) {
            // The relative href resolves against the base URL set in the next line.
            result = "<link rel='stylesheet' type='text/css' href='bootstrap.min.css' />" + result;
            // A base URL inside the asset folder lets bootstrap.min.css load from the app's
            // assets, and no history URL is recorded.
            mWebView.loadDataWithBaseURL("file:///android_asset/.", result, "text/html", "UTF-8", null);
        }
    }
}
