/*
 * Persists user data in one private shared preferences file: saved and recent trains and recent
 * stations as delimited strings, and the preferred config as Gson JSON. Each train is written as
 * "number,index;" and each station as "name;", and the readers split on the same separators. Every
 * write replaces the whole value for its key and is committed with apply, which queues it
 * asynchronously.
 */
package veldevia.trainlocator.dataprovider;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import veldevia.trainlocator.model.Config;
import veldevia.trainlocator.model.SavedTrain;

/** Restores and stores the user preferences */
public class Preferences {

  /**
   * The keys for trains, stations and config all address the same "train_preferences" file.
   */
  public static String PREF_KEY_SAVED_TRAINS = "saved_trains";
  public static String PREF_KEY_RECENT_STATIONS = "recent_stations";
  public static String PREF_KEY_RECENT_TRAINS = "recent_trains";
  public static String PREF_KEY_PREFERRED_CONFIG = "preferred_config_v1";

  private static SharedPreferences getAppSharedPreferences(Context context) {
    return context.getSharedPreferences("train_preferences", Context.MODE_PRIVATE);
  }

  /** Returns the trains stored under the given key in shared preferences */
  static List<SavedTrain> getSavedTrainPreferences(Context context, String trainType) {
    List<SavedTrain> listFromPreferences = new ArrayList<>();
    // A missing key yields "", which returns an empty, modifiable list.
    String trainString = getAppSharedPreferences(context).getString(trainType, "");
    if (!trainString.isEmpty()) {
      // For example, "12345,0;67890,1;" splits into two entries, because split drops the trailing
      // empty piece.
      List<String> splittedTrainList = Arrays.asList(trainString.split(";"));
      for (String trainNumberWithIndex : splittedTrainList) {
        List<String> trainAndIndex = Arrays.asList(trainNumberWithIndex.split(","));
        // Entries without a comma, or whose index is not an integer, are skipped rather than
        // failing the whole load.
        if (trainAndIndex.size() >= 2) { // Skip malformed entries
          try {
            SavedTrain trainInfo = new SavedTrain(trainAndIndex.get(0),
                Integer.parseInt(trainAndIndex.get(1)));
            listFromPreferences.add(trainInfo);
          } catch (NumberFormatException ignore) {
          }
        }
      }
    }
    return listFromPreferences;
  }

  /** Returns a list of recently searched stations from shared preferences */
  static List<String> getSavedStationPreferences(Context context, String stationType) {
    // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList, which lets AppData
    // add to and remove from the result.
    String stations = getAppSharedPreferences(context).getString(stationType, "");
    if (!stations.isEmpty())
      return new ArrayList<>(Arrays.asList(stations.split(";")));
    else
      return new ArrayList<>();
  }

  /** Saves the trains to the shared preferences */
  static void saveTrainPreferences(Context context, String trainType, List<SavedTrain> trainList) {
    String trainsString = "";
    for (SavedTrain savedTrain : trainList) {
      // The train number is trimmed before writing, so surrounding spaces are not stored.
      trainsString += (savedTrain.mTrainNumber.trim() + "," + savedTrain.mStartDateIndex + ";");
    }
    getAppSharedPreferences(context).edit().putString(trainType, trainsString).apply();
  }

  /** Saves the recently searched stations to the shared preferences */
  static void saveStationPreferences(Context context, String stationType,
                                     List<String> stationList) {
    String stationsString = "";
    for (String station : stationList) {
      stationsString += (station + ";");
    }
    getAppSharedPreferences(context).edit().putString(stationType, stationsString).apply();
  }

  public static void savePreferredConfig(Context context, Config config){
    Gson gson = new Gson();
    // A null config is written as the JSON text "null", which reads back as a null Config.
    String output = gson.toJson(config);
    getAppSharedPreferences(context).edit().putString(PREF_KEY_PREFERRED_CONFIG, output).apply();
  }

  static Config getPreferredConfig(Context context){
    Config config = null;
    // A missing key yields null. JSON that fails to parse is swallowed, so the caller also
    // receives null.
    String savedPref = getAppSharedPreferences(context).getString(PREF_KEY_PREFERRED_CONFIG, null);
    if (savedPref != null) {
      try{
        config = new Gson().fromJson(savedPref,Config.class);
      } catch (Exception ignore){
      }
    }
    return config;
  }

}
