package veldevia.trainlocator.registration;

import android.content.Context;

import java.util.UUID;

import veldevia.trainlocator.Utils;

public class RegistrationUtils {
    private static final String PREF_KEY_DEVICE_UUID = "device_uuid";

    /** One random UUID per install, made on first use and kept in the preferences. */
    public static String getDeviceUUID(Context context) {
        String uuid = Utils.getPreference(context, PREF_KEY_DEVICE_UUID, "");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            Utils.addPreference(context, PREF_KEY_DEVICE_UUID, uuid);
        }
        return uuid;
    }
}
