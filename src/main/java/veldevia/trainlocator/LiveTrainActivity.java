/*
 * Screen for looking up a train's running status. The user picks a train and a start date, or taps
 * a row in the saved or recent tab; the full status opens in an in-app page, a Custom Tab or a
 * browser, and short statuses are fetched in the background with retries. Lists, config and
 * counters live in static AppData fields shared with the fragments. onCreate loads dates and saved
 * trains, builds the UI, then AppDataLoader loads the trains list and starts the first status
 * checks. Every search URL built with a non-negative source is logged in
 * AppData.gTrainSearchRequests, and that log is posted as JSON whenever the screen pauses.
 */
package veldevia.trainlocator;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Browser;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import veldevia.trainlocator.dataprovider.AppData;
import veldevia.trainlocator.model.SavedTrain;
import veldevia.trainlocator.model.TrainSearchRequestLog;
import veldevia.trainlocator.registration.RegistrationUtils;

/**
 * Both tab fragments call back into this activity, which does all fetching, list edits and
 * navigation for their rows.
 */
public class LiveTrainActivity extends BaseActivity implements SavedTrainsFragment.OnListFragmentInteractionListener,
        RecentTrainsFragment.OnRecentTrainsListFragmentInteractionListener {

    InterstitialAd mInterstitialAd;
    /**
     * Limits the interstitial to at most one showing per activity instance; see showFullScreenAd.
     */
    boolean mIsInterstitialShown = false;
    TrainAutoCompleteAdapter trainAutoCompleteAdapter;
    AutoCompleteTextView trainNumTextView;
    Spinner trainStartDateSelector;
    ArrayAdapter<String> datesListAdapter;
    TabLayout mTabLayout;
    SavedTrainsFragment savedTrainsFragment;
    RecentTrainsFragment recentTrainsFragment;
    LinearLayout mTrainSearchLayout;
    ImageButton mToggleButton;
    /**
     * Holds the number and date index of the train whose full status was last opened, so
     * onActivityResult can find the same entry and refresh it.
     */
    private SavedTrain mSelectedTrainForFullStatus;
    /**
     * Index of the row whose popup menu is open, captured when the menu is shown and read by the
     * menu's click listener; indexOf gives -1 if the train is not in the list.
     */
    private int popupMenuInvokerIndex;
    private FirebaseAnalytics mFirebaseAnalytics;
    TextToSpeech tts;
    /**
     * The request codes also tell onActivityResult which list to refresh when the full-status
     * screen returns.
     */
    final int FULL_STATUS_SAVED_TRAIN_REQUEST_CODE = 1;
    final int FULL_STATUS_RECENT_TRAIN_REQUEST_CODE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.train_running_status);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_live_train);

        // Obtain the FirebaseAnalytics instance
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Kept for startAnnouncement; it is stopped in onPause and shut down in onDestroy.
        tts = new TextToSpeech(this, null);

        // Placeholder only; startFullTrainStatusActivity overwrites both fields before
        // onActivityResult reads them.
        mSelectedTrainForFullStatus = new SavedTrain("", 0);
        // Dates and saved trains are loaded on the main thread before initUI, because
        // setupTabLayout and initUI read the list sizes to choose the starting tab and whether to
        // collapse the search controls.
        AppData.initializeDatesList(this);
        AppData.initializeSavedTrains(this);

        initUI();

        // The larger trains list is loaded off the main thread; adapters that need it are attached
        // in AppDataLoader.onPostExecute.
        new AppDataLoader(this).execute();
    }


    /**
     * Loads the trains list in the background, then on the main thread attaches the date and
     * suggestion adapters and starts the first short-status checks.
     */
    private class AppDataLoader extends AsyncTask<Void, Void, Void> {
        Context mContext;
        public AppDataLoader(Context pContext) {
            mContext = pContext;
        }

        @Override
        protected Void doInBackground(Void... params) {
            AppData.initializeTrainsList(mContext);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The fragments were created before the data finished loading, so they are told to
            // redraw.
            savedTrainsFragment.notifyDatasetChanged();
            recentTrainsFragment.notifyDatasetChanged();

            // Initialize the dates list
            datesListAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, AppData.datesList);
            trainStartDateSelector.setAdapter(datesListAdapter);
            // Position 0 gives a start date index of 0, meaning today, in onClickGetStatusButton.
            trainStartDateSelector.setSelection(0);

            // Initialize the trains suggestions list
            trainAutoCompleteAdapter = new TrainAutoCompleteAdapter(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, AppData.gTrainsSuggestionList);
            trainNumTextView.setAdapter(trainAutoCompleteAdapter);

            // Get short status for tracked trains.
            if (Utils.isNetworkConnected(mContext)) {
                // Status URLs come from the live status config, so nothing is fetched until it is
                // present; with no network an indefinite Snackbar offers a retry.
                if (AppData.gLiveTrainStatusConfig != null) {
                    startSavedTrainsStatusCheck();
                }
            } else {
                showConnectionError();
            }
        }

    }

    /**
     * Fetches the short status of one train and stores it on the entry in the saved list when
     * mListId is 1, otherwise on the entry in the recent list.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, Map<String,Object>> {
        private SavedTrain mTrain;
        private int mListId;

        HttpAsyncTask(SavedTrain pTrain, int listId) {
            super();
            mTrain = pTrain;
            mListId = listId;
            // Counted when the task is created, on the main thread.
            AppData.gTotalSearches++;
        }

        @Override
        protected Map<String,Object> doInBackground(String... urls) {
            Map<String,Object> result = null;
            // Up to three attempts: the condition passes with 3, 2 and 1, then stops at 0. The
            // loop ends early on the first non-null result whose status_code is zero or more, so
            // the value returned may still be null or negative after three failures.
            int retryCount = 3;
            while (retryCount-- > 0) {
                result = downloadUrl(urls[0]);
                if (result != null && (int)result.get("status_code") >= 0) break;
            }
            return result;
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(Map<String,Object> result) {
            // setStatusForTrain runs even when result is null, so the entry is updated either way
            // before the list is redrawn.
            if (mListId == 1) {
                AppData.setStatusForTrain(AppData.gSavedTrains, mTrain, result);
                savedTrainsFragment.notifyDatasetChanged();
            }
            else {
                AppData.setStatusForTrain(AppData.gRecentlySearchedTrains, mTrain, result);
                recentTrainsFragment.notifyDatasetChanged();
            }
            // Only a null result or a status_code of exactly -1 counts as a failure; other
            // negative codes are retried but not counted here.
            if (result == null || (int)result.get("status_code") == -1) {
                AppData.gFailedSearches++;
            }
        }
    }

    @Override
    protected void onPause() {
        // The searches made here reach the server's log when the screen is left.
        postTrainSearchAnalytics();
        // Stops speech in progress so an announcement does not carry on after the screen is left.
        if(tts != null){
            tts.stop();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(tts != null){
            tts.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Finds the views and wires listeners; the date and suggestion adapters are attached later by
     * AppDataLoader.
     */
    void initUI(){
        mTrainSearchLayout = findViewById(R.id.trainSearchLayout);
        mToggleButton = findViewById(R.id.toggleButton);

        trainNumTextView = findViewById(R.id.trainNumberTextView);
        trainNumTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the field clears the previous entry and expands the search controls so a
                // new train can be chosen.
                trainNumTextView.setText("");
                showExtendedSearchControls(true);
            }
        });
        trainNumTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // After a suggestion is picked the cursor moves to the start and the keyboard is
                // hidden.
                trainNumTextView.setSelection(0, 0);
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                }
            }
        });
        mTabLayout = findViewById(R.id.tabLayout);
        setupTabLayout();
        trainStartDateSelector = findViewById(R.id.dateDropdownList);

        final AdView mAdView = findViewById(R.id.live_train_page_ad_view);
        // The banner stays as the layout sets it until an ad loads; a failed load leaves it
        // unchanged.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(){
                mAdView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
        });
        requestAdvertisement(mAdView);
        // With more than one train in either list the search controls start collapsed, giving the
        // lists more room.
        if (AppData.gSavedTrains.size() > 1 || AppData.gRecentlySearchedTrains.size() > 1) {
            showExtendedSearchControls(false);
        }

        trainNumTextView.requestFocus();
    }

    /**
     * Creates both fragments once and reuses them on every tab switch. The listener is added
     * before the tabs, so selecting the recent tab when no saved trains exist goes through
     * setCurrentTabFragment.
     */
    private void setupTabLayout() {
        savedTrainsFragment = new SavedTrainsFragment();
        recentTrainsFragment = new RecentTrainsFragment();
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setCurrentTabFragment(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.saved_trains), true);
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.recent_trains));
        // With saved trains present the saved fragment is placed directly; otherwise the recent
        // tab is selected and its fragment shown.
        if (AppData.gSavedTrains.size() > 0) {
            replaceFragment(savedTrainsFragment);
        }
        else {
            selectTab(1);
        }
    }

    private void selectTab(int position) {
        // Only positions 0 and 1 are passed here, matching the two tabs added in setupTabLayout.
        mTabLayout.getTabAt(position).select();
    }

    /**
     * Maps tab positions to fragments; any other position leaves the container as it is.
     */
    private void setCurrentTabFragment(int position) {
        switch (position) {
            case 0:
                replaceFragment(savedTrainsFragment);
                break;
            case 1:
                replaceFragment(recentTrainsFragment);
                break;
        }
    }

    /**
     * Replacing rather than adding keeps a single fragment in tabContainer.
     */
    public void replaceFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.tabContainer, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    /**
     * One AdRequest serves both the banner and the interstitial; mInterstitialAd must be set here
     * before showFullScreenAd reads it.
     */
    void requestAdvertisement(AdView adView) {
        // set up advertisement
        mInterstitialAd = new InterstitialAd(this);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();

        adView.loadAd(adRequest);

        mInterstitialAd.setAdUnitId(getString(R.string.ad_interstitial_id));
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Shows an indefinite Snackbar whose retry action re-runs startSavedTrainsStatusCheck once the
     * config is present.
     */
    void showConnectionError() {
        final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                R.string.connection_error, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.retry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                if (AppData.gLiveTrainStatusConfig != null) {
                    startSavedTrainsStatusCheck();
                }
            }
        });
        snackbar.show();
    }

    /**
     * Adds the train to the top of the saved list unless an entry with the same number and start
     * date index is already there.
     */
    public void addTrainToSavedList(String trainNum, String boardingStation, int startDateIndex) {
        final SavedTrain currentTrain = new SavedTrain(trainNum, startDateIndex);
        if (!findTrainInSavedList(currentTrain)) {
            AppData.addSavedTrainAtIndex(LiveTrainActivity.this, 0, currentTrain);
            savedTrainsFragment.notifyDatasetChanged();
        }
    }

    /**
     * Matches on both train number and start date index, so one train on two dates counts as two
     * entries.
     */
    public boolean findTrainInSavedList(SavedTrain currentTrain) {
        for (SavedTrain savedTrain:AppData.gSavedTrains) {
            if (savedTrain.mTrainNumber.equals(currentTrain.mTrainNumber) &&
                    savedTrain.mStartDateIndex == currentTrain.mStartDateIndex){
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the recent list newest-first with no duplicate number and date pair: a new search goes
     * to index 0, a repeat search moves its entry to index 0.
     */
    public void addTrainToRecentList(String trainNum, String boardingStation, int startDateIndex) {
        final SavedTrain currentTrain = new SavedTrain(trainNum, startDateIndex);
        int existingTrainIndex = findTrainInRecentList(currentTrain);
        if (existingTrainIndex == -1) {
            AppData.addRecentTrainAtIndex(LiveTrainActivity.this, 0, currentTrain);
        }
        else {
            AppData.moveRecentTrainIndexToFirst(LiveTrainActivity.this, existingTrainIndex);
        }
        recentTrainsFragment.notifyDatasetChanged();
    }

    /**
     * Returns the index of the first entry with the same number and date index, or -1 when none
     * matches.
     */
    public int findTrainInRecentList(SavedTrain currentTrain) {
        for (int idx = 0; idx < AppData.gRecentlySearchedTrains.size(); idx++) {
            SavedTrain recentTrain = AppData.gRecentlySearchedTrains.get(idx);
            if (recentTrain.mTrainNumber.equals(currentTrain.mTrainNumber) &&
                    recentTrain.mStartDateIndex == currentTrain.mStartDateIndex){
                return idx;
            }
        }
        return -1;
    }

    /**
     * Starts a full-status lookup for the typed train: it must resolve to a known number, is put
     * at the top of the recent list, the recent tab is selected, and the status opens.
     */
    public void onClickGetStatusButton(View view) {
        String trainNumStr = trainNumTextView.getText().toString();

        // The check strips any name after a dash, so "12345 - Example Express" is tested as
        // "12345"; the full text is what gets stored.
        if (!isTrainFromSuggestedList(trainNumStr)) {
            createToast(getString(R.string.error_select_valid_train));
            return;
        }

        trainNumStr = trainNumStr.trim();

        if (trainNumStr.isEmpty()) {
            createToast(getString(R.string.error_select_valid_train));
            return;
        }

        String boardingStation = "";
        // Dropdown positions become zero or negative day offsets: position 0 is today, position 2
        // gives -2, two days before today when the URL date is computed.
        int startDateIndex = trainStartDateSelector.getSelectedItemPosition() * -1;
        addTrainToRecentList(trainNumStr, boardingStation, startDateIndex);
        // Selects the recent tab, where the train was just added.
        selectTab(1);
        startFullTrainStatusActivity(trainNumStr, boardingStation, startDateIndex, FULL_STATUS_RECENT_TRAIN_REQUEST_CODE);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VALUE, "FullStatusNewTrain");
        mFirebaseAnalytics.logEvent("get_full_status_new_train", bundle);
    }

    /**
     * Returns the text before the first dash, trimmed, e.g. "12345 - Example Express" gives
     * "12345"; text without a dash is returned unchanged and untrimmed.
     */
    String getTrainNumberFromName(String trainNameStr) {
        int index = trainNameStr.indexOf('-');
        if (index != -1) {
            return trainNameStr.substring(0, index).trim();
        }
        return trainNameStr;
    }

    /**
     * Builds the short-status URL by filling the <<TRAINNUM>>, <<DATE>> and <<STATION>>
     * placeholders of the configured template. Callers pass source 1 for a manual refresh, 2 and 3
     * for the automatic saved and recent checks, and -1 to skip logging.
     */
    String getShortTrainStatusURL(String trainNumber, String boardingStation, int startDateIndex, int requestSource) {
        trainNumber = getTrainNumberFromName(trainNumber);
        if (requestSource >= 0) {
            addTrainSearchRequestToLog(trainNumber, requestSource);
        }
        String baseURL = AppData.getLiveTrainStatusConfigDetail("shortStatusUrl");
        String dateFormat = AppData.getLiveTrainStatusConfigDetail("shortStatusDateFormat");
        // The day offset moves today's date, e.g. -1 gives yesterday, before formatting with the
        // configured pattern.
        Calendar today = Calendar.getInstance();
        today.add(Calendar.DATE, startDateIndex);
        // Locale.US keeps digits and month names fixed whatever the device language.
        SimpleDateFormat sf = new SimpleDateFormat(dateFormat, Locale.US);
        String searchDateStr = sf.format(today.getTime());
        return baseURL.replaceAll("<<TRAINNUM>>", trainNumber)
                .replaceAll("<<DATE>>", searchDateStr)
                .replaceAll("<<STATION>>", boardingStation);
    }

    /**
     * Same as getShortTrainStatusURL but uses the full-status template and date format; source 0
     * is used for full-status lookups.
     */
    String getFullTrainStatusURL(String trainNumber, String boardingStation, int startDateIndex, int requestSource) {
        trainNumber = getTrainNumberFromName(trainNumber);
        if (requestSource >= 0) {
            addTrainSearchRequestToLog(trainNumber, requestSource);
        }
        String baseURL = AppData.getLiveTrainStatusConfigDetail("fullStatusUrl");
        String dateFormat = AppData.getLiveTrainStatusConfigDetail("fullStatusDateFormat");
        Calendar today = Calendar.getInstance();
        today.add(Calendar.DATE, startDateIndex);
        SimpleDateFormat sf = new SimpleDateFormat(dateFormat, Locale.US);
        String searchDateStr = sf.format(today.getTime());
        return baseURL.replaceAll("<<TRAINNUM>>", trainNumber)
                .replaceAll("<<DATE>>", searchDateStr)
                .replaceAll("<<STATION>>", boardingStation);
    }

    /**
     * Does nothing until the config is loaded. Otherwise it records the chosen train, then opens
     * the URL in TrainFullStatusActivity when the config method is WEBVIEW, else in a Custom Tab
     * when supported, else in any app handling ACTION_VIEW.
     */
    void startFullTrainStatusActivity(String trainNumber, String boardingStation, int startDateIndex, int responseActivityId) {
        if (AppData.gLiveTrainStatusConfig == null) {
            return;
        }
        // Set before the screen opens so onActivityResult can find which entry to refresh.
        mSelectedTrainForFullStatus.mTrainNumber = trainNumber;
        mSelectedTrainForFullStatus.mStartDateIndex = startDateIndex;
        String fullStatusURL = getFullTrainStatusURL(trainNumber, boardingStation, startDateIndex, 0);
        if (AppData.getLiveTrainStatusConfigDetail("fullStatusMethod").equals("WEBVIEW")) {
            Intent fullStatusIntent = new Intent(LiveTrainActivity.this, TrainFullStatusActivity.class);
            fullStatusIntent.putExtra("url", fullStatusURL);
            startActivityForResult(fullStatusIntent, responseActivityId);
        }
        else {
            if (Utils.isChromeCustomTabsSupported(LiveTrainActivity.this)) {
                CustomTabsIntent.Builder customTabsIntent = new CustomTabsIntent.Builder();
                customTabsIntent.setToolbarColor(ContextCompat.getColor(LiveTrainActivity.this, R.color.baseTheme));

                CustomTabsIntent intent = customTabsIntent.build();
                intent.intent.setData(Uri.parse(fullStatusURL));
                // Browsers that read the com.android.browser.headers extra send its entries as
                // HTTP request headers, here asking for an uncached page.
                Bundle bundle = new Bundle();
                bundle.putString("Cache-control", "no-cache");
                intent.intent.putExtra("com.android.browser.headers", bundle);
                startActivityForResult(intent.intent, responseActivityId);
            }
            else {
                try {
                    Intent fullStatusWebIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullStatusURL));
                    // With an application id the browser reuses one tab for repeated full-status
                    // openings instead of opening a new tab each time.
                    fullStatusWebIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName()+"FullStatus");
                    Bundle bundle = new Bundle();
                    bundle.putString("Cache-control", "no-cache");
                    fullStatusWebIntent.putExtra("com.android.browser.headers", bundle);

                    startActivityForResult(fullStatusWebIntent, responseActivityId);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "Your web browser is not supported!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Dispatches on the tapped view: refresh fetches the short status, the menu button opens the
     * popup, the speaker reads the status aloud, and any other view opens the full status.
     */
    @Override
    public void onListFragmentInteraction(View view, SavedTrain currentTrain) {
        if (view.getId() == R.id.refreshStatusButton) {
            if (AppData.gLiveTrainStatusConfig == null) {
                return;
            }
            // Marked loading before the task runs so startSavedTrainsStatusCheck and
            // onActivityResult skip this train until its result arrives.
            currentTrain.mIsLoading = true;
            HttpAsyncTask shortStatusTask = new HttpAsyncTask(currentTrain, 1);
            shortStatusTask.execute(getShortTrainStatusURL(currentTrain.mTrainNumber, currentTrain.mBoardingStation, currentTrain.mStartDateIndex, 1));

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.VALUE, "RefreshStatus");
            mFirebaseAnalytics.logEvent("get_short_status", bundle);
        }
        else if (view.getId() == R.id.listMenuButton) {
            showSavedTrainPopupMenu(view, currentTrain);
        }
        else if (view.getId() == R.id.savedTrainListTTSButton) {
            startAnnouncement(currentTrain);
        }
        else {
            startFullTrainStatusActivity(currentTrain.mTrainNumber, currentTrain.mBoardingStation, currentTrain.mStartDateIndex, FULL_STATUS_SAVED_TRAIN_REQUEST_CODE);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.VALUE, "FullStatusSavedTrain");
            mFirebaseAnalytics.logEvent("get_full_status_saved_train", bundle);
        }
    }

    /**
     * Same dispatch as onListFragmentInteraction, but results go to the recent list and
     * full-status lookups use the recent-train request code.
     */
    @Override
    public void onRecentTrainsListFragmentInteraction(View view, SavedTrain currentTrain) {
        if (view.getId() == R.id.recentTrainRefreshStatusButton) {
            if (AppData.gLiveTrainStatusConfig == null) {
                return;
            }
            currentTrain.mIsLoading = true;
            HttpAsyncTask shortStatusTask = new HttpAsyncTask(currentTrain, 2);
            shortStatusTask.execute(getShortTrainStatusURL(currentTrain.mTrainNumber, currentTrain.mBoardingStation, currentTrain.mStartDateIndex, 1));

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.VALUE, "RefreshStatus");
            mFirebaseAnalytics.logEvent("get_short_status", bundle);
        }
        else if (view.getId() == R.id.recentTrainListMenuButton) {
            showRecentTrainPopupMenu(view, currentTrain);
        }
        else if (view.getId() == R.id.recentTrainListTTSButton) {
            startAnnouncement(currentTrain);
        }
        else {
            startFullTrainStatusActivity(currentTrain.mTrainNumber, currentTrain.mBoardingStation, currentTrain.mStartDateIndex, FULL_STATUS_RECENT_TRAIN_REQUEST_CODE);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.VALUE, "FullStatusRecentTrain");
            mFirebaseAnalytics.logEvent("get_full_status_recent_train", bundle);
        }
    }

    /**
     * Speaks only when a stored announcement status exists and no fetch is in progress;
     * QUEUE_FLUSH cuts off any announcement already playing.
     */
    void startAnnouncement(SavedTrain train) {
        if (tts != null && !train.mIsLoading && train.mAnnouncementStatus != null) {
            String lastStatus = getAnnouncementString(train.mTrainNumber, train.mAnnouncementStatus);
            tts.speak(lastStatus, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Shows the saved-row menu with move to top, remove and, when a status exists, share.
     */
    public void showSavedTrainPopupMenu(View view, SavedTrain currentTrain) {
        popupMenuInvokerIndex = AppData.gSavedTrains.indexOf(currentTrain);
        final String[] popupMenuItems = getSavedTrainsPopupMenuItems(view.getContext());
        final ListPopupWindow popupWindow = new ListPopupWindow(view.getContext());
        if (currentTrain.mCurrentStatus != null) {
            popupWindow.setAdapter(new ArrayAdapter<String>(view.getContext(), R.layout.dropdown_list_item, popupMenuItems));
        }
        else {
            // Subtracting 1 since last item in list is share which should be hidden
            // if there is no status to share.
            popupWindow.setAdapter(new ArrayAdapter<String>(view.getContext(), R.layout.dropdown_list_item, Arrays.copyOfRange(popupMenuItems, 0, popupMenuItems.length-1)));
        }
        popupWindow.setAnchorView(view);
        // Width is in pixels.
        popupWindow.setWidth(400);
        popupWindow.setModal(true);
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are matched by label text rather than position, so the menu still works
                // when the share item is dropped.
                if (getString(R.string.move_to_top).equals(popupMenuItems[position])) {
                    AppData.moveSavedTrainIndexToFirst(view.getContext(), popupMenuInvokerIndex);
                    savedTrainsFragment.notifyDatasetChanged();
                    savedTrainsFragment.scrollToTop();
                }
                else if (getString(R.string.remove).equals(popupMenuItems[position])) {
                    AppData.removeSavedTrainAtIndex(view.getContext(), popupMenuInvokerIndex);
                    savedTrainsFragment.notifyDatasetChanged();
                }
                else if (getString(R.string.share_status).equals(popupMenuItems[position])) {
                    // The train is looked up again by the captured index when the item is clicked.
                    SavedTrain currentTrain = AppData.gSavedTrains.get(popupMenuInvokerIndex);
                    onClickShareStatus("Train: " + currentTrain.mTrainNumber + "\n" + currentTrain.mCurrentStatus.toString());
                }
                popupWindow.dismiss();

                // The value is built from the localized label, so it differs between app
                // languages; the event name stays fixed.
                String eventName = "menu_item_" + popupMenuItems[position];
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.VALUE, eventName);
                mFirebaseAnalytics.logEvent("menu_item", bundle);
            }
        });
        popupWindow.show();
    }

    /**
     * Shows the recent-row menu with save and, when a status exists, share.
     */
    public void showRecentTrainPopupMenu(View view, SavedTrain currentTrain) {
        popupMenuInvokerIndex = AppData.gRecentlySearchedTrains.indexOf(currentTrain);
        final String[] popupMenuItems = getRecentTrainsPopupMenuItems(view.getContext());
        final ListPopupWindow popupWindow = new ListPopupWindow(view.getContext());
        if (currentTrain.mCurrentStatus != null) {
            popupWindow.setAdapter(new ArrayAdapter<String>(view.getContext(), R.layout.dropdown_list_item, popupMenuItems));
        }
        else {
            // Subtracting 1 since last item in list is share which should be hidden
            // if there is no status to share.
            popupWindow.setAdapter(new ArrayAdapter<String>(view.getContext(), R.layout.dropdown_list_item, Arrays.copyOfRange(popupMenuItems, 0, popupMenuItems.length-1)));
        }
        popupWindow.setAnchorView(view);
        popupWindow.setWidth(400);
        popupWindow.setModal(true);
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getString(R.string.save_train).equals(popupMenuItems[position])) {
                    // Adds the recent entry to the top of the saved list only if no saved entry
                    // has the same number and date index; either way a toast reports the outcome.
                    if (!findTrainInSavedList(currentTrain)) {
                        AppData.addSavedTrainAtIndex(view.getContext(), 0, currentTrain);
                        savedTrainsFragment.notifyDatasetChanged();
                        Toast.makeText(LiveTrainActivity.this, "Added to Saved list", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(LiveTrainActivity.this, "Train already exists in Saved list", Toast.LENGTH_SHORT).show();
                    }
                }
                else if (getString(R.string.share_status).equals(popupMenuItems[position])) {
                    onClickShareStatus("Train: " + currentTrain.mTrainNumber + "\n" + currentTrain.mCurrentStatus.toString());
                }
                popupWindow.dismiss();

                String eventName = "menu_item_" + popupMenuItems[position];
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.VALUE, eventName);
                mFirebaseAnalytics.logEvent("menu_item", bundle);
            }
        });
        popupWindow.show();
    }

    /**
     * The share item must stay last, because the popups drop the last item when the train has no
     * status.
     */
    String[] getSavedTrainsPopupMenuItems(Context context) {
        return new String[] {context.getString(R.string.move_to_top),
                context.getString(R.string.remove),
                context.getString(R.string.share_status)};
    }

    /**
     * As with the saved-train menu, share is kept last so it can be dropped when there is no
     * status.
     */
    String[] getRecentTrainsPopupMenuItems(Context context){
        return new String[] {context.getString(R.string.save_train),
                context.getString(R.string.share_status)};
    }

    /**
     * Sends the status as plain text through the system chooser, with an app link appended.
     */
    public void onClickShareStatus(String statusText) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, statusText + "\n\nGet app: https://share.example/app");
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share status via:"));
    }

    // Fetches and parses the short running status from the given URL.
    private Map<String,Object> downloadUrl(String myurl) {
        return TrainStatusParser.getShortRunningStatusFromUrl(myurl,
                AppData.getLiveTrainStatusConfigDetail("shortStatusMethod"),
                AppData.getLiveTrainStatusConfigDetail("shortStatusCookies"));
    }

    public void onClickToggleButton(View view) {
        // isShown is false when the layout is gone, so a tap expands collapsed controls and
        // collapses visible ones.
        showExtendedSearchControls(!mTrainSearchLayout.isShown());
    }

    /**
     * Shows or hides the search controls and switches the toggle icon to match.
     */
    void showExtendedSearchControls(boolean show) {
        if (show) {
            mTrainSearchLayout.setVisibility(View.VISIBLE);
            mToggleButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vic_collapse));
        }
        else {
            mTrainSearchLayout.setVisibility(View.GONE);
            mToggleButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vic_expand));
        }
    }

    /**
     * Refreshes the top of both lists: up to three saved trains, then up to two recent ones, or
     * three when there are no saved trains. For example 5 saved and 4 recent start 3 + 2 = 5
     * tasks; 0 saved and 1 recent start 1. Trains already loading are skipped.
     */
    void startSavedTrainsStatusCheck() {
        int savedTrainsCount = Math.min(3, AppData.gSavedTrains.size());

        for (int idx = 0; idx < savedTrainsCount; idx++) {
            SavedTrain train = AppData.gSavedTrains.get(idx);
            if (!train.mIsLoading) {
                train.mIsLoading = true;
                HttpAsyncTask shortStatusTask = new HttpAsyncTask(train, 1);
                shortStatusTask.execute(getShortTrainStatusURL(train.mTrainNumber, train.mBoardingStation, train.mStartDateIndex, 2));
            }
        }

        int recentTrainsCount = Math.min(savedTrainsCount == 0 ? 3 : 2, AppData.gRecentlySearchedTrains.size());
        for (int idx = 0; idx < recentTrainsCount; idx++) {
            SavedTrain train = AppData.gRecentlySearchedTrains.get(idx);
            if (!train.mIsLoading) {
                train.mIsLoading = true;
                HttpAsyncTask shortStatusTask = new HttpAsyncTask(train, 2);
                shortStatusTask.execute(getShortTrainStatusURL(train.mTrainNumber, train.mBoardingStation, train.mStartDateIndex, 3));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the full-status screen may show the interstitial, then refreshes the
        // matching entry with source -1 so the lookup is not logged twice; resultCode is not read.
        if (requestCode == FULL_STATUS_SAVED_TRAIN_REQUEST_CODE) {
            showFullScreenAd();
            for (SavedTrain train: AppData.gSavedTrains) {
                if (!train.mIsLoading && train.mTrainNumber.equals(mSelectedTrainForFullStatus.mTrainNumber) &&
                        train.mStartDateIndex == mSelectedTrainForFullStatus.mStartDateIndex) {
                    train.mIsLoading = true;
                    HttpAsyncTask shortStatusTask = new HttpAsyncTask(train, 1);
                    shortStatusTask.execute(getShortTrainStatusURL(train.mTrainNumber, train.mBoardingStation, train.mStartDateIndex, -1));
                    // Redrawn inside the loop so the entry shows as loading right away.
                    savedTrainsFragment.notifyDatasetChanged();
                }
            }
        }
        else if (requestCode == FULL_STATUS_RECENT_TRAIN_REQUEST_CODE) {
            showFullScreenAd();
            for (SavedTrain train: AppData.gRecentlySearchedTrains) {
                if (!train.mIsLoading && train.mTrainNumber.equals(mSelectedTrainForFullStatus.mTrainNumber) &&
                        train.mStartDateIndex == mSelectedTrainForFullStatus.mStartDateIndex) {
                    train.mIsLoading = true;
                    HttpAsyncTask shortStatusTask = new HttpAsyncTask(train, 2);
                    shortStatusTask.execute(getShortTrainStatusURL(train.mTrainNumber, train.mBoardingStation, train.mStartDateIndex, -1));
                    recentTrainsFragment.notifyDatasetChanged();
                }
            }
        }
    }

    /**
     * Shows the interstitial only if it has finished loading and has not already been shown by
     * this activity.
     */
    void showFullScreenAd() {
        if (!mIsInterstitialShown && mInterstitialAd.isLoaded()) {
            mIsInterstitialShown = true;
            mInterstitialAd.show();
        }
    }

    /**
     * True only when the number part, found as in getTrainNumberFromName, is in the known train
     * numbers list.
     */
    boolean isTrainFromSuggestedList(String trainStr) {
        trainStr = getTrainNumberFromName(trainStr);
        return AppData.gTrainNumbersList.contains(trainStr);
    }

    void postTrainSearchAnalytics() {
        if (AppData.gTrainSearchRequests.size() > 0) {
            // The TypeToken sets the element type used to serialize the map's values as a JSON
            // array of log entries.
            Type dataListType = new TypeToken<ArrayList<TrainSearchRequestLog>>(){}.getType();
            String jsonString = new Gson().toJson(AppData.gTrainSearchRequests.values(), dataListType);
            // The log is cleared before the post, so each entry is sent at most once, whatever the
            // result of the request.
            AppData.gTrainSearchRequests.clear();
            postTrainRequestLog(jsonString);
        }
    }

    /**
     * Wraps the JSON array under "trainSearches" and posts it with Volley; both response listeners
     * ignore the outcome.
     */
    void postTrainRequestLog(String requestData) {
        RequestQueue queue = Volley.newRequestQueue(this);

        JSONObject requestJson;
        try {
            requestJson = new JSONObject();
            // Throws JSONException if requestData is not a JSON array, in which case nothing is
            // queued.
            requestJson.put("trainSearches", new JSONArray(requestData));

            JsonObjectRequest request = new JsonObjectRequest(
                    Constants.TRAIN_SEARCH_REQUEST_LOG_URL, requestJson,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }
            );
            queue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entries are keyed by train number, so a later search for the same train replaces the earlier
     * entry and only its latest source is sent.
     */
    void addTrainSearchRequestToLog(String trainNumber, int requestSource) {
        TrainSearchRequestLog log = new TrainSearchRequestLog(trainNumber, AppData.gLaunchTimestamp, RegistrationUtils.getDeviceUUID(this), requestSource);
        AppData.gTrainSearchRequests.put(trainNumber, log);
    }

    /**
     * Builds the spoken sentence from a display name like "12345 - Example Express (AAA-BBB)".
     * Names without a dash, or without "(" after it, give "".
     */
    String getAnnouncementString(String trainName, String status) {
        int index = trainName.indexOf('-');
        if (index != -1) {
            // Despite its name this holds the text from the dash on, e.g. "- Example Express
            // (AAA-BBB)", which is cut at "(" and trimmed to "- Example Express".
            String trainNumber = trainName.substring(index);
            int lastIndex = trainNumber.indexOf('(');
            if (lastIndex != -1) {
                trainNumber = trainNumber.substring(0, lastIndex);
                trainNumber = trainNumber.trim();
                // The route is the parenthesised part after the dash: "(AAA-BBB)" becomes
                // "(AAAtoBBB)", followed by "- Example Express".
                String routeStr = trainName.substring(index);
                routeStr=routeStr.substring(lastIndex);
                routeStr=routeStr.replace("-","to");
                routeStr+= trainNumber;

                // Each parenthesised group in the status is replaced by a comma, and the
                // abbreviations are then spelled out for speech.
                String trainStatus = status.replaceAll("\\((.*?)\\)", ",");

                trainStatus = trainStatus.replace(" Hr", " hour");
                trainStatus = trainStatus.replace(" Mins", " minutes");
                trainStatus = trainStatus.replace(" Jn. ", " junction ");
                // Three keywords pick fixed wordings; any other status is read as "<route> is
                // <status>".
                if(trainStatus.contains("Not Started"))
                {return routeStr + " has " + trainStatus;}

                if(trainStatus.contains("Destination"))
                {return routeStr + " has reached its destination";}
                if(trainStatus.contains("CANCELLED"))
                {return routeStr + " is cancelled for today";}

                trainStatus =  routeStr + " is "+ trainStatus;
                return trainStatus;
            }
        }
        return "";
    }

    /**
     * Shows msg as a short toast on this activity.
     */
    void createToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
