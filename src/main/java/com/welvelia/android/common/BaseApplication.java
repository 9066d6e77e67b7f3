package com.welvelia.android.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import com.welvelia.android.tools.intent.IntentUtils;
import com.welvelia.android.storage.StorageCallback;

import java.lang.ref.WeakReference;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts started activities to tell foreground from background, and opens URLs through a
 * history-keeping navigation unless a subclass sets its own.
 */
public abstract class BaseApplication extends Application implements Navigation, StorageCallback {
    private static final String TAG = null;


    private Navigator navigator;

    private WeakReference<Activity> currentActivity;
    @Deprecated
    private boolean backgroundFlag = false;

    protected Navigation navigation = null;

    /**
     * Started-but-not-stopped activities; 0 means background. It stays correct only if every
     * activityStarted is matched by one activityStopped.
     */
    private AtomicInteger activeCount = new AtomicInteger(0);

    public BaseApplication() {
        super();
    }

    /**
     * Created on first use, so getBaseUrl() must already return its value here; a subclass can
     * assign navigation beforehand to replace it.
     */
    public Navigation getNavigation() {
        if (navigation == null) {
            navigation = new BrowserNavigation(this, getBaseUrl());
        }
        return navigation;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<Activity>(activity);
    }

    public void setNavigator(Navigator aNavigator) {
        navigator = aNavigator;
    }

    @Override
    public void openUrl(String aUrl) {
        getNavigation().openUrl(aUrl);
    }

    /**
     * Check if the opened URL is recorded in the navigation history.
     * @param url The opened url
     * @param extras The extras of the opened url
     * @return true to record the url in the history
     */
    public boolean allowOpen(String url, Bundle extras) {
        return true;
    }

    public abstract String getBaseUrl();

    /**
     * Drops the stored reference whatever activity is passed.
     */
    public void clearCurrentActivity(Activity activity) {
        currentActivity = null;
    }


    @Override
    public void openUrlWithExtras(String aUrl, Bundle extras) {
        getNavigation().openUrlWithExtras(aUrl, extras);
    }


    public Navigator getNavigator() {
        return navigator;
    }

    /**
     * Notify activity start for background detection.
     */
    public void activityStarted() {
        // Only the 0 to 1 transition cancels the alarm; further starts leave it alone.
        if (activeCount.incrementAndGet() == 1) {
            cancelBackgroundAlarm();
            onForeground();
        }
    }

    /**
     * Notify activity stop for background detection.
     */
    public void activityStopped() {
        // Only the 1 to 0 transition schedules the alarm.
        if (activeCount.decrementAndGet() == 0) {
            scheduleBackgroundAlarm();
            onBackground();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        onStarted();
    }

    /** Called once the application is created. */
    public void onStarted() {
    }

    /** Called when the first activity starts, coming back from background. */
    public void onForeground() {
    }

    /** Called when the last started activity stops. */
    public void onBackground() {
    }

    /** Called by the app manager when its check chain starts. */
    public void onAppManagerStart() {
    }

    /** Called when the app manager's check chain has ended. */
    public void onInitialized() {
    }

    /***
     * Give the current running activity count (each activity is considered running between
     * calls to onStart and onStop).
     *
     * @return The current count (0 if in background)
     */
    public int getActiveCount() {
        return activeCount.get();
    }

    /***
     * Tells whether the application is running in foreground.
     *
     * @return True if running (foreground)
     */
    public boolean hasActiveActivity() {
        return getActiveCount() > 0;
    }

    /***
     * Cancel alarm that makes applications close after a specific delay elapsed in background.
     */
    public void cancelBackgroundAlarm() {
        // The intent, package and request code 0 must match scheduleBackgroundAlarm so the same
        // PendingIntent is found and cancelled.
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        final Intent receiverIntent = new Intent("com.welvelia.android.common.BACKGROUND");
        IntentUtils.setPackage(receiverIntent, getPackageName());
        final PendingIntent pi = PendingIntent.getBroadcast(this, 0, receiverIntent, 0);
        if (pi != null) {
            alarm.cancel(pi);
        }
    }

    /***
     * Schedule an alarm to close the application after a specific delay when in background.
     */
    public void scheduleBackgroundAlarm() {
        // Prepare alarm for background monitoring
        if (getBackgroundDelay() != BACKGROUND_ALARM_DISABLED) {
            AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
            final Intent receiverIntent = new Intent("com.welvelia.android.common.BACKGROUND");
            IntentUtils.setPackage(receiverIntent, getPackageName());
            final PendingIntent pi = PendingIntent.getBroadcast(this, 0, receiverIntent, 0);
            if (pi != null) {
                // Drops any pending alarm so only one close deadline exists.
                alarm.cancel(pi);
                // Elapsed time since boot, so wall-clock changes do not move it. A delay of 60000
                // fires 60 s after the last activity stops.
                alarm.set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + getBackgroundDelay(), pi);
            }
        }

    }

    /**
     * Returned by getBackgroundDelay to skip scheduling altogether.
     */
    protected static final long BACKGROUND_ALARM_DISABLED = -1;

    /**
     * Delay after which the application is closed in background.
     * @return The delay in ms or -1 if alarm is disabled
     */
    protected long getBackgroundDelay() {
        // Disabled by default; subclasses override with a delay in ms to enable closing.
        return BACKGROUND_ALARM_DISABLED;
    }

    /**
     * Null when none was set, it was cleared, or the activity was collected.
     */
    public Activity getCurrentActivity() {
        return currentActivity != null ? currentActivity.get() : null;
    }

    /**
     * Called by the StorageManager when the SD card becomes writeable; nothing to do by default.
     */
    @Override
    public void onExternalStorageAvailable() {
    }

    /**
     * Called by the StorageManager when the SD card stops being writeable; nothing to do by
     * default.
     */
    @Override
    public void onExternalStorageUnavailable() {
    }


    @Override
    public boolean goBack() {
        return getNavigation().goBack();
    }

    @Override
    public void clearHistory() {
        getNavigation().clearHistory();
    }

    /**
     * History stack of opened URLs; the top entry is the view currently shown.
     */
    private static class BrowserNavigation implements Navigation {

        static final class HistoryEntry {
            public final String url;
            public final Bundle extras;

            public HistoryEntry(String url, Bundle extras) {
                this.url = url;
                this.extras = extras;

            }
        }
        protected Stack<HistoryEntry> history = new Stack<HistoryEntry>();
        private BaseApplication app = null;
        final String baseUrl;

        public BrowserNavigation(BaseApplication app, String baseUrl) {
            this.app = app;
            this.baseUrl = baseUrl;
        }

        @Override
        public void openUrl(String aUrl) {
            openUrlWithExtras(aUrl, null);
        }

        public void startView(String url, Bundle originalExtras, Bundle processedExtras) {
            if (!app.hasActiveActivity()) {
                if (processedExtras != null && processedExtras.getBoolean("loadViewFromBackground", false)) {
                    // Detection of background, do not launch for background request
                    return;
                }
            }

            // Common workflow
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl + url));


            // Started from the application context, so a new task is required
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Add extras
            if (processedExtras != null && !processedExtras.isEmpty()) {
                intent.putExtras(processedExtras);
            }

            try {
                app.startActivity(intent);
                // Recorded only after a successful launch and if allowOpen agrees; the unprocessed
                // extras are kept for replay by goBack.
                if (app.allowOpen(url, originalExtras)) {
                    history.add(new HistoryEntry(url, originalExtras));
                }
            } catch (ActivityNotFoundException e) {
                // No activity handles this view, just ignore it
            }
        }

        @Override
        public void openUrlWithExtras(String aUrl, Bundle extras) {
            startView(aUrl, extras, extras);
        }

        @Override
        public boolean goBack() {
            // With entries [A, B], pops B, then A, and reopens A, which pushes it back. One entry
            // is removed and false is returned.
            if (!history.isEmpty()) {
                history.pop();
                if (!history.isEmpty()) {
                    // There is a previous view
                    HistoryEntry entry = history.pop();
                    // The flag goes into the stored bundle itself when there is one.
                    Bundle toSend = entry.extras != null ? entry.extras : new Bundle();
                    toSend.putBoolean("loading_view_back", true);

                    // If this launch fails or allowOpen refuses, A is not pushed back.
                    openUrlWithExtras(entry.url, toSend);
                    // True once a previous entry was found, even if it did not open.
                    return true;
                }
            }
            return false;
        }

        @Override
        public void clearHistory() {
            history.clear();
        }
    }
}
