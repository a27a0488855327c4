/*
 * Base class for the Robolectric tests. Before each test, startHost starts the StandInServer,
 * registers Picasso's content provider and puts the app's static state back to a first-run
 * default. That reset matters because AppData keeps its lists and configs in static fields, which
 * outlive a single test in the same JVM. Subclasses then use waitFor to let server replies land on
 * the main looper, openNext to follow a started intent into a real activity, and texts to read
 * what a view tree shows.
 */
package veldevia.trainlocator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import veldevia.trainlocator.dataprovider.AppData;

/** Starts what the device and the servers give the app, and resets the app's static state. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {

    /**
     * Each list is replaced rather than reused, so nothing an earlier test loaded or searched
     * leaks into the next one.
     */
    @Before
    public void startHost() throws Exception {
        StandInServer.start();
        // Picasso.get() takes its context from PicassoProvider, so the tests register the provider
        // by hand.
        Robolectric.setupContentProvider(PicassoProvider.class);
        AppData.gStationsMap = new HashMap<>();
        AppData.gStationsSuggestionList = new ArrayList<>();
        AppData.gTrainNumbersList = new ArrayList<>();
        AppData.gTrainsSuggestionList = new ArrayList<>();
        AppData.gTrainsSuggestionLocalizedMap = new HashMap<>();
        AppData.gSavedTrains = new ArrayList<>();
        AppData.gRecentlySearchedTrains = new ArrayList<>();
        AppData.gRecentlySearchedStations = new ArrayList<>();
        // This one is emptied in place instead of being replaced.
        AppData.gTrainSearchRequests.clear();
        AppData.gKnowledgeBaseList = new ArrayList<>();
        AppData.gUsefulLinksList = new ArrayList<>();
        AppData.gConfig = null;
        AppData.gServerConfig = null;
        AppData.gLiveTrainStatusConfig = null;
        AppData.gLiveStationStatusConfig = null;
        // Tests expect lang=en in request addresses unless they switch the language themselves.
        Constants.APP_LANGUAGE = "en";
        // isFirstLaunch is private and static, so it is set by reflection on a null target; true
        // makes each home screen act as on a first run, for example by showing the language
        // dialog.
        java.lang.reflect.Field firstLaunch = Utils.class.getDeclaredField("isFirstLaunch");
        firstLaunch.setAccessible(true);
        firstLaunch.set(null, true);
        // The library's AppData has the same simple name, hence the full class name.
        com.veldevia.vikslib.AppData.gPromotedApps = new ArrayList<>();
    }

    /** Runs the main looper until the condition holds, while the servers answer on their threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds. Each round sleeps 10 ms of real time so server threads can answer,
        // then advances the main looper by 100 ms so delayed posts run. A condition that never
        // holds therefore fails after about 10 s of sleeping.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The condition is checked once more, so one that became true in the last round still
        // passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Opens the activity that the given one started, as the device would. */
    protected static <T extends Activity> T openNext(Activity from, Class<T> type) {
        // This removes the intent from the activity's queue, so each started activity can be
        // opened only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A null intent is reported before getComponent is called on it.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        // Building the activity with the intent gives it the extras the app put there.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts of a view tree, in order. */
    protected static List<String> texts(View view) {
        // The walk is depth-first, parent before children: a layout holding text A and then a
        // group with text B gives [A, B].
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
