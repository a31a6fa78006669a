// Stand-in for Google Analytics v2's Tracker, which no registry serves: a view is only logged.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
    public void sendView(String view) {
        Log.d("Tracker", "view " + view);
    }
}
