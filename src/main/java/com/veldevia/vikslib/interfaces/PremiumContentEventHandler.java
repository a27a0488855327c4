package com.veldevia.vikslib.interfaces;

/**
 * Told by the premium content dialog when the user asks to watch the rewarded video.
 */
public interface PremiumContentEventHandler {
    void onVideoWatchClicked();
}
