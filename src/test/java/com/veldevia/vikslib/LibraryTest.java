/*
 * Robolectric tests of the library as this app uses it. Each test starts from a library set up for
 * English and this app's package, hosted in a plain AppCompatActivity. The tests cover house ads
 * fetched from StandInServer and filtered by which apps the package manager reports as installed.
 * They also cover the exit dialog's promotions and exit calls, the rewarded premium content and
 * its thirty-day expiry, low-rating feedback sent to the review endpoint, the library web view,
 * and the preference helpers. Callbacks are counted in atomic counters, which the lambdas can
 * change.
 */
package com.veldevia.vikslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.veldevia.vikslib.activities.WebviewActivity;
import com.veldevia.vikslib.dialogs.ExitDialogHelper;
import com.veldevia.vikslib.dialogs.PremiumContentHelper;
import com.veldevia.vikslib.dialogs.RatingDialogHelper;
import com.veldevia.vikslib.model.HouseAd;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import veldevia.trainlocator.HostTestBase;

public class LibraryTest extends HostTestBase {
    /**
     * Rebuilt before each test, so the dialogs and started intents belong to that test alone.
     */
    private Activity activity;
    /**
     * Counts onExitApplication calls from the exit dialogs built by showExitDialog.
     */
    private final AtomicInteger exits = new AtomicInteger();
    /**
     * Counts the house ads listener calls. retrieveAds compares the count against its value from
     * before the request.
     */
    private final AtomicInteger told = new AtomicInteger();

    @Before
    public void host() {
        // Runs before each test with debug off, the English language and this app's package. The
        // ad request URL and the review payload depend on these values.
        ViksLib.init(false, "en", "veldevia.trainlocator");
        // setup drives the activity through create, start and resume, so dialogs can attach to it.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** Makes pkg look installed: it gets a launcher activity, so getLaunchIntentForPackage finds it. */
    private void install(String pkg) {
        // Registering a launcher ResolveInfo for pkg is enough for the package manager to resolve
        // that package's launch intent, so the library treats it as installed.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), ri);
    }

    private List<String> retrieveAds() throws Exception {
        // The count from before the call lets the wait finish on this request's callback and not
        // an earlier one.
        int calls = told.get();
        AppData.retrieveHouseAds(activity, told::incrementAndGet);
        waitFor(() -> told.get() > calls);
        // Sorting the identifiers makes the comparison independent of the server's order.
        return AppData.gPromotedApps.stream().map(a -> a.appIdentifier).sorted().collect(Collectors.toList());
    }

    private ViewGroup showExitDialog() {
        // true is passed to showExitApplicationDialog as the tests use it. The promotions
        // container is returned so that tests can count and click its rows.
        new ExitDialogHelper(activity, true, exits::incrementAndGet).showExitApplicationDialog(true);
        return ShadowDialog.getLatestDialog().findViewById(R.id.app_promotion_layout);
    }

    /**
     * A depth-first search that checks the root first. It returns the first view of the type in
     * tree order, or null when there is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void houseAdsAreFilteredByInstalledApps() throws Exception {
        // Only requests made after this point are searched, so requests from earlier tests do not
        // count.
        int before = StandInServer.requests().size();
        // Nothing installed: prerequisites 1 shown, 2 not; the server leaves out the app's own ad.
        assertEquals(List.of("EXT-railblog", "example.quotes", "example.recipes"), retrieveAds());
        assertTrue(StandInServer.requests().subList(before, StandInServer.requests().size())
                .contains("GET houseads.example /api/v2/ads?appId=veldevia.trainlocator&lang=en"));
        // The server JSON has no localImageDrawable, so Gson leaves each ad with the constructor
        // default of -1.
        for (HouseAd ad : AppData.gPromotedApps) assertEquals(-1, ad.localImageDrawable);
        install("example.quotes");
        install("example.notes");
        // Once example.quotes is installed it drops out of the list, and installing example.notes
        // brings it in.
        assertEquals(List.of("EXT-railblog", "example.notes", "example.recipes"), retrieveAds());
        // Draining the main looper lets any pending callbacks run before the count is checked. The
        // count must still be 2 after that.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, told.get()); // once per request
    }

    @Test
    public void exitDialogFallsBackToOtherAppAndExits() {
        // Changing the app id makes the dialog fall back to its built-in promotion without any
        // server ads.
        AppData.APP_ID = "example.funnyvid";
        ViewGroup apps = showExitDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(1, apps.getChildCount());
        assertEquals(List.of("Inspirations", "Best inspirational app with quotes, stories, images and videos!"),
                texts(apps));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.exit_rateButton).getVisibility());
        apps.getChildAt(0).performClick();
        // A promotion without a web link opens the store page for its package through an
        // ACTION_VIEW market intent.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=example.Inspirations", store.getDataString());
        // A click on a promotion also exits the app and dismisses the dialog.
        assertEquals(1, exits.get());
        assertFalse(dialog.isShowing());

        showExitDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, exits.get());
    }

    @Test
    public void exitDialogShowsTwoServerAdsAndOpensExternalLinks() throws Exception {
        assertEquals(3, retrieveAds().size());
        // Three ads are retrieved but the dialog shows at most two of them.
        assertEquals(2, showExitDialog().getChildCount());

        // Only the EXT- ad left, so it is the one shown: targetUrl while androidTargetUrl is null.
        HouseAd blog = AppData.gPromotedApps.stream()
                .filter(a -> a.appIdentifier.equals("EXT-railblog")).findFirst().get();
        assertNull(blog.androidTargetUrl);
        // Replacing the list with just the blog ad makes it the only row, at position 0.
        AppData.gPromotedApps = new ArrayList<>(List.of(blog));
        showExitDialog().getChildAt(0).performClick();
        assertEquals("https://blog.example/rail", shadowOf(activity).getNextStartedActivity().getDataString());

        // Once set, androidTargetUrl takes precedence over targetUrl for the ACTION_VIEW intent.
        blog.androidTargetUrl = "https://blog.example/android";
        showExitDialog().getChildAt(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://blog.example/android", open.getDataString());
        // Each of the two promotion clicks called onExitApplication once.
        assertEquals(2, exits.get());
    }

    private List<String> premiumDialog(PremiumContentHelper helper) {
        helper.showPremiumContentDialog("key");
        // The first two texts in the dialog's view tree are its heading and its description.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).subList(0, 2);
    }

    @Test
    public void rewardedVideoActivatesPremiumContent() {
        PremiumContentHelper helper = new PremiumContentHelper(activity);
        // With no ad loaded, the dialog shows the "off" heading and description.
        helper.initializeRewardedAd("unit");
        assertEquals(List.of(activity.getString(R.string.premium_content_heading_off),
                activity.getString(R.string.premium_content_description_off)), premiumDialog(helper));
        ShadowDialog.getLatestDialog().findViewById(R.id.watchVideoButton).performClick();
        // Watching before any ad has loaded only shows a toast and activates nothing.
        assertEquals("Reward not loaded yet. Please try again!", ShadowToast.getTextOfLatestToast());
        assertFalse(helper.isPremiumContentActivated("key"));

        // Loads a test reward for the "premium" unit so that the next watch click completes.
        MobileAds.getRewardedVideoAdInstance(activity).loadForTest("premium", 1);
        premiumDialog(helper);
        ShadowDialog.getLatestDialog().findViewById(R.id.watchVideoButton).performClick();
        assertEquals("Premium content activated successfully!", ShadowToast.getTextOfLatestToast());
        assertTrue(helper.isPremiumContentActivated("key"));

        // A new helper still sees the activation, so it is stored beyond the helper instance. Its
        // dialog then switches to the "on" texts.
        PremiumContentHelper later = new PremiumContentHelper(activity);
        assertTrue(later.isPremiumContentActivated("key"));
        assertEquals(List.of(activity.getString(R.string.premium_content_heading_on),
                activity.getString(R.string.premium_content_description_on)), premiumDialog(later));
    }

    @Test
    public void premiumActivationExpiresAfterThirtyDays() {
        long now = System.currentTimeMillis();
        // Activations are stored as Gson JSON that maps each key to its activation Date, under the
        // "RewardedVideoActivations" preference.
        String json = new Gson().toJson(Map.of(
                "old", new Date(now - TimeUnit.DAYS.toMillis(31)),
                "recent", new Date(now - TimeUnit.DAYS.toMillis(29))));
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("RewardedVideoActivations", json).commit();
        PremiumContentHelper helper = new PremiumContentHelper(activity);
        // One activated 31 days ago has expired, while one from 29 days ago is still active; the
        // thirty-day cutoff lies between them.
        assertFalse(helper.isPremiumContentActivated("old"));
        assertTrue(helper.isPremiumContentActivated("recent"));
    }

    @Test
    public void lowRatingFeedbackReachesReviewServer() throws Exception {
        RatingDialogHelper.showRatingDialog(activity);
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText feedback = find(root, EditText.class);
        // The feedback box stays hidden until a low rating is given. A rating of 2 reveals it.
        assertEquals(View.GONE, feedback.getVisibility());
        find(root, RatingBar.class).setRating(2);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        feedback.setText("Needs offline maps");
        ArrayList<View> submit = new ArrayList<>();
        // The submit button is found by its text, since the test has no id for it.
        root.findViewsWithText(submit, "Submit", View.FIND_VIEWS_WITH_TEXT);
        ((Button) submit.get(0)).performClick();

        // The thank-you toast appears once the post completes. After that, the last review
        // StandInServer received is checked.
        waitFor(() -> "Thank you for the feedback!".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> review = StandInServer.reviews().get(StandInServer.reviews().size() - 1);
        // The review carries the app id and language from host() and the typed message. The
        // version is sent as the string "1".
        assertEquals(Map.of("appId", "veldevia.trainlocator", "language", "en",
                "message", "Needs offline maps", "version", "1"), review);
    }

    @Test
    public void webviewLoadsUrlWithTitle() {
        Intent intent = new Intent(activity, WebviewActivity.class)
                .putExtra("url", "https://blog.example/rail").putExtra("title", "Rail Blog");
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        WebView view = web.findViewById(R.id.libWebView);
        // The library web view loads the "url" extra directly and uses the "title" extra as its
        // title.
        assertEquals("https://blog.example/rail", shadowOf(view).getLastLoadedUrl());
        assertEquals("Rail Blog", web.getTitle().toString());
    }

    @Test
    public void utilsOpenInstagramAndReadPreferences() {
        // The follow button opens the profile through an ACTION_VIEW https intent.
        ViksLibUtils.handleInstagramFollowButtonClick(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("https://instagram.com/"));
        // A missing key returns the given default, and a value that has been added is read back.
        assertEquals("none", ViksLibUtils.getPreference(activity, "absent", "none"));
        ViksLibUtils.addPreference(activity, "present", "set");
        assertEquals("set", ViksLibUtils.getPreference(activity, "present", "none"));
    }
}
