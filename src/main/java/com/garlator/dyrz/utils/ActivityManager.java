/*
 * Process-wide singleton map from screen name to activity. Screens register when created and
 * unregister when finishing, and closeAllActivity finishes every registered screen in insertion
 * order.
 */
package com.garlator.dyrz.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's registry of open flow screens, so that the end of a flow closes all of them.
 */
public class ActivityManager {
    private static final ActivityManager sInstance = new ActivityManager();
    private final Map<String, Activity> mActivities = new LinkedHashMap<String, Activity>();

    public static ActivityManager getInstance() {
        return sInstance;
    }

    public void putActivity(String name, Activity activity) {
        mActivities.put(name, activity);
    }

    public void closeActivity(String name) {
        mActivities.remove(name);
    }

    public void closeAllActivity() {
        // Copies the values and clears the map before finishing, so a finish path that calls
        // closeActivity never changes the map during the loop.
        List<Activity> activities = new ArrayList<Activity>(mActivities.values());
        mActivities.clear();
        for (Activity activity : activities) {
            activity.finish();
        }
    }
}
