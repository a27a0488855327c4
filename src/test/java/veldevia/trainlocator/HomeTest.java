/*
 * Robolectric tests of the home screen, MainActivity, run against the StandInServer that
 * HostTestBase starts before each test, after it empties all AppData statics and sets first
 * launch. Most tests begin with openHome, which builds the activity and blocks until the article
 * list has laid out three rows, so the server's links, articles and config have arrived.
 * Assertions then read the views and the static AppData lists, and follow started intents with
 * getNextStartedActivity or openNext. They cover link and article clicks, the full article list,
 * loading and saving the config, the first-run language dialog, the exit dialog, and a saved
 * config outliving a failed server.
 */
package veldevia.trainlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;
import veldevia.trainlocator.dataprovider.AppData;
import veldevia.trainlocator.dataprovider.Preferences;
import veldevia.trainlocator.model.Config;

public class HomeTest extends HostTestBase {

    /**
     * Three article rows mark loading as done; waitFor fails with "timed out" if they never
     * appear.
     */
    static MainActivity openHome() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView articles = home.findViewById(R.id.knowledge_base_fragment);
        waitFor(() -> articles.getChildCount() == 3);
        return home;
    }

    @Test
    public void homeShowsLinksAndTopArticlesFromServer() throws Exception {
        MainActivity home = openHome();
        // The list holds five articles even though the home screen lays out only three rows.
        assertEquals(5, AppData.gKnowledgeBaseList.size());
        RecyclerView links = home.findViewById(R.id.useful_links_list);
        assertEquals(5, links.getChildCount());
        // texts returns a list, so toString gives the bracketed form; a single entry means the
        // first link row has exactly one text view.
        assertEquals("[PNR Status]", texts(links.getChildAt(0)).toString());
        // An article row's first text is the title at the same index, so the rows follow list
        // order.
        assertEquals(AppData.gKnowledgeBaseList.get(2).mTitle,
                texts(((RecyclerView) home.findViewById(R.id.knowledge_base_fragment)).getChildAt(2)).get(0));
    }

    @Test
    public void linkAndArticleClicksOpenTheirUrls() throws Exception {
        MainActivity home = openHome();
        ((RecyclerView) home.findViewById(R.id.useful_links_list)).getChildAt(0).performClick();
        // getNextStartedActivity also takes the intent off the queue, so the next call sees only
        // the article's intent.
        assertEquals("http://www.indianrail.gov.in/enquiry/PNR/PnrEnquiry.html",
                shadowOf(home).getNextStartedActivity().getDataString());
        ((RecyclerView) home.findViewById(R.id.knowledge_base_fragment)).getChildAt(1).performClick();
        Intent article = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, article.getAction());
        assertEquals(AppData.gKnowledgeBaseList.get(1).mUrl, article.getDataString());
    }

    @Test
    public void fullListShowsEveryArticle() throws Exception {
        MainActivity home = openHome();
        home.findViewById(R.id.all_articles_button).performClick();
        // openNext fails unless the button started KnowledgeBaseActivity, and it builds that
        // activity with the intent.
        KnowledgeBaseActivity list = openNext(home, KnowledgeBaseActivity.class);
        ViewGroup articles = list.findViewById(android.R.id.content);
        // The rows fill in after the activity starts, so the test waits until exactly five texts
        // are present, one title per article, in list order.
        waitFor(() -> texts(articles).size() == 5);
        for (int i = 0; i < 5; i++) {
            assertEquals(AppData.gKnowledgeBaseList.get(i).mTitle, texts(articles).get(i));
        }
    }

    @Test
    public void serverConfigBecomesPreferredConfig() throws Exception {
        openHome();
        waitFor(() -> AppData.gServerConfig != null);
        // assertSame rather than assertEquals: the active config is the very object loaded from
        // the server.
        assertSame(AppData.gServerConfig, AppData.gConfig);
        // The selector and the label come from the live-train part of that server config.
        assertEquals("#fullStatus", AppData.getLiveTrainStatusConfigDetail("fullStatusSelector"));
        assertEquals("On Time", AppData.gLiveTrainStatusConfig.positiveLabels.get(0));
        // The config is also stored as text under the preferred-config key, and the test checks it
        // through an address it contains.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("train_preferences", Context.MODE_PRIVATE)
                .getString(Preferences.PREF_KEY_PREFERRED_CONFIG, "").contains("status.example/short"));
    }

    @Test
    public void choosingHindiOnFirstRunReloadsHindiData() throws Exception {
        MainActivity home = openHome();
        // HostTestBase sets first launch, so the home screen opens the language dialog; item 1 is
        // Hindi.
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = languages.getListView();
        // The item view comes from the list's own adapter, so the click reaches the dialog's item
        // listener.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);

        assertEquals("hi", Utils.getPreference(home, "language_list", ""));
        // Picking a language stores it and finishes this home screen, which starts a fresh
        // MainActivity.
        assertTrue(home.isFinishing());
        MainActivity hindiHome = openNext(home, MainActivity.class);
        RecyclerView links = hindiHome.findViewById(R.id.useful_links_list);
        assertEquals("[पीएनआर स्थिति]", texts(links.getChildAt(0)).toString());
        assertEquals("https://runningstatus.in/hindi/pnrstatus", AppData.gUsefulLinksList.get(0).mUrl);
        // The Hindi home loads again from the server, and both the config request and the article
        // addresses carry lang=hi.
        waitFor(() -> AppData.gServerConfig != null && !AppData.gKnowledgeBaseList.isEmpty());
        assertTrue(StandInServer.requests().contains("GET api.example /api/v1/config?lang=hi"));
        assertTrue(AppData.gKnowledgeBaseList.get(0).mUrl.endsWith("lang=hi"));

        hindiHome.onClickLiveTrain(null);
        LiveTrainActivity trains = openNext(hindiHome, LiveTrainActivity.class);
        waitFor(() -> trains.trainAutoCompleteAdapter != null);
        // A suggestion shows the Hindi name, while the text it puts into the box stays the key.
        int row = AppData.gTrainsSuggestionList.indexOf("12951 - Mumbai Rajdhani ( BCT - NDLS )");
        assertEquals("12951 - मुंबई राजधानी ( BCT - NDLS )", texts(trains.trainAutoCompleteAdapter
                .getView(row, null, trains.findViewById(android.R.id.content))).get(0));
        assertEquals("12951 - Mumbai Rajdhani ( BCT - NDLS )", trains.trainAutoCompleteAdapter.getItem(row));
    }

    @Test
    public void backShowsExitDialogAndExitFinishes() throws Exception {
        MainActivity home = openHome();
        home.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click left queued on the main looper before the test checks
        // that the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void savedConfigStaysWhenServerFails() throws Exception {
        // A config holding only a live-train selector is saved as the preferred one before the
        // home screen starts.
        Config saved = new com.google.gson.Gson().fromJson(
                "{\"liveTrain\":[{\"details\":{\"fullStatusSelector\":\"#saved\"}}]}", Config.class);
        Preferences.savePreferredConfig(RuntimeEnvironment.getApplication(), saved);
        String port = System.getProperty("standin.port");
        // standin.port is set to 1 only during setup, and the finally block puts it back so later
        // tests see the original value even if setup throws.
        System.setProperty("standin.port", "1");
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // The real sleep gives the request on its background thread time to end before the
            // main looper runs its callbacks.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setProperty("standin.port", port);
        }
        // No server config arrived, and the saved selector is still the one in use.
        assertEquals(null, AppData.gServerConfig);
        assertEquals("#saved", AppData.getLiveTrainStatusConfigDetail("fullStatusSelector"));
    }
}
