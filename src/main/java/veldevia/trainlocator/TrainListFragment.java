/*
 * Holds the list for two tabs; subclasses supply the data, row layout, button ids and click
 * handling through four hooks. The adapter calls getTrains on every count and bind, so the rows
 * always follow the current AppData list. The view fields exist only between onCreateView and
 * onDestroyView. The host refreshes the list with notifyDatasetChanged and scrollToTop, which do
 * nothing outside that span.
 */
package veldevia.trainlocator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import veldevia.trainlocator.dataprovider.AppData;
import veldevia.trainlocator.model.SavedTrain;

/**
 * The list shared by the saved and recent trains tabs. A row shows the train, its date and its
 * short status; a click on a row button or elsewhere on the row goes to onTrainInteraction.
 */
abstract class TrainListFragment extends Fragment {

    /**
     * Null whenever the fragment has no view; scrollToTop checks for that.
     */
    RecyclerView mRecyclerView;
    private TrainsAdapter mAdapter;

    /** The list shown; read at each use, since AppData may hold a new list. */
    abstract List<SavedTrain> getTrains();

    /**
     * The layout must contain train_name, train_date and train_status. The ViewHolder looks them
     * up and uses them without null checks.
     */
    abstract int getRowLayout();

    /**
     * Ids of views inside the row layout that get the same click listener as the row itself.
     */
    abstract int[] getRowButtonIds();

    /**
     * Gets the clicked view, either the row or one of its buttons, so the handler can tell which
     * was pressed.
     */
    abstract void onTrainInteraction(View view, SavedTrain train);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        mRecyclerView = view.findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        mAdapter = new TrainsAdapter();
        mRecyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references after the view is destroyed keeps the fragment from holding
        // a dead view tree. notifyDatasetChanged and scrollToTop then do nothing until
        // onCreateView runs again.
        mRecyclerView = null;
        mAdapter = null;
    }

    /** Safe before the list's view exists. */
    public void notifyDatasetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void scrollToTop() {
        if (mRecyclerView != null) {
            mRecyclerView.scrollToPosition(0);
        }
    }

    class TrainsAdapter extends RecyclerView.Adapter<TrainsAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(getRowLayout(), parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The start date index must be 0 or less, and its negation must be less than the
            // length of datesList. For example, -2 shows datesList[2], the day before yesterday.
            final SavedTrain train = getTrains().get(position);
            // The localized name is keyed by the stored suggestion text. When no entry exists, the
            // raw suggestion is shown.
            String localizedName = AppData.gTrainsSuggestionLocalizedMap.get(train.mTrainNumber);
            holder.mName.setText(localizedName != null ? localizedName : train.mTrainNumber);
            // The start date index is 0 for today and negative for the days before.
            holder.mDate.setText(AppData.datesList[-train.mStartDateIndex]);
            // While a fetch is running, the loading text replaces any older status.
            if (train.mIsLoading) {
                holder.mStatus.setText(R.string.loading);
            } else {
                holder.mStatus.setText(train.mCurrentStatus);
            }
            // One listener serves the row and all its buttons. The view it passes on tells
            // onTrainInteraction which one was pressed.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTrainInteraction(v, train);
                }
            };
            holder.itemView.setOnClickListener(listener);
            // Listeners are set again on each bind, so a recycled row reports the train it
            // currently shows.
            for (int id : getRowButtonIds()) {
                holder.itemView.findViewById(id).setOnClickListener(listener);
            }
        }

        @Override
        public int getItemCount() {
            return getTrains().size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView mName;
            final TextView mDate;
            final TextView mStatus;

            ViewHolder(View view) {
                super(view);
                mName = view.findViewById(R.id.train_name);
                mDate = view.findViewById(R.id.train_date);
                mStatus = view.findViewById(R.id.train_status);
            }
        }
    }
}
