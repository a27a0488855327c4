package veldevia.trainlocator;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The base of the app's screens: it applies the chosen language before the screen is built. */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.loadLanguage(this, Constants.APP_LANGUAGE);
        super.onCreate(savedInstanceState);
    }
}
