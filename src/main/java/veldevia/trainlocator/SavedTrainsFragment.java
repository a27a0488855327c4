/*
 * Fills TrainListFragment's hooks for the saved trains tab with AppData.gSavedTrains, its row
 * layout and row buttons, and sends clicks to the host.
 */
package veldevia.trainlocator;

import android.view.View;

import java.util.List;

import veldevia.trainlocator.dataprovider.AppData;
import veldevia.trainlocator.model.SavedTrain;

/** The saved trains tab: the list of AppData.gSavedTrains; its host implements the listener. */
public class SavedTrainsFragment extends TrainListFragment {

    @Override
    List<SavedTrain> getTrains() {
        return AppData.gSavedTrains;
    }

    @Override
    int getRowLayout() {
        return R.layout.saved_train_item;
    }

    @Override
    int[] getRowButtonIds() {
        // Each id must be present in saved_train_item, because the base adapter sets click
        // listeners on them without null checks.
        return new int[] {R.id.refreshStatusButton, R.id.listMenuButton, R.id.savedTrainListTTSButton};
    }

    /**
     * The host activity must implement OnListFragmentInteractionListener; otherwise the cast fails
     * on the first click.
     */
    @Override
    void onTrainInteraction(View view, SavedTrain train) {
        ((OnListFragmentInteractionListener) requireActivity()).onListFragmentInteraction(view, train);
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(View view, SavedTrain item);
    }
}
