/*
 * Keeps a process-wide, synchronized list of open screens, oldest at index 0 and newest at the
 * end, plus the one loading dialog currently shown. Screens are added as they open and dropped
 * either alone or in ranges. Range removals also finish each removed activity, while a removal
 * through removeActivityHistory only forgets it. Lookups by screen name search from the newest
 * entry down, so the most recent match wins.
 */
package b4;

import android.app.Activity;
import android.app.Dialog;

import java.util.ArrayList;

import k4.Logger2;

/**
 * The app's screens in the order they were opened, each under its class id and screen name.
 */
public class ActivityStack {
    private static ActivityStack instance = null;

    /**
     * Guarded by this object's lock; every public method that reads or changes it is synchronized.
     */
    private final ArrayList<Entry> stack = new ArrayList<Entry>();
    private Dialog loadingDialog = null;

    private static class Entry {
        final int classId;
        final String screenName;
        final Activity activity;

        Entry(int classId, String screenName, Activity activity) {
            this.classId = classId;
            this.screenName = screenName;
            this.activity = activity;
        }
    }

    public static synchronized ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public synchronized Activity getTopActivity() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
    }

    public synchronized void addActivity(int classId, String screenName, Activity activity) {
        stack.add(new Entry(classId, screenName, activity));
    }

    /**
     * Leaves the history and finishes the screen.
     */
    public void removeActivity(Activity activity) {
        // Not synchronized itself; the overload it calls takes the lock.
        removeActivity(activity, true);
    }

    public synchronized void removeActivity(Activity activity, boolean finish) {
        removeActivityHistory(activity);
        if (finish && !activity.isFinishing()) {
            activity.finish();
        }
    }

    public synchronized void removeActivityHistory(Activity activity) {
        // Walks backwards so removing an entry never shifts an index still to be visited, and
        // every entry for this activity is dropped.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).activity == activity) {
                stack.remove(i);
            }
        }
    }

    /**
     * Finishes the screens above the newest one named screenName; false when none has that name.
     */
    public synchronized boolean removeClearTopActivity(String screenName) {
        int index = indexOf(screenName);
        if (index < 0) return false;
        removeActivitiesAbove(index);
        return true;
    }

    /**
     * A page by its screen name, or by the file name at the end of it.
     */
    public synchronized Activity getPageInfo(String screenName, String unused) {
        int index = indexOf(screenName);
        return index < 0 ? null : stack.get(index).activity;
    }

    /**
     * Called only from synchronized methods, so the lock is already held. Example: an entry named
     * "www/main.html" matches both "www/main.html" and "main.html", but not "ain.html".
     */
    private int indexOf(String screenName) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            String name = stack.get(i).screenName;
            if (name.equals(screenName) || name.endsWith("/" + screenName)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int getActivityHistoryCount() {
        return stack.size();
    }

    public synchronized int getCurrentAcitvityIndex(Activity activity) {
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).activity == activity) return i;
        }
        return -1;
    }

    /**
     * Finishes the screens below the given index, keeping it and those above.
     */
    public synchronized void removeActivitiesUtilIndex(int index) {
        // Always takes the current first entry, since each removal shifts the rest down. Example:
        // with five entries and index 2, entries 0 and 1 are finished and the old entry 2 becomes
        // entry 0.
        for (int i = 0; i < index && !stack.isEmpty(); i++) {
            Entry entry = stack.remove(0);
            entry.activity.finish();
        }
    }

    private void removeActivitiesAbove(int index) {
        // Removes from the newest end: with four entries and index 1, entry 3 and then entry 2 are
        // finished, leaving two.
        while (stack.size() > index + 1) {
            Entry entry = stack.remove(stack.size() - 1);
            entry.activity.finish();
        }
    }

    public synchronized void printStack() {
        for (int i = 0; i < stack.size(); i++) {
            Entry entry = stack.get(i);
            Logger2.i("ActivityStack", "[" + i + "] classId[" + entry.classId + "] screenName[" + entry.screenName + "]");
        }
    }

    public synchronized void setLoadingDialog(Dialog dialog) {
        // Any dialog already held is dismissed first, so at most one is tracked.
        removeLoadingDialog();
        loadingDialog = dialog;
    }

    public synchronized void removeLoadingDialog() {
        if (loadingDialog != null) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                // the window that showed it is gone already
            }
            loadingDialog = null;
        }
    }
}
