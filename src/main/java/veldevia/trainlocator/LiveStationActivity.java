package veldevia.trainlocator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import veldevia.trainlocator.dataprovider.AppData;

/**
 * @brief LiveStationActivity provides train information for the given station. The flow is
 *        user sets Source station, Destination station and Duration (next 2 hours or next 4 hours). This info is put
 *        into the configured live station page, which is opened either in the browser or in a WebView.
 */
public class LiveStationActivity extends BaseActivity implements RecentStationsFragment.OnRecentStationsListFragmentInteractionListener {

    AutoCompleteTextView mSourceStationTextView;
    AutoCompleteTextView mDestinationStationTextView;
    Spinner mDurationSelector;
    RecentStationsFragment mRecentStationsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.live_station);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_station);
        // Both lists are loaded before initUI, because the station adapters and the
        // recent-stations fragment read them there.
        AppData.initializeStationsSuggestionsList();
        AppData.initializeSavedStations(this);
        initUI();
    }

    // Initialize the UI elements
    void initUI() {
        mSourceStationTextView = findViewById(R.id.live_station_source);
        mDestinationStationTextView = findViewById(R.id.live_station_destination);
        mDurationSelector = findViewById(R.id.live_station_duration_dropdown);
        mRecentStationsFragment = (RecentStationsFragment) getSupportFragmentManager().findFragmentById(R.id.recent_stations_fragment);
        mSourceStationTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap clears the field so a new station can be typed without deleting the old
                // one first.
                mSourceStationTextView.setText("");
            }
        });

        mSourceStationTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
                // Moves the cursor to the start of the chosen name, then hides the keyboard, since
                // the choice is complete.
                mSourceStationTextView.setSelection(0, 0);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
            }
        });

        // Set the suggestions adapter for AutoCompletes
        ArrayAdapter stationAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, AppData.gStationsSuggestionList);
        mSourceStationTextView.setAdapter(stationAdapter);
        mDestinationStationTextView.setAdapter(stationAdapter);

        // Set the drop down items
        String hrs = getString(R.string.hours);
        // The order must match the position mapping in onClickGetTrains, where position 0 becomes
        // 2 and position 1 becomes 4.
        String[] durationSelectorList = {"2 " + hrs, "4 " + hrs};
        ArrayAdapter durationAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, durationSelectorList);
        mDurationSelector.setAdapter(durationAdapter);
        mRecentStationsFragment.notifyDatasetChanged();
    }

    // On click of Get Trains button, we take input and load the live station page
    public void onClickGetTrains(View v) {
        String srcStation = mSourceStationTextView.getText().toString().trim();
        String destStation = mDestinationStationTextView.getText().toString().trim();

        // Live station config is not available
        if (AppData.gLiveStationStatusConfig == null) {
            createToast(getString(R.string.error_try_again));
            return;
        }

        // Only the source must exactly match a suggestion. The destination may be any text,
        // including empty.
        if (!(isStationFromSuggestedList(srcStation))) {
            createToast(getString(R.string.select_valid_station));
            return;
        }

        int duration = mDurationSelector.getSelectedItemPosition();
        if (duration == 0)
            duration = 2;
        else if (duration == 1)
            duration = 4;
        else if (duration == 2)
            duration = 8;

        // Close the keyboard before starting an intent
        dismissKeyboard();
        // The search is recorded before the page opens, so it appears in recent stations even if
        // loading fails.
        addStationToRecentList(srcStation, destStation, duration);
        getLiveStationStatus(srcStation, destStation, duration + "");
    }

    // Helper function to load the LiveStation webpage
    void getLiveStationStatus(String src, String dest, String dur)
    {
        // Station names are URL-encoded before substitution. The duration goes in as plain digits,
        // e.g. "2" or "4".
        String uri = AppData.getLiveStationStatusConfigDetail("url")
                .replace("<<SRCSTATION>>",encodeString(src))
                .replace("<<DESTSTATION>>",encodeString(dest))
                .replace("<<DURATION>>", dur);
        // Only an exact, case-sensitive "BROWSER" opens an external browser. Any other method
        // opens the WebView with the configured selector.
        if (AppData.getLiveStationStatusConfigDetail("method").equals("BROWSER")){
            // Open browser for external URL
            Utils.openBrowserIntent(this, uri, "_common");
        }
        else {
            // Open WebView for parsing the html
            Intent intent = new Intent(LiveStationActivity.this, FullWebViewActivity.class);
            intent.putExtra("url", uri);
            intent.putExtra("title", getString(R.string.live_station));
            intent.putExtra("selector", AppData.getLiveStationStatusConfigDetail("selector"));
            intent.putExtra("method", AppData.getLiveStationStatusConfigDetail("method"));
            startActivity(intent);
        }
    }

    // Helper function to check if station name is present in the suggested station list
    boolean isStationFromSuggestedList(String station){
        return AppData.gStationsSuggestionList.contains(station);
    }

    // Show a Toast
    void createToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // Helper function to URL-encode the text, with spaces as %20
    String encodeString(String text){
        try {
            // URLEncoder turns spaces into '+', and these are rewritten as %20. For example, "New
            // Delhi" becomes "New%20Delhi". A literal '+' is already encoded as %2B, so it is
            // unaffected.
            return URLEncoder.encode(text, "UTF-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not reached in practice.
            return "";
        }
    }

    // Close the open keyboard
    public void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // With nothing focused there is no window token to use, so the keyboard is left as it is.
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), 0);
        }
    }

    // Helper function to add given station to recent station's fragment dataset
    public void addStationToRecentList(String src, String dst, int dur) {
        // Entries are stored as "src,dst,dur", e.g. "A,B,2". An exact duplicate is skipped, and a
        // new entry goes to index 0, so the newest entry comes first.
        String item = src + "," + dst + "," + dur;
        if (!AppData.gRecentlySearchedStations.contains(item)) {
            AppData.addRecentStationAtIndex(this,0, item);
            mRecentStationsFragment.notifyDatasetChanged();
        }
    }

    // To handle the click on the saved stations list
    @Override
    public void onRecentStationsListFragmentInteraction(View view, String src, String dst, String dur) {
        // The duration string from the saved entry is reused as is, without mapping it from a
        // spinner position.
        getLiveStationStatus(src, dst, dur);
    }
}
