package fr.lorvazo.genealogy;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application: holds the one analytics Tracker that MainActivity sends its screen views to.
 */
public class GenApp extends Application {

    private Tracker mTracker;

    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
