package com.alvevel.tools;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the open screens. BaseActivity adds itself in onCreate and removes itself in onDestroy.
 */
public class ActivityUtil {
    private static ActivityUtil instance;
    private final List<Activity> activities = new ArrayList<>();

    public static synchronized ActivityUtil getInstance() {
        if (instance == null) {
            instance = new ActivityUtil();
        }
        return instance;
    }

    private ActivityUtil() {
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every tracked screen but keeps the process, so a caller may start a new screen
     * right after. Iterates over a copy because onDestroy calls removeActivity.
     */
    public void clearActivity() {
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public void exitSystem() {
        clearActivity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
