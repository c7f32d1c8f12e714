// Stand-in for Firebase Analytics (com.google.firebase.analytics, a tracking service): takes the
// events and screens and sends nothing.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

    public static final class Event {
        public static final String SELECT_CONTENT = "select_content";
        public static final String VIEW_ITEM = "view_item";

        private Event() {
        }
    }

    public static final class Param {
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_NAME = "item_name";

        private Param() {
        }
    }

    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    /**
     * The context is ignored; the library uses it to reach the app's single instance.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    /**
     * Empty body here, while the library logs the event and uploads it to Firebase.
     */
    public void logEvent(String name, Bundle params) {
    }

    /**
     * Empty body here, while the library records the screen for its reports.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
    }
}
