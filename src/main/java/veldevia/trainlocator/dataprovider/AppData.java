/*
 * Holds process-wide static state: station and train lookup data read from the bundled database,
 * saved and recent trains and stations mirrored to shared preferences, the active config and
 * search counters. The initialize methods fill a field only when it is null or empty, so repeated
 * calls are cheap; initializeStationsSuggestionsList reads gStationsMap, so it produces nothing
 * until initializeGlobalData has loaded that map. Every add, remove and move method edits a list
 * in memory and then writes the whole list back through Preferences, keeping the stored copy in
 * step. clearLanguageSpecificData drops localized data and the stored config so that the next
 * initialize calls reload them.
 */
package veldevia.trainlocator.dataprovider;

import android.content.Context;
import android.text.SpannableStringBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import veldevia.trainlocator.Constants;
import veldevia.trainlocator.R;
import veldevia.trainlocator.model.Config;
import veldevia.trainlocator.model.LiveStationStatusConfig;
import veldevia.trainlocator.model.LiveTrainStatusConfig;
import veldevia.trainlocator.model.MySpaceData;
import veldevia.trainlocator.model.NewsArticle;
import veldevia.trainlocator.model.SavedTrain;
import veldevia.trainlocator.model.TrainSearchRequestLog;
import veldevia.trainlocator.model.UsefulLink;

/** This class maintains global data which can persist for the lifetime of application launch */
public class AppData {

  /**
   * Set when the class loads and set again whenever initializeTrainsList loads the train
   * suggestions.
   */
  public static Long gLaunchTimestamp = System.currentTimeMillis();
  public static Map<String, String> gStationsMap = new HashMap<>();
  public static List<String> gStationsSuggestionList = new ArrayList<>();
  public static List<String> gTrainNumbersList = new ArrayList<>();
  public static List<String> gTrainsSuggestionList = new ArrayList<>();
  /**
   * Keys are suggestions built with the name in column 1; values are the display form, whose name
   * column depends on Constants.APP_LANGUAGE. The keys also become gTrainsSuggestionList.
   */
  public static Map<String, String> gTrainsSuggestionLocalizedMap = new HashMap<>();
  public static List<SavedTrain> gSavedTrains = new ArrayList<>();
  public static List<SavedTrain> gRecentlySearchedTrains = new ArrayList<>();
  public static List<String> gRecentlySearchedStations = new ArrayList<>();
  /**
   * Filled by initializeDatesList: slot 0 is today, and each later slot is one day further back.
   */
  public static String[] datesList = new String[4];
  public static int gTotalSearches = 0;
  public static int gFailedSearches = 0;
  public static Map<String, TrainSearchRequestLog> gTrainSearchRequests = new HashMap<>();
  public static List<NewsArticle> gNewsArticlesList = new ArrayList<>();
  public static List<NewsArticle> gKnowledgeBaseList = new ArrayList<>();
  public static List<UsefulLink> gUsefulLinksList = new ArrayList<>();
  public static MySpaceData gMySpaceData = null;
  public static Config gConfig = null;
  public static Config gServerConfig = null;
  public static LiveTrainStatusConfig gLiveTrainStatusConfig = null;
  public static LiveStationStatusConfig gLiveStationStatusConfig = null;
  /**
   * Keyed by URL. clearLanguageSpecificData clears this map in place instead of replacing it, so
   * any other holder of this reference also sees it emptied.
   */
  public static Map<String, Map<String, String>> gCookiesForUrl = new HashMap<>();


  /**
   * Loads the preferred config, the useful links and the stations map if they are not loaded yet.
   */
  public static void initializeGlobalData(Context context) {

    // The stored config is read only while gConfig is null. processConfig must run right after it
    // so the live train and station configs are derived from the new value.
    if (gConfig == null) {
      gConfig = Preferences.getPreferredConfig(context);
      processConfig();
    }

    // Constants.APP_LANGUAGE chooses between the Hindi and the default link sets.
    if (gUsefulLinksList.isEmpty()) {
      initializeUsefulLinks(context, Constants.APP_LANGUAGE);
    }

    // The database is opened only when the map is empty. Afterwards the map holds the first column
    // of StationsList mapped to the second.
    if (gStationsMap.isEmpty()) {
      TrainsDatabase db = new TrainsDatabase(context);
      gStationsMap = db.getStationsMap();
    }

  }

  /**
   * Lazy loaded saved stations based on the context
   */
  public static void initializeSavedStations(Context context) {
    // The list is reloaded only when it is empty. After the last entry is removed the stored
    // string is also empty, so a reload still yields an empty list.
    if (gRecentlySearchedStations.isEmpty())
      gRecentlySearchedStations = Preferences.getSavedStationPreferences(context,
          Preferences.PREF_KEY_RECENT_STATIONS);
  }

  /**
   * Lazy loaded saved trains based on the context
   */
  public static void initializeSavedTrains(Context context) {
    // Saved and recent trains are checked separately, so one list can be loaded while the other
    // already exists.
    if (gSavedTrains.isEmpty())
      gSavedTrains = Preferences.getSavedTrainPreferences(context, Preferences
          .PREF_KEY_SAVED_TRAINS);
    if (gRecentlySearchedTrains.isEmpty())
      gRecentlySearchedTrains = Preferences.getSavedTrainPreferences(context, Preferences
          .PREF_KEY_RECENT_TRAINS);

  }

  /**
   * Builds entries of the form value + "- " + key, so key "ABC" with value "Central" gives
   * "Central- ABC". The order follows HashMap iteration and is unspecified. The result is empty if
   * gStationsMap has not been loaded.
   */
  public static void initializeStationsSuggestionsList() {
    if (gStationsSuggestionList.isEmpty()) {
      for (Map.Entry<String, String> entry : gStationsMap.entrySet()) {
        gStationsSuggestionList.add(entry.getValue() + "- " + entry.getKey());
      }
    }
  }

  /**
   * Besides returning the map, getTrainsSuggestionMap appends every train number to
   * gTrainNumbersList. The suggestion list is taken from the map's keys, so its order is
   * unspecified.
   */
  public static void initializeTrainsList(Context context) {
    if (gTrainsSuggestionLocalizedMap.isEmpty()) {
      TrainsDatabase db = new TrainsDatabase(context);
      gTrainsSuggestionLocalizedMap = db.getTrainsSuggestionMap();
      gTrainsSuggestionList = new ArrayList<>(gTrainsSuggestionLocalizedMap.keySet());
      gLaunchTimestamp = System.currentTimeMillis();
    }
  }

  /**
   * Generate a list of dates to be presented in dropdown. This list is language specific.
   */
  public static void initializeDatesList(Context context){

    /** Array of dates -Today, Yesterday, x1, x2 to search for */
    Calendar calendar = Calendar.getInstance();
    // The label comes from a localized string, but the date uses Locale.US, so month abbreviations
    // stay English in every app language. The "MMM-dd" pattern gives a short month followed by a
    // two-digit day.
    String date0 = context.getString(R.string.today)
        + "- "
        + new SimpleDateFormat("MMM-dd",  Locale.US).format(calendar.getTime());
    // Each add of -1 day moves the same Calendar back one day; month and year rollover are handled
    // by Calendar.
    calendar.add(Calendar.DATE, -1);
    String date1 = context.getString(R.string.yesterday) + "- "
        + new SimpleDateFormat("MMM-dd", Locale.US).format(calendar.getTime());
    calendar.add(Calendar.DATE, -1);
    // The two oldest entries carry no "Today" or "Yesterday" label, only the date.
    String date2 = new SimpleDateFormat("MMM-dd", Locale.US).format(calendar.getTime());
    calendar.add(Calendar.DATE, -1);
    String date3 = new SimpleDateFormat("MMM-dd", Locale.US).format(calendar.getTime());
    datesList[0] = date0;
    datesList[1] = date1;
    datesList[2] = date2;
    datesList[3] = date3;
  }

  /** Sets status for a particular train to be displayed in Train Status or Saved Trains screen */
  public static void setStatusForTrain(List<SavedTrain> trainList, SavedTrain train,
                                       Map<String, Object> searchRes) {
    // A match needs both the train number and the start date index to be equal. Only the first
    // match is updated, and nothing happens if there is none. searchRes must map "display_status"
    // to a SpannableStringBuilder, or the cast throws; a missing key sets the field to null.
    for (SavedTrain tr : trainList) {
      if (tr.mTrainNumber.equals(train.mTrainNumber) && tr.mStartDateIndex == train.mStartDateIndex
          ) {
        tr.mIsLoading = false;
        tr.mCurrentStatus = (SpannableStringBuilder) searchRes.get("display_status");
        tr.mAnnouncementStatus = (String) searchRes.get("announcement_status");
        break;
      }
    }
  }

  // Saved trains routines

  /**
   * Add a saved train at index i in the list
   */
  public static void addSavedTrainAtIndex(Context context, int index, SavedTrain savedTrain) {
    // The index must lie between 0 and size, or add throws before anything is saved.
    gSavedTrains.add(index, savedTrain);
    Preferences.saveTrainPreferences(context, Preferences.PREF_KEY_SAVED_TRAINS, gSavedTrains);
  }

  /**
   * Remove a saved train at index i in the list.
   */
  public static void removeSavedTrainAtIndex(Context context, int index) {
    gSavedTrains.remove(index);
    Preferences.saveTrainPreferences(context, Preferences.PREF_KEY_SAVED_TRAINS, gSavedTrains);
  }

  /**
   * Add a recently searched train at index i in the list, keeping at most 25 entries
   */
  public static void addRecentTrainAtIndex(Context context, int index, SavedTrain recentTrain) {
    // After inserting, a size of 26 drops the entry at index 25, the last one. When inserting at
    // 0, a list holding 25 entries loses its oldest entry and stays at 25.
    gRecentlySearchedTrains.add(index, recentTrain);
    if (gRecentlySearchedTrains.size() > 25) {
      gRecentlySearchedTrains.remove(25);
    }
    Preferences.saveTrainPreferences(context, Preferences.PREF_KEY_RECENT_TRAINS,
        gRecentlySearchedTrains);
  }

  /**
   * Remove a recently searched train at index i in the list.
   */
  public static void removeRecentTrainAtIndex(Context context, int index) {
    gRecentlySearchedTrains.remove(index);
    Preferences.saveTrainPreferences(context, Preferences.PREF_KEY_RECENT_TRAINS,
        gRecentlySearchedTrains);
  }

  /**
   * Move a saved train in the list to the first position.
   */
  public static void moveSavedTrainIndexToFirst(Context context, int index) {
    // Index 0 is already first, so nothing changes and nothing is written to preferences.
    if (index == 0)
      return;
    // The item is fetched before it is removed. Re-adding it at 0 shifts the entries that were
    // before it down by one.
    SavedTrain savedTrain = gSavedTrains.get(index);
    gSavedTrains.remove(index);
    gSavedTrains.add(0, savedTrain);
    Preferences.saveTrainPreferences(context, Preferences.PREF_KEY_SAVED_TRAINS, gSavedTrains);
  }

  /**
   * Move a recent train in the list to the first position.
   */
  public static void moveRecentTrainIndexToFirst(Context context, int index) {
    if (index == 0)
      return;
    SavedTrain recentTrain = gRecentlySearchedTrains.get(index);
    gRecentlySearchedTrains.remove(index);
    gRecentlySearchedTrains.add(0, recentTrain);
    Preferences.saveTrainPreferences(context, Preferences.PREF_KEY_RECENT_TRAINS,
        gRecentlySearchedTrains);
  }

  // Saved stations routines

  /**
   * Add a recently searched station at index i in the list, keeping at most 5 entries.
   */
  public static void addRecentStationAtIndex(Context context, int index, String station) {
    // The same cap as for recent trains applies, here 5: a sixth entry removes the item at index
    // 5.
    gRecentlySearchedStations.add(index, station);
    if (gRecentlySearchedStations.size() > 5) {
      gRecentlySearchedStations.remove(5);
    }
    Preferences.saveStationPreferences(context, Preferences.PREF_KEY_RECENT_STATIONS,
        gRecentlySearchedStations);
  }

  /**
   * Remove a recently searched station at index i in the list
   */
  public static void removeRecentStationAtIndex(Context context, int index) {
    gRecentlySearchedStations.remove(index);
    Preferences.saveStationPreferences(context, Preferences.PREF_KEY_RECENT_STATIONS,
        gRecentlySearchedStations);
  }

  /**
   * Returns "" when no live train config is loaded or the key is absent, so callers such as
   * processConfig can split the result without a null check on those paths.
   */
  public static String getLiveTrainStatusConfigDetail(String key){
    if(gLiveTrainStatusConfig != null && gLiveTrainStatusConfig.details.containsKey(key))
      return gLiveTrainStatusConfig.details.get(key);
    else return "";
  }

  public static String getLiveStationStatusConfigDetail(String key){
    if(gLiveStationStatusConfig != null && gLiveStationStatusConfig.details.containsKey(key))
      return gLiveStationStatusConfig.details.get(key);
    else return "";
  }

  /**
   * Only the first element of each config list is used. gLiveTrainStatusConfig is assigned before
   * the detail lookups because getLiveTrainStatusConfigDetail reads from that field. A missing
   * "positives" or "negatives" detail gives "".split(","), which is a one-element list holding an
   * empty string.
   */
  public static void processConfig() {
    if (gConfig == null)
      return;
    if (gConfig.liveTrain != null && gConfig.liveTrain.size() > 0) {
      gLiveTrainStatusConfig = gConfig.liveTrain.get(0);
      gLiveTrainStatusConfig.positiveLabels =
          Arrays.asList(getLiveTrainStatusConfigDetail("positives").split(","));
      gLiveTrainStatusConfig.negativeLabels =
          Arrays.asList(getLiveTrainStatusConfigDetail("negatives").split(","));
    }
    if (gConfig.liveStation != null && gConfig.liveStation.size() > 0) {
      gLiveStationStatusConfig = gConfig.liveStation.get(0);
    }
  }

  /**
   * The list is cleared first, so each call leaves exactly five links. "hi" selects the Hindi
   * pages, and any other language gets the default set.
   */
  private static void initializeUsefulLinks(Context context, String lang) {
    gUsefulLinksList.clear();
    if (lang.equals("hi")){
      gUsefulLinksList.add(new UsefulLink("PNRStatus", context.getString(R.string.link_pnr_status),
          "","https://runningstatus.in/hindi/pnrstatus", "pnr_check"));
      gUsefulLinksList.add(new UsefulLink("SeatAvailability", context.getString(R.string.link_seat_availability),
          "", "http://www.indianrail.gov.in/enquiry/SEAT/SeatAvailability.html?locale=hi", "seat_availability"));
      gUsefulLinksList.add(new UsefulLink("TrainsBWNStations", context.getString(R.string.link_trains_bn_stations),
          "","https://runningstatus.in/hindi/trains", "trains_between_stations"));
      gUsefulLinksList.add(new UsefulLink("FareEnquiry", context.getString(R.string.link_fare_enquiry),
          "", "http://www.indianrail.gov.in/enquiry/FARE/FareEnquiry.html?locale=hi", "fare_enquiry"));
      gUsefulLinksList.add(new UsefulLink("TicketBooking", context.getString(R.string.link_ticket_booking),
          "", "https://www.irctc.co.in", "ticket_booking"));
    }
    else {
      gUsefulLinksList.add(new UsefulLink("PNRStatus", context.getString(R.string.link_pnr_status),
          "", "http://www.indianrail.gov.in/enquiry/PNR/PnrEnquiry.html", "pnr_check"));
      gUsefulLinksList.add(new UsefulLink("SeatAvailability", context.getString(R.string.link_seat_availability),
          "", "http://www.indianrail.gov.in/enquiry/SEAT/SeatAvailability.jsp","seat_availability"));
      gUsefulLinksList.add(new UsefulLink("TrainsBWNStations", context.getString(R.string.link_trains_bn_stations),
          "","https://runningstatus.in/trains","trains_between_stations"));
      gUsefulLinksList.add(new UsefulLink("FareEnquiry", context.getString(R.string.link_fare_enquiry),
          "", "http://www.indianrail.gov.in/enquiry/FARE/FareEnquiry.html", "fare_enquiry"));
      gUsefulLinksList.add(new UsefulLink("TicketBooking", context.getString(R.string.link_ticket_booking),
          "", "https://www.irctc.co.in","ticket_booking"));
    }
  }

  /**
   * Most lists and maps are replaced with new instances, so references held elsewhere keep their
   * old contents. Stations, saved and recent lists are left alone. Saving a null config makes
   * getPreferredConfig return null, so initializeGlobalData reloads nothing from storage.
   */
  public static void clearLanguageSpecificData(Context context){
    gTrainNumbersList = new ArrayList<>();
    gTrainsSuggestionList = new ArrayList<>();
    gTrainsSuggestionLocalizedMap = new HashMap<>();
    gNewsArticlesList = new ArrayList<>();
    gKnowledgeBaseList = new ArrayList<>();
    gUsefulLinksList = new ArrayList<>();
    gConfig = null;
    gServerConfig = null;
    gLiveTrainStatusConfig = null;
    gLiveStationStatusConfig = null;
    gCookiesForUrl.clear();
    Preferences.savePreferredConfig(context, null);
  }

}
