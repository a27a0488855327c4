/*
 * Checks, under Robolectric, the rules that sit below the app's screens by calling AppData,
 * TrainStatusParser, LiveTrainActivity and Preferences directly. The tests share AppData's static
 * fields (gConfig and the train and link lists) and the "train_preferences" store. So each test
 * sets the state it reads before it calls: a config before parsing a status, stored text before
 * initializeSavedTrains, and a saved config before initializeGlobalData. The status test fetches a
 * status.example page and checks the text and code that the parser builds from it.
 */
package veldevia.trainlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import veldevia.trainlocator.dataprovider.AppData;
import veldevia.trainlocator.dataprovider.Preferences;
import veldevia.trainlocator.model.Config;
import veldevia.trainlocator.model.SavedTrain;

/** The rules that the screens rest on: status parsing, announcements, the kept lists, language data. */
public class RulesTest extends HostTestBase {

    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void shortStatusDropsNoDelayAndReportsFailedFetch() {
        AppData.gConfig = new Gson().fromJson("{\"liveTrain\":[{\"details\":{\"shortStatusSelector\":"
                + "\"div.status span\",\"positives\":\"Departed\",\"negatives\":\"Late\"}}]}", Config.class);
        AppData.processConfig();
        String today = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
        Map<String, Object> status = TrainStatusParser.getShortRunningStatusFromUrl(
                "https://status.example/short?train=12002&date=" + today, "GET", "");
        assertEquals(0, status.get("status_code"));
        assertEquals("Departed from New Delhi \n", status.get("display_status").toString());

        // A .invalid host never resolves, so the fetch fails; the parser must then return a map
        // with status_code -1 and the fallback text rather than throw.
        Map<String, Object> failed = TrainStatusParser.getShortRunningStatusFromUrl("https://nowhere.invalid/", "GET", "");
        assertEquals(-1, failed.get("status_code"));
        assertEquals("Error. Click here to get full status.\n", failed.get("display_status").toString());
    }

    @Test
    public void announcementFollowsStatusKind() {
        LiveTrainActivity screen = new LiveTrainActivity();
        // Train titles read "number - name ( FROM - TO )"; each announcement rebuilds the route as
        // "( FROM to TO )" and adds a phrase chosen by the kind of status.
        String train = "12627 - Karnataka Exp ( SBC - NDLS )";
        assertEquals("( SBC to NDLS )- Karnataka Exp has Not Started",
                screen.getAnnouncementString(train, "Not Started"));
        assertEquals("( SBC to NDLS )- Karnataka Exp has reached its destination",
                screen.getAnnouncementString(train, "Reached Destination"));
        assertEquals("( SBC to NDLS )- Karnataka Exp is cancelled for today",
                screen.getAnnouncementString(train, "CANCELLED"));
        // For a delay only the delay itself is announced: "Late by 1 Hr (at Kota)" becomes "is
        // Late by 1 hour ,", and the station in brackets is dropped.
        assertEquals("( SBC to NDLS )- Karnataka Exp is Late by 1 hour ,",
                screen.getAnnouncementString(train, "Late by 1 Hr (at Kota)"));
        // A bare number has no name or route to build from, so nothing is announced.
        assertEquals("", screen.getAnnouncementString("12627", "On Time"));
    }

    @Test
    public void keptTrainsSkipMalformedEntriesAndRecentKeepsTwentyFive() {
        // Entries are stored as "number,startIndex;". Here "broken" has no comma and "12301,x" has
        // no numeric index, so only 12951 and 12002 load, in stored order. The negative index -2
        // is kept as it is.
        context.getSharedPreferences("train_preferences", Context.MODE_PRIVATE).edit()
                .putString(Preferences.PREF_KEY_SAVED_TRAINS, "12951,0;broken;12301,x;12002,-2;").commit();
        AppData.initializeSavedTrains(context);
        assertEquals(2, AppData.gSavedTrains.size());
        assertEquals("12002", AppData.gSavedTrains.get(1).mTrainNumber);
        assertEquals(-2, AppData.gSavedTrains.get(1).mStartDateIndex);

        // Twenty-six inserts go in at the front, train0 first. The list keeps the newest first and
        // is capped at 25, so train0, the oldest, falls off the end, leaving train25 down to
        // train1.
        for (int i = 0; i < 26; i++) {
            AppData.addRecentTrainAtIndex(context, 0, new SavedTrain("train" + i, 0));
        }
        assertEquals(25, AppData.gRecentlySearchedTrains.size());
        assertEquals("train25", AppData.gRecentlySearchedTrains.get(0).mTrainNumber);
        assertEquals("train1", AppData.gRecentlySearchedTrains.get(24).mTrainNumber);
        // addRecentTrainAtIndex also writes the list back in the same "number,index;" form, newest
        // first.
        String kept = context.getSharedPreferences("train_preferences", Context.MODE_PRIVATE)
                .getString(Preferences.PREF_KEY_RECENT_TRAINS, "");
        assertTrue(kept, kept.startsWith("train25,0;") && kept.endsWith(";train1,0;"));
    }

    @Test
    public void languageChangeForgetsConfigAndReloadsLinks() {
        Preferences.savePreferredConfig(context, new Gson().fromJson("{\"liveTrain\":[]}", Config.class));
        AppData.initializeGlobalData(context);
        AppData.gTrainNumbersList.add("12951");
        // Clearing empties the language-bound lists and drops gConfig along with the saved
        // preferred config; the null gConfig after the reload below shows that the saved config is
        // not read back.
        AppData.clearLanguageSpecificData(context);
        assertNull(AppData.gConfig);
        assertTrue(AppData.gTrainNumbersList.isEmpty() && AppData.gUsefulLinksList.isEmpty());
        // Once the language is set to "hi", reloading fills the useful links from the Hindi set,
        // so the first link changes with the language.
        Constants.APP_LANGUAGE = "hi";
        AppData.initializeGlobalData(context);
        assertNull(AppData.gConfig);
        assertEquals("https://runningstatus.in/hindi/pnrstatus", AppData.gUsefulLinksList.get(0).mUrl);
    }
}
