/*
 * Fills TrainListFragment's hooks for the recent trains tab: its list, its row layout, the buttons
 * on a row, and where clicks go.
 */
package veldevia.trainlocator;

import android.view.View;

import java.util.List;

import veldevia.trainlocator.dataprovider.AppData;
import veldevia.trainlocator.model.SavedTrain;

/** The recent trains tab: the list of AppData.gRecentlySearchedTrains; its host implements the listener. */
public class RecentTrainsFragment extends TrainListFragment {

    @Override
    List<SavedTrain> getTrains() {
        return AppData.gRecentlySearchedTrains;
    }

    @Override
    int getRowLayout() {
        return R.layout.recent_train_item;
    }

    @Override
    int[] getRowButtonIds() {
        // Every one of these ids must exist in recent_train_item, since the base class sets
        // listeners on them without null checks.
        return new int[] {R.id.recentTrainRefreshStatusButton, R.id.recentTrainListMenuButton,
                R.id.recentTrainListTTSButton};
    }

    /**
     * The host activity must implement OnRecentTrainsListFragmentInteractionListener, or the cast
     * throws on click.
     */
    @Override
    void onTrainInteraction(View view, SavedTrain train) {
        ((OnRecentTrainsListFragmentInteractionListener) requireActivity())
                .onRecentTrainsListFragmentInteraction(view, train);
    }

    public interface OnRecentTrainsListFragmentInteractionListener {
        void onRecentTrainsListFragmentInteraction(View view, SavedTrain item);
    }
}
