package com.veldevia.vikslib.fragments;

/**
 * Holds the listener that AppData.retrieveHouseAds tells once the house ads have arrived.
 */
public class RecommendedAppsFragment {
    public interface OnRecommendedAppsFragmentInteractionListener {
        void onRecommendedAppsServerRequestCompleted();
    }
}
