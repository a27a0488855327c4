/*
 * Robolectric tests of LiveStationActivity, opened from the home screen once the station-status
 * config has loaded. Each test fills the station box and the duration spinner through getTrains,
 * presses the button, then checks what was recorded and what was started. A search is recorded as
 * "name,,hours" at the head of gRecentlySearchedStations and in the recent_stations preference,
 * where each entry ends with a semicolon and only the newest five are kept. The status page opens
 * either in FullWebViewActivity, with url, title, selector and method extras, or in the browser
 * when the config's method is BROWSER. A missing config and an unknown station each give a toast
 * instead.
 */
package veldevia.trainlocator;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import veldevia.trainlocator.dataprovider.AppData;

public class LiveStationTest extends HostTestBase {

    /**
     * Expected address prefix. The station name follows with spaces as %20, then an empty dst, the
     * hours and lang.
     */
    private static final String PAGE = "https://status.example/station?src=";

    private LiveStationActivity open() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without the config the screen only shows the try-again toast, as
        // withoutConfigAsksToTryAgain shows.
        waitFor(() -> AppData.gLiveStationStatusConfig != null);
        home.onClickLiveStation(null);
        return openNext(home, LiveStationActivity.class);
    }

    /**
     * duration is a spinner position; the tests show position 0 giving 2 hours and position 1
     * giving 4.
     */
    private static void getTrains(LiveStationActivity screen, String station, int duration) {
        ((AutoCompleteTextView) screen.findViewById(R.id.live_station_source)).setText(station);
        ((Spinner) screen.findViewById(R.id.live_station_duration_dropdown)).setSelection(duration);
        screen.onClickGetTrains(null);
    }

    private static SharedPreferences prefs() {
        // This is the file the app keeps its preferences in, read here to check what it saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences("train_preferences", MODE_PRIVATE);
    }

    @Test
    public void getTrainsRecordsStationAndShowsSelectedPart() throws Exception {
        LiveStationActivity screen = open();
        getTrains(screen, "New Delhi- NDLS", 1);

        // Position 1 gave 4 hours; the empty middle field matches the empty dst in the address.
        assertEquals("New Delhi- NDLS,,4", AppData.gRecentlySearchedStations.get(0));
        assertEquals("New Delhi- NDLS,,4;", prefs().getString("recent_stations", null));
        // peek leaves the intent queued, so openNext below can still open it.
        Intent page = shadowOf(screen).peekNextStartedActivity();
        assertEquals(PAGE + "New%20Delhi-%20NDLS&dst=&hours=4&lang=en", page.getStringExtra("url"));
        assertEquals(screen.getString(R.string.live_station), page.getStringExtra("title"));
        assertEquals("#liveStation", page.getStringExtra("selector"));
        assertEquals("GET", page.getStringExtra("method"));

        WebView web = openNext(screen, FullWebViewActivity.class).findViewById(R.id.libWebView);
        // The page arrives asynchronously, and the HTML shown is only the part the #liveStation
        // selector picked, so the site navigation is left out.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String shown = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains("Trains at New Delhi (NDLS) in the next 4 hours"));
        assertFalse(shown, shown.contains("Site navigation"));

        // Five more stations: only the newest five are kept, newest first.
        List<String> others = new ArrayList<>(AppData.gStationsSuggestionList);
        others.remove("New Delhi- NDLS");
        for (int i = 0; i < 5; i++) {
            getTrains(screen, others.get(i), 0);
        }
        assertEquals(5, AppData.gRecentlySearchedStations.size());
        // The last of the five comes first, with position 0 giving 2 hours.
        assertEquals(others.get(4) + ",,2", AppData.gRecentlySearchedStations.get(0));
        assertFalse(AppData.gRecentlySearchedStations.contains("New Delhi- NDLS,,4"));
        // split drops the empty string after the last semicolon, so five entries give a length of
        // 5.
        assertEquals(5, prefs().getString("recent_stations", "").split(";").length);
    }

    @Test
    public void browserMethodOpensPageInBrowser() throws Exception {
        LiveStationActivity screen = open();
        // The config's details map is changed in place, and the next search uses the new method.
        AppData.gLiveStationStatusConfig.details.put("method", "BROWSER");
        getTrains(screen, "Howrah Jn- HWH", 0);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(PAGE + "Howrah%20Jn-%20HWH&dst=&hours=2&lang=en", view.getDataString());
    }

    @Test
    public void withoutConfigAsksToTryAgain() throws Exception {
        LiveStationActivity screen = open();
        AppData.gLiveStationStatusConfig = null;
        getTrains(screen, "New Delhi- NDLS", 0);
        assertEquals(screen.getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void unknownStationIsRefused() throws Exception {
        LiveStationActivity screen = open();
        // A name without its station code is not one of the suggestions.
        getTrains(screen, "New Delhi", 0);
        assertEquals(screen.getString(R.string.select_valid_station), ShadowToast.getTextOfLatestToast());
        assertTrue(AppData.gRecentlySearchedStations.isEmpty());
        assertNull(prefs().getString("recent_stations", null));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void recentStationRowOpensItsPageAgain() throws Exception {
        // A search saved earlier is listed when the screen opens.
        prefs().edit().putString("recent_stations", "Howrah Jn- HWH,,4;").commit();
        LiveStationActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.recent_stations_fragment);
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        Intent page = openNext(screen, FullWebViewActivity.class).getIntent();
        // The 4 hours come from the saved entry, not from the spinner.
        assertEquals(PAGE + "Howrah%20Jn-%20HWH&dst=&hours=4&lang=en", page.getStringExtra("url"));
    }
}
