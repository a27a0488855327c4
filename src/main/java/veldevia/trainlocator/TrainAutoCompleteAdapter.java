package veldevia.trainlocator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import veldevia.trainlocator.dataprovider.AppData;

/**
 * Train suggestions: a row shows the localized form of the suggestion, while the text put into
 * the box stays the suggestion itself, which the train number is read from.
 */
class TrainAutoCompleteAdapter extends ArrayAdapter<String> {

    TrainAutoCompleteAdapter(Context context, int resource, List<String> suggestions) {
        super(context, resource, suggestions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        String localized = AppData.gTrainsSuggestionLocalizedMap.get(getItem(position));
        if (localized != null) {
            view.setText(localized);
        }
        return view;
    }
}
