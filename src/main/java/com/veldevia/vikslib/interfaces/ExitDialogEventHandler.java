package com.veldevia.vikslib.interfaces;

/**
 * Told by the exit dialog when the user leaves the app.
 */
public interface ExitDialogEventHandler {
    void onExitApplication();
}
