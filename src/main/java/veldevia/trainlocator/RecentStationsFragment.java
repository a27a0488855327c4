/*
 * Lists the recent live station searches straight from the shared AppData list. The adapter reads
 * the list on every count and bind, so after the list changes the host calls notifyDatasetChanged.
 * Each row splits its stored string into source, destination and duration, and shows them. A click
 * passes those three parts to the host activity, which must implement
 * OnRecentStationsListFragmentInteractionListener.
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

import veldevia.trainlocator.dataprovider.AppData;

/**
 * The recent live station searches, AppData.gRecentlySearchedStations, each stored as
 * "src,dst,dur"; a click on a row hands its three parts to the host's listener.
 */
public class RecentStationsFragment extends Fragment {

    /**
     * Null until onCreateView runs.
     */
    private StationsAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // Draws a divider between the rows.
        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        mAdapter = new StationsAdapter();
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    /** Safe before the list's view exists. */
    public void notifyDatasetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public interface OnRecentStationsListFragmentInteractionListener {
        void onRecentStationsListFragmentInteraction(View view, String src, String dst, String dur);
    }

    class StationsAdapter extends RecyclerView.Adapter<StationsAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recent_station_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The destination may be empty, so the split keeps the empty middle part.
            final String[] parts = AppData.gRecentlySearchedStations.get(position).split(",", -1);
            // Each entry needs at least two commas, or parts[2] is out of range. For example,
            // "NDLS,,4" shows "NDLS (4 hours)", and "NDLS,BCT,4" shows "NDLS → BCT (4 hours)".
            String destination = parts[1].isEmpty() ? "" : " → " + parts[1];
            holder.mText.setText(parts[0] + destination + " (" + parts[2] + " " + getString(R.string.hours) + ")");
            // The listener captures this bind's parts, so a recycled row reports the entry it now
            // shows. If the host activity does not implement the listener interface, the cast
            // throws on click.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OnRecentStationsListFragmentInteractionListener) requireActivity())
                            .onRecentStationsListFragmentInteraction(v, parts[0], parts[1], parts[2]);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The size is read from AppData each time, so an emptied list shows no rows without
            // any further state here.
            return AppData.gRecentlySearchedStations.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView mText;

            ViewHolder(View view) {
                super(view);
                mText = view.findViewById(R.id.recent_station_text);
            }
        }
    }
}
