/*
 * Robolectric tests of LiveTrainActivity, opened from the home screen after the live-train config
 * has loaded. openLiveTrain first writes saved and recent trains into preferences as
 * "key,startDateIndex;" entries, where a key is the suggestion text, as in RAJDHANI. The app loads
 * these into AppData.gSavedTrains and gRecentlySearchedTrains and fetches each one's status from
 * the server. The tests then drive the search box, the row menus, the speak button, the toggle,
 * the offline snackbar and the full-status screen. They check the AppData lists, the saved
 * preferences, the started intents, and the requests and search logs the StandInServer recorded.
 */
package veldevia.trainlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;
import veldevia.trainlocator.dataprovider.AppData;

public class LiveTrainTest extends HostTestBase {

    /**
     * Keys are kept in suggestion form: number - name ( from - to ).
     */
    static final String RAJDHANI = "12951 - Mumbai Rajdhani ( BCT - NDLS )";
    static final String HOWRAH = "12301 - Howrah Rajdhani ( HWH - NDLS )";

    /** Saves trains as the app keeps them, then opens the screen from the home screen. */
    LiveTrainActivity openLiveTrain(String savedTrains, String recentTrains) throws Exception {
        // The entries are written before the home screen starts, so the app finds them when it
        // loads.
        RuntimeEnvironment.getApplication().getSharedPreferences("train_preferences", Context.MODE_PRIVATE).edit()
                .putString("saved_trains", savedTrains).putString("recent_trains", recentTrains).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> AppData.gLiveTrainStatusConfig != null);
        home.onClickLiveTrain(null);
        LiveTrainActivity screen = openNext(home, LiveTrainActivity.class);
        // The adapter is set some time after the screen opens, so the test waits for it before
        // returning.
        waitFor(() -> screen.trainAutoCompleteAdapter != null);
        return screen;
    }

    static View row(TrainListFragment fragment, int position) throws Exception {
        // The fragment's RecyclerView is checked for null before its rows are counted, and the
        // wait lasts until the requested position exists.
        waitFor(() -> fragment.mRecyclerView != null && fragment.mRecyclerView.getChildCount() > position);
        return fragment.mRecyclerView.getChildAt(position);
    }

    @Test
    public void getStatusPutsTrainFirstInRecentAndOpensFullStatus() throws Exception {
        LiveTrainActivity screen = openLiveTrain("", HOWRAH + ",0;");
        screen.trainNumTextView.setText(RAJDHANI);
        // Spinner position 1 is yesterday, stored as start date index -1.
        screen.trainStartDateSelector.setSelection(1);
        screen.onClickGetStatusButton(null);

        // Rajdhani goes in ahead of the Howrah entry that was already recent.
        assertEquals(RAJDHANI, AppData.gRecentlySearchedTrains.get(0).mTrainNumber);
        assertEquals(-1, AppData.gRecentlySearchedTrains.get(0).mStartDateIndex);
        // Getting a status switches the view to the recent tab.
        assertEquals(1, screen.mTabLayout.getSelectedTabPosition());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // The expected date is yesterday in dd-MM-yyyy; Locale.US keeps the digits ASCII.
        String date = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(yesterday.getTime());
        TrainFullStatusActivity full = openNext(screen, TrainFullStatusActivity.class);
        // Only the number part of the key, 12951, goes into the address.
        assertEquals("https://status.example/full?train=12951&date=" + date + "&lang=en",
                full.getIntent().getStringExtra("url"));
    }

    @Test
    public void unknownTrainGivesErrorToast() throws Exception {
        LiveTrainActivity screen = openLiveTrain("", "");
        // This train is not in the suggestion list, so it is refused.
        screen.trainNumTextView.setText("99999 - Nowhere Exp");
        screen.onClickGetStatusButton(null);
        assertEquals(screen.getString(R.string.error_select_valid_train), ShadowToast.getTextOfLatestToast());
        assertTrue(AppData.gRecentlySearchedTrains.isEmpty());
        // null means no activity was started.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void rowsShowParsedShortStatus() throws Exception {
        LiveTrainActivity screen = openLiveTrain(RAJDHANI + ",0;", HOWRAH + ",0;");
        // Both rows get their status from the server, so the test waits for both.
        waitFor(() -> AppData.gSavedTrains.get(0).mCurrentStatus != null
                && AppData.gRecentlySearchedTrains.get(0).mCurrentStatus != null);
        String saved = texts(row(screen.savedTrainsFragment, 0)).toString();
        assertTrue(saved, saved.contains("Departed from Kota Jn Late by 1 hours 5 minutes"));
        CharSequence status = AppData.gSavedTrains.get(0).mCurrentStatus;
        // The span is looked up at the first letter of "Late", which is drawn in the red span
        // colour.
        int late = status.toString().indexOf("Late");
        ForegroundColorSpan[] spans = AppData.gSavedTrains.get(0).mCurrentStatus
                .getSpans(late, late + 1, ForegroundColorSpan.class);
        assertEquals(Constants.RED_COLOR_SPAN.getForegroundColor(), spans[0].getForegroundColor());

        // Selecting tab 1 lays out the recent list so its row can be read.
        screen.mTabLayout.getTabAt(1).select();
        String recent = texts(row(screen.recentTrainsFragment, 0)).toString();
        assertTrue(recent, recent.contains("Arrived at Kanpur Central On Time"));
    }

    @Test
    public void rowMenuMovesRemovesSavesAndShares() throws Exception {
        // The saved order starts Rajdhani, Howrah, and the recent list holds Rajdhani for
        // yesterday.
        LiveTrainActivity screen = openLiveTrain(RAJDHANI + ",0;" + HOWRAH + ",0;", RAJDHANI + ",-1;");
        waitFor(() -> AppData.gSavedTrains.get(1).mCurrentStatus != null);
        // Row 1, Howrah, moves to the top.
        clickMenuItem(row(screen.savedTrainsFragment, 1), R.id.listMenuButton, screen.getString(R.string.move_to_top));
        assertEquals(HOWRAH, AppData.gSavedTrains.get(0).mTrainNumber);

        clickMenuItem(row(screen.savedTrainsFragment, 0), R.id.listMenuButton, screen.getString(R.string.share_status));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The share goes through a chooser, so the text sits in the wrapped intent: "Train: ", the
        // key, a newline, then the status.
        String shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("Train: " + HOWRAH + "\nArrived at Kanpur Central"));

        // Removing the top row, which is now Howrah, leaves only Rajdhani.
        clickMenuItem(row(screen.savedTrainsFragment, 0), R.id.listMenuButton, screen.getString(R.string.remove));
        assertEquals(1, AppData.gSavedTrains.size());
        assertEquals(RAJDHANI, AppData.gSavedTrains.get(0).mTrainNumber);

        screen.mTabLayout.getTabAt(1).select();
        // Saving the recent Rajdhani for yesterday adds a second Rajdhani entry at the top instead
        // of merging it with the index-0 one, so the saved string becomes RAJDHANI,-1; followed by
        // RAJDHANI,0;.
        clickMenuItem(row(screen.recentTrainsFragment, 0), R.id.recentTrainListMenuButton, screen.getString(R.string.save_train));
        assertEquals(2, AppData.gSavedTrains.size());
        assertEquals(-1, AppData.gSavedTrains.get(0).mStartDateIndex);
        assertEquals(RAJDHANI + ",-1;" + RAJDHANI + ",0;", screen.getSharedPreferences("train_preferences",
                Context.MODE_PRIVATE).getString("saved_trains", ""));
    }

    /**
     * Opens a row's popup menu through its button, finds the item whose adapter entry equals the
     * given text, clicks it and idles the main looper. It fails with "no menu item" if the text is
     * absent.
     */
    static void clickMenuItem(View row, int buttonId, String item) {
        row.findViewById(buttonId).performClick();
        // The shadow application tracks the latest popup list shown, which here is the one the
        // click just opened.
        ListPopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(items.getAdapter().getItem(i))) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                // Idling runs what the click queued before the caller makes its assertions.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    @Test
    public void speakHandsAnnouncementToTextToSpeech() throws Exception {
        LiveTrainActivity screen = openLiveTrain(RAJDHANI + ",0;", "");
        // The announcement text arrives with the fetched status, so the test waits for it.
        waitFor(() -> AppData.gSavedTrains.get(0).mAnnouncementStatus != null);
        row(screen.savedTrainsFragment, 0).findViewById(R.id.savedTrainListTTSButton).performClick();
        // The spoken text joins the route, the name and the status, as in this example, and ends
        // with a space and a newline.
        assertEquals("( BCT to NDLS )- Mumbai Rajdhani is Departed from Kota Jn Late by 1 hours 5 minutes \n",
                shadowOf(screen.tts).getLastSpokenText());
    }

    @Test
    public void toggleCollapsesAndExpandsSearch() throws Exception {
        LiveTrainActivity screen = openLiveTrain("", "");
        // The first call hides the search area and the second shows it again.
        screen.onClickToggleButton(screen.mToggleButton);
        assertEquals(View.GONE, screen.mTrainSearchLayout.getVisibility());
        screen.onClickToggleButton(screen.mToggleButton);
        assertEquals(View.VISIBLE, screen.mTrainSearchLayout.getVisibility());
    }

    @Test
    public void withoutNetworkSnackbarRetryStartsChecks() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is cleared, so the saved row is not loading and a snackbar with an
        // action appears.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LiveTrainActivity screen = openLiveTrain(RAJDHANI + ",0;", "");
        assertFalse(AppData.gSavedTrains.get(0).mIsLoading);
        waitFor(() -> screen.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        // The retry action starts the status check at once and marks the row as loading; the
        // status still arrives from the server.
        screen.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(AppData.gSavedTrains.get(0).mIsLoading);
        waitFor(() -> AppData.gSavedTrains.get(0).mCurrentStatus != null);
    }

    @Test
    public void leavingScreenPostsSearchLog() throws Exception {
        LiveTrainActivity screen = openLiveTrain("", "");
        screen.trainNumTextView.setText(RAJDHANI);
        screen.onClickGetStatusButton(null);
        // Logs are counted first, so only the one posted by this pause is read.
        int before = StandInServer.searchLogs().size();
        // onPause is called directly to make the screen post its search log.
        screen.onPause();
        waitFor(() -> StandInServer.searchLogs().size() > before);
        String log = StandInServer.searchLogs().get(before);
        // The log is JSON carrying the number part of the key and request source 0.
        assertTrue(log, log.contains("\"trainNumber\":\"12951\"") && log.contains("\"requestSource\":0"));
        // The request queue is empty once the log has been sent.
        assertTrue(AppData.gTrainSearchRequests.isEmpty());
    }

    @Test
    public void fullStatusShowsSelectedPartAndRefreshFetchesAgain() throws Exception {
        LiveTrainActivity screen = openLiveTrain("", "");
        screen.trainNumTextView.setText(RAJDHANI);
        screen.onClickGetStatusButton(null);
        // The activity is built straight from the started intent so the test keeps its controller
        // for the menu click.
        ActivityController<TrainFullStatusActivity> controller = Robolectric.buildActivity(
                TrainFullStatusActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        ShadowWebView web = shadowOf(controller.get().mWebView);
        waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
        String page = web.getLastLoadDataWithBaseURL().data;
        // The page holds the selected train section and a bootstrap.min.css reference, but not the
        // site navigation.
        assertTrue(page, page.contains("Train 12951 - Mumbai Rajdhani") && page.contains("bootstrap.min.css"));
        assertFalse(page, page.contains("Site navigation"));
        // Fetches are counted before the refresh, so the wait looks for a new one.
        int fetches = fullStatusFetches();
        shadowOf(controller.get()).clickMenuItem(R.id.action_refresh);
        waitFor(() -> fullStatusFetches() > fetches);
    }

    static int fullStatusFetches() {
        // Requests are recorded as method, host and path strings, as in "GET api.example
        // /api/v1/config?lang=hi"; this counts the full-status fetches.
        return (int) StandInServer.requests().stream().filter(r -> r.startsWith("GET status.example /full")).count();
    }
}
