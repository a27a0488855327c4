/*
 * Reads train and station lookup tables from a SQLite database that SQLiteAssetHelper opens from
 * the app's assets. getTrainsSuggestionMap builds two suggestion strings for each TrainsList row
 * and, as a side effect, appends each train number to AppData.gTrainNumbersList. getStationsMap
 * maps the first column of StationsList to the second.
 */
package veldevia.trainlocator.dataprovider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.HashMap;
import java.util.Map;

import veldevia.trainlocator.Constants;

public class TrainsDatabase extends SQLiteAssetHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "trainsinfo_v2.db";

    TrainsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);        
    }

    Map<String, String> getTrainsSuggestionMap(){
        SQLiteDatabase db = this.getReadableDatabase();
        Map<String, String> trainsSuggestionMap = new HashMap<>();
        // Column 1 is the default name column; column 5 replaces it in the display string when the
        // app language is Hindi.
        int index = 1;
        if (Constants.APP_LANGUAGE.equals("hi"))
            index = 5;
        Cursor result = db.rawQuery("SELECT * FROM TrainsList", null);
        while(result.moveToNext()){
            // Both strings read "col0 - name ( col2 - col3 )". The key always uses column 1, and
            // the value uses the chosen column.
            String minSuggestion = result.getString(0)+" - "+result.getString(index)+" ( "+result.getString(2)+" - "+result.getString(3)+" )";
            String maxSuggestion = result.getString(0)+" - "+result.getString(1)+" ( "+result.getString(2)+" - "+result.getString(3)+" )";
            trainsSuggestionMap.put(maxSuggestion,minSuggestion);
            // Train numbers are appended, not replaced, so each call adds another full set unless
            // the list was reset first.
            AppData.gTrainNumbersList.add(result.getString(0));
        }
        result.close();
        return trainsSuggestionMap;
    }

    Map<String, String> getStationsMap(){
        SQLiteDatabase db = this.getReadableDatabase();
        Map<String, String> stationsMap = new HashMap<>();
        Cursor result = db.rawQuery("SELECT * FROM StationsList", null);
        while(result.moveToNext()){
            // If a first-column value repeats, the later row overwrites the earlier one.
            stationsMap.put(result.getString(0),result.getString(1));
        }
        result.close();
        return stationsMap;
    }
 
}
