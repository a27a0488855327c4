package veldevia.trainlocator;

import android.graphics.Color;
import android.text.style.ForegroundColorSpan;

public class Constants {
    /** The chosen language, "en" or "hi"; Utils.loadAppPreferences reads it from the settings. */
    public static String APP_LANGUAGE = "en";

    /** The caller appends the language code. */
    public static final String CONFIG_URL = "https://api.example/api/v1/config?lang=";
    public static final String TRAIN_SEARCH_REQUEST_LOG_URL = "https://api.example/api/v1/trainsearchlog";

    public static final ForegroundColorSpan GREEN_COLOR_SPAN = new ForegroundColorSpan(Color.rgb(0x2E, 0x7D, 0x32));
    public static final ForegroundColorSpan RED_COLOR_SPAN = new ForegroundColorSpan(Color.rgb(0xC6, 0x28, 0x28));
}
