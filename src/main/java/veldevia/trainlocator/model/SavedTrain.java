package veldevia.trainlocator.model;

import android.text.SpannableStringBuilder;

/**
 * A train of the saved or recent list: its suggestion text and its start date as a day offset
 * (0 today, -1 yesterday, ...), with the last short status fetched for it.
 */
public class SavedTrain {
    public String mTrainNumber;
    public String mBoardingStation = "";
    public int mStartDateIndex;
    public boolean mIsLoading;
    public SpannableStringBuilder mCurrentStatus;
    public String mAnnouncementStatus;

    public SavedTrain(String trainNumber, int startDateIndex) {
        mTrainNumber = trainNumber;
        mStartDateIndex = startDateIndex;
    }
}
