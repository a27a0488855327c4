/*
 * Opens the app: it loads the saved preferences and language, initializes the library and the
 * global data, and asks the server for a config once per process. It then fills the useful links
 * list and refreshes the knowledge base fragment. A language choice, offered on the first run or
 * from the menu, restarts this screen. The back key goes through the exit dialog, which finishes
 * the activity by calling onExitApplication.
 */
package veldevia.trainlocator;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.veldevia.vikslib.ViksLib;
import com.veldevia.vikslib.VolleySingleton;
import com.veldevia.vikslib.dialogs.ExitDialogHelper;
import com.veldevia.vikslib.dialogs.RatingDialogHelper;
import com.veldevia.vikslib.interfaces.ExitDialogEventHandler;

import org.json.JSONObject;

import veldevia.trainlocator.dataprovider.AppData;
import veldevia.trainlocator.dataprovider.Preferences;
import veldevia.trainlocator.model.Config;
import veldevia.trainlocator.model.NewsArticle;

/**
 * The home screen: the way to the live train and live station screens, the useful links and the
 * top knowledge base articles. It loads the language, the global data and the server config.
 */
public class MainActivity extends BaseActivity implements
        KnowledgeBaseFragment.OnKnowledgeBaseListFragmentInteractionListener, ExitDialogEventHandler {

    /**
     * Parallel to LANGUAGE_NAMES: the position the user picks in the dialog indexes this array.
     * Both arrays must change together.
     */
    private static final String[] LANGUAGE_CODES = {"en", "hi"};
    private static final String[] LANGUAGE_NAMES = {"English", "हिन्दी"};

    /**
     * Built in onCreate and used by onBackPressed.
     */
    ExitDialogHelper mExitDialogHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so that Constants.APP_LANGUAGE already holds the saved
        // language when BaseActivity applies it.
        Utils.loadAppPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The library runs in debug mode only for a debuggable build, such as one installed from
        // the IDE.
        boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        ViksLib.init(debug, Constants.APP_LANGUAGE, getPackageName());
        AppData.initializeGlobalData(this);
        // gServerConfig is set only when a server response is parsed, so the config is requested
        // once per process and not on every recreation.
        if (AppData.gServerConfig == null) {
            requestServerConfig();
        }

        RecyclerView usefulLinks = findViewById(R.id.useful_links_list);
        usefulLinks.setLayoutManager(new LinearLayoutManager(this));
        usefulLinks.setAdapter(new UsefulLinksListAdapter(this));
        ((KnowledgeBaseFragment) getSupportFragmentManager().findFragmentById(R.id.knowledge_base_fragment))
                .refreshKnowledgeBase();

        // Also fetches the house ads that the exit dialog promotes.
        mExitDialogHelper = new ExitDialogHelper(this, false, this);

        if (Utils.checkIfFirstRun(this)) {
            showLanguageDialog();
        }
    }

    /**
     * Asks the server for the config of the current language. On success it becomes the preferred
     * config; on failure the saved preferred config stays in use.
     */
    void requestServerConfig() {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                Constants.CONFIG_URL + Constants.APP_LANGUAGE, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A response that Gson cannot map gives null and is ignored, which leaves
                        // the current config in place.
                        Config config = JsonContentParser.parseConfig(response);
                        if (config == null) {
                            return;
                        }
                        // The config goes to gServerConfig, which stops further requests, and to
                        // gConfig, the config in use. It is also saved for later launches.
                        // processConfig runs only after gConfig has been set.
                        AppData.gServerConfig = config;
                        AppData.gConfig = config;
                        Preferences.savePreferredConfig(MainActivity.this, config);
                        AppData.processConfig();
                    }
                }, new Response.ErrorListener() {
                    // Errors are dropped on purpose: the previously saved config stays in use.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    void showLanguageDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.choose_language)
                .setItems(LANGUAGE_NAMES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the position of the tapped name, so it indexes the matching
                        // code.
                        onLanguageChosen(LANGUAGE_CODES[which]);
                    }
                })
                .show();
    }

    /** A new language clears the language data and reloads the home screen in that language. */
    void onLanguageChosen(String language) {
        // Computed before loadAppPreferences rereads the settings, while Constants.APP_LANGUAGE
        // still holds the old language. Picking the current language records the choice and keeps
        // the screen as it is.
        boolean changed = !language.equals(Constants.APP_LANGUAGE);
        Utils.setFirstRunPreferenceKey(this, language);
        if (changed) {
            AppData.clearLanguageSpecificData(this);
            Utils.loadAppPreferences(this);
            // A fresh MainActivity runs BaseActivity's language step again. finish drops the old
            // screen, so back does not return to the previous language.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    /**
     * Referenced from the layout's onClick attribute, so the View parameter must stay in the
     * signature.
     */
    public void onClickLiveTrain(View view) {
        startActivity(new Intent(this, LiveTrainActivity.class));
    }

    public void onClickLiveStation(View view) {
        startActivity(new Intent(this, LiveStationActivity.class));
    }

    public void onClickAllArticles(View view) {
        startActivity(new Intent(this, KnowledgeBaseActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_language) {
            showLanguageDialog();
            return true;
        }
        if (item.getItemId() == R.id.action_rate) {
            RatingDialogHelper.showRatingDialog(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly. The exit dialog decides, and on exit it calls
        // onExitApplication.
        mExitDialogHelper.showExitApplicationDialog(true);
    }

    @Override
    public void onExitApplication() {
        finish();
    }

    @Override
    public void onKnowledgeBaseListFragmentInteraction(View view, NewsArticle item) {
        // Opens the article's URL in a browser intent, passing the "_common" tag as it stands.
        Utils.openBrowserIntent(this, item.mUrl, "_common");
    }

    /**
     * Nothing to do when the fragment's server request completes; the fragment shows its own data.
     */
    @Override
    public void onKnowledgeBaseServerRequestCompleted() {
    }
}
