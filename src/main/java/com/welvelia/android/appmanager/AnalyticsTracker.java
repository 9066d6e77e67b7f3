/*
 * Process-wide Navigator singleton that records analytics events, with its behaviour fixed by the
 * InitAppVersion given on first creation. In V1 mode dispatchError writes each event straight to
 * StatsStore, and dispatchLifecycle ignores every call. In V2 mode events are saved against a
 * session record in AppSessionStore. Events that arrive while no session exists are buffered in
 * pendingEvents and replayed when startSession creates one. dispatchLifecycle drives the session:
 * INIT starts it, STOP moves it to the background, a later START opens a new one, and DESTROY
 * terminates it and resets the tracking flags.
 */
package com.welvelia.android.appmanager;

import android.app.Activity;
import android.app.Service;
import android.content.Context;

import com.welvelia.android.applicationmanager.registration.AppInfoPrefs;
import com.welvelia.android.applicationmanager.registration.AppSessionStore;
import com.welvelia.android.applicationmanager.registration.AppSessionStore.Element;
import com.welvelia.android.applicationmanager.registration.StatsStore;
import com.welvelia.android.app.module.AppManagerInfo.InitAppVersion;
import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.common.Navigator;

import java.util.ArrayList;

public class AnalyticsTracker implements Navigator {

    private static final String logTag = AnalyticsTracker.class.getSimpleName();

    /**
     * Monitor for the session fields. startSession calls dispatchError while holding it, which
     * works because Java monitors are reentrant.
     */
    private static final Object lock = new Object();

    private static AnalyticsTracker instance;

    /**
     * Replaced on every getInstance call, so the intent extras and the getApplication cast always
     * use the most recent caller's context.
     */
    private static Context appContext;

    /**
     * Assigned only in the constructor, so the mode passed to the first getInstance call wins and
     * later modes are ignored.
     */
    private static InitAppVersion initMode;

    /**
     * Null until startSession runs in V2 mode, and null again after terminateSession. While it is
     * null, dispatchError buffers events instead of saving them.
     */
    private AppSessionStore.Session sessionRecord = null;
    /**
     * Buffered events in arrival order. The list is created lazily and set back to null once
     * flushed.
     */
    private ArrayList<Element> pendingEvents = null;

    /**
     * Previous accepted lifecycle state and its source, which dispatchLifecycle compares to decide
     * whether a STOP ends the session.
     */
    private Lifecycle lastLifecycle = null;
    private String lastSource = null;

    /**
     * Set by endSession so that the next START reopens a session. Cleared by startSession.
     */
    private boolean needsResume = false;

    private boolean sessionStarted = false;

    private AnalyticsTracker(Context context, InitAppVersion mode) {
        appContext = context;

        initMode = mode;
    }

    /**
     * Creates the instance on the first call. Later calls only replace the shared context.
     */
    public static AnalyticsTracker getInstance(Context context, InitAppVersion mode) {
        if (instance == null) {
            instance = new AnalyticsTracker(context, mode);
        }

        appContext = context;

        return instance;
    }

    /**
     * Picks the trigger label from the first intent extra present, in this priority: resume, alert
     * id, cross-reference, skip. A non-Activity context, or no matching extra, gives "manual".
     * Example: an intent carrying both the alert id extra and the skip extra yields "alerting", so
     * startSession does not skip it.
     */
    private String getTriggerMethod() {
        String method = "manual";

        if (appContext instanceof Activity) {
            if (((Activity) appContext).getIntent().getStringExtra("com.welvelia.android.applicationmanager.trigger.method.from_resume") != null) {
                method = "resume";
            } else if (((Activity) appContext).getIntent().getStringExtra("com.welvelia.android.applicationmanager.alert.id") != null) {
                method = "alerting";
            } else if (((Activity) appContext).getIntent().getStringExtra("com.welvelia.android.applicationmanager.trigger.method.from_xref") != null) {
                method = "crossref";
            } else if (((Activity) appContext).getIntent().getStringExtra("com.welvelia.android.applicationmanager.trigger.method.skip") != null) {
                method = "toskip";
            }
        }

        return method;
    }

    /**
     * Converts BaseAppManagerActivity.deviceType to a string only for the values 7 and 0. The
     * unset value -1, or any other value, gives null.
     */
    private String getCurrentMode() {
        String mode = null;

        if (BaseAppManagerActivity.deviceType != -1) {
            if (BaseAppManagerActivity.deviceType == 7) {
                mode = "7";
            } else if (BaseAppManagerActivity.deviceType == 0) {
                mode = "0";
            }
        }

        return mode;
    }

    /**
     * lastLifecycle and lastSource are overwritten with DESTROY and its source right after this
     * returns in dispatchLifecycle. The lasting effect is clearing needsResume and sessionStarted.
     * sessionRecord and pendingEvents are left as they are.
     */
    private void resetSession() {
        synchronized (lock) {
            lastLifecycle = null;
            lastSource = null;
            needsResume = false;
            sessionStarted = false;
        }
    }

    /**
     * Does nothing in V1 mode or when the trigger is "toskip". Otherwise it creates the session
     * record, clears the stored session timestamp, and replays the buffered events.
     */
    protected void startSession() {

        if (initMode == InitAppVersion.INIT_APP_V1) {
            //do nothing
        } else if (initMode == InitAppVersion.INIT_APP_V2) {
            synchronized (lock) {

                String method = getTriggerMethod();

                if (!method.equals("toskip")) {
                    String mode = getCurrentMode();

                    sessionRecord = AppSessionStore.createSession(appContext, method, mode);

                    AppInfoPrefs.clearSessionTimestamp(appContext);

                    sessionStarted = true;

                    // The replay must come after sessionRecord is set. Otherwise dispatchError
                    // would append each event to the same pendingEvents list while it is being
                    // iterated.
                    if (pendingEvents != null) {

                        for (Element element : pendingEvents) {
                            dispatchError(element.name, element.value, element.state);
                        }

                        pendingEvents = null;
                    }

                    // Clearing the flag stops a further START from opening another session until
                    // the next endSession.
                    needsResume = false;
                }
            }
        }
    }

    /**
     * Acts only when both arguments are non-null and the mode is V2. Branches are tried in order,
     * and the first match wins.
     */
    @Override
    public void dispatchLifecycle(Lifecycle state, String source) {

        if (state != null && source != null && initMode == InitAppVersion.INIT_APP_V2) {

            // The very first START, with nothing recorded before it, is ignored. INIT is tested
            // next, so it starts a session whatever came before.
            if (state == Lifecycle.START && lastLifecycle == null) {
                //do nothing
            } else if (state == Lifecycle.INIT) {
                startSession();
            } else if (state == Lifecycle.STOP && lastLifecycle == Lifecycle.INIT) {
                endSession();
            } else if (state == Lifecycle.STOP && lastLifecycle == Lifecycle.START && lastSource.equals(source)) {
                endSession();
            } else if (state == Lifecycle.STOP && lastLifecycle == Lifecycle.STOP) {
                endSession();
            } else if (state == Lifecycle.START && needsResume) {

                // The extra makes getTriggerMethod report "resume" for the new session. It stays
                // on the intent afterwards.
                if (appContext instanceof Activity) {
                    ((Activity) appContext).getIntent().putExtra("com.welvelia.android.applicationmanager.trigger.method.from_resume", "true");
                }

                startSession();
            } else if (state == Lifecycle.DESTROY) {

                // A DESTROY from a non-Activity context, or from an Activity whose intent has the
                // skip extra, leaves the session open.
                if (appContext instanceof Activity &&
                        ((Activity) appContext).getIntent().getStringExtra("com.welvelia.android.applicationmanager.trigger.method.skip") == null) {

                    terminateSession();

                    resetSession();
                }
            }

            // Recorded after every accepted call, DESTROY included, so the DESTROY state outlives
            // resetSession.
            lastLifecycle = state;
            lastSource = source;
        }
    }

    /**
     * Routes to dispatchError with the category "user_action" as name.
     */
    @Override
    public void dispatchEvent(String name, String value) {
        dispatchError("user_action", name, value);
    }

    /**
     * Common sink that dispatchEvent, logEvent, logError and logLifecycle all route into, passing
     * a category as name. In V1 mode state is not stored, because StatsStore receives only name
     * and value. In V2 mode the event is buffered or saved under the session's timestamp.
     */
    @Override
    public void dispatchError(String name, String value, String state) {

        if (initMode == InitAppVersion.INIT_APP_V1) {
            StatsStore.addStat(appContext, name, value);
        } else if (initMode == InitAppVersion.INIT_APP_V2) {
            synchronized (lock) {
                if (sessionRecord == null) {
                    if (pendingEvents == null) {
                        pendingEvents = new ArrayList<Element>();
                    }
                    // Buffered elements carry null in the fields other than name, value and state.
                    // They are tied to a session only when replayed.
                    pendingEvents.add(new Element(null, name, value, state, null));

                } else {
                    AppSessionStore.saveElement(appContext, sessionRecord.timestamp, name, value, state);
                }
            }
        }
    }

    /**
     * Logs a "background" lifecycle event and arms needsResume. sessionRecord is kept, so events
     * arriving in the background still go to the same session until a resume creates a new record.
     */
    protected void endSession() {

        if (initMode == InitAppVersion.INIT_APP_V1) {
            //do nothing
        } else if (initMode == InitAppVersion.INIT_APP_V2) {
            synchronized (lock) {
                logLifecycle("background", null);

                needsResume = true;

                sessionStarted = false;
            }
        }

    }

    public void logLifecycle(String event, String source) {

        dispatchError("lifecycle", event, source);
    }

    /**
     * Logs "terminate" into the current session, detaches the tracker from the application, and
     * drops the session record. V2 events after this are buffered until startSession runs again.
     */
    protected void terminateSession() {
        if (initMode == InitAppVersion.INIT_APP_V1) {
            //do nothing
        } else if (initMode == InitAppVersion.INIT_APP_V2) {
            synchronized (lock) {

                logLifecycle("terminate", null);

                // The cast requires the application to be a BaseApplication. This clears the
                // navigator that AnalyticsHelper and onInitAppResult read.
                if (appContext instanceof Activity) {
                    ((BaseApplication) ((Activity) appContext).getApplication()).setNavigator(null);
                } else if (appContext instanceof Service) {
                    ((BaseApplication) ((Service) appContext).getApplication()).setNavigator(null);
                }

                sessionRecord = null;
            }
        }
    }

    /**
     * Routes to dispatchError with the category "view".
     */
    @Override
    public void logEvent(String name, String value) {
        dispatchError("view", name, value);
    }

    /**
     * Routes to dispatchError with the category "error".
     */
    @Override
    public void logError(String name, String value) {
        dispatchError("error", name, value);
    }
}
