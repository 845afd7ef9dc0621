// Stand-in for the SessionM rewards SDK, which no registry here serves: the rewards service isn't
// here, so an action is only logged.
package com.sessionm.api;

import android.util.Log;

public class SessionM {
    private static final SessionM INSTANCE = new SessionM();

    public static SessionM getInstance() {
        return INSTANCE;
    }

    public void logAction(String action) {
        Log.i("SessionM", action);
    }
}
