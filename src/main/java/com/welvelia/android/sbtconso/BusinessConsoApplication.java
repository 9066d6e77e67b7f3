/*
 * Acts as the process-wide Android Application that builds the shared services in onCreate before
 * calling super.onCreate: a settings store, a monitoring storage manager, the database helper and
 * a task executor. Repositories reach them through the static instance and the getters.
 * onTerminate stops and nulls them, and the crash handler triggers that teardown before exiting.
 * openOrCreateDatabase places database files where the storage manager says, falling back to
 * internal storage if opening there fails. restartApp wipes the database and stored app info, then
 * uses an alarm to relaunch the app after the process exits.
 */
package com.welvelia.android.sbtconso;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.multidex.MultiDex;

import com.welvelia.android.applicationmanager.registration.AppInfoPrefs;
import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.config.settings.SettingsStore;
import com.welvelia.android.sbtconso.database.DatabaseHelper;
import com.welvelia.android.storage.StorageManager;
import com.welvelia.android.d.task.TaskDispatcher;
import com.welvelia.android.d.task.TaskExecutor;

import java.io.File;
import java.lang.ref.SoftReference;

import timber.log.Timber;

public class BusinessConsoApplication extends BaseApplication {
	protected static final String TAG = null;
	/**
	 * Assigned first thing in onCreate and stays null until then.
	 */
	public static BusinessConsoApplication instance;

	private DatabaseHelper databaseHelper = null;
	private StorageManager dataManager = null;
	private TaskExecutor taskRunner = null;
	private SettingsStore settingsStore = null;
	/**
	 * Only onInitialized sets this to true; nothing in this class resets it.
	 */
	public boolean ready = false;

	@Override
	public void onInitialized() {
		this.ready = true;
	}

	@Override
	public String getBaseUrl() {
		return "sbtconso://selfcare";
	}

	public DatabaseHelper getDatabaseHelper() {
		return databaseHelper;
	}

	/**
	 * Returns null before onCreate and after onTerminate or restartApp, so callers that submit
	 * tasks must run while the app is set up.
	 */
	public TaskDispatcher getTaskRunner() {
		return taskRunner;
	}

	private void initTaskRunner() {
		taskRunner = new TaskExecutor(3);
		// A fresh executor is created and started on every call, and the old one is replaced
		// without being stopped.
		taskRunner.start();
	}

	@Override
	public void onStarted() {
	}

	@Override
	public void onCreate() {
		// Installation MultiDex
		MultiDex.install(this);

		// Set before any service is built so code run during the rest of setup can already reach
		// the application statically.
		instance = this;
		// The handler keeps only a SoftReference to the app, so it may find nothing to terminate
		// once the reference is cleared.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		// log tree that discards every message
		Timber.plant(new Timber.Tree() {
			@Override
			protected void log(int priority, String tag, String message, Throwable t) {
			}

			@Override
			protected boolean isLoggable(String tag, int priority) {
				return false;
			}
		});

		// Each guard builds its service only if the field is still null, so a service is never
		// replaced once it exists.
		if (settingsStore == null) {
			settingsStore = new SettingsStore(this);
		}

		if (dataManager == null) {
			dataManager = new StorageManager(this, this);
			// Monitoring started here is stopped in onTerminate.
			dataManager.startMonitoring();
		}

		if (databaseHelper == null) {
			databaseHelper = new DatabaseHelper(this);
		}

		initTaskRunner();

		initServices();

		// Called last, so the base class runs with every service above already in place.
		super.onCreate();
	}

	private void initServices() {
	}

	@Override
	public void onTerminate() {
		// Each service is released and its field nulled, so later getDatabaseHelper calls return
		// null and the repositories' openAdapter throws AppException(-3).
		if (taskRunner != null) {
			taskRunner.stop();
			taskRunner = null;
		}
		if (databaseHelper != null) {
			databaseHelper.close();
			databaseHelper = null;
		}
		if (dataManager != null) {
			dataManager.stopMonitoring();
			dataManager = null;
		}
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
		// External storage is used only when dataManager exists and reports it; with no
		// dataManager the path comes from getDatabasePath and the internal branch is taken.
		boolean isExternal = dataManager != null ? dataManager.isUsingExternalStorage() : false;
		File f = dataManager != null ? dataManager.getDatabaseFile(name) : getDatabasePath(name);

		SQLiteDatabase db;
		if (isExternal) {
			try {
				db = SQLiteDatabase.openOrCreateDatabase(f, factory);
			} catch (Exception ex) {
				// fall back to the internal storage
				dataManager.setForceInternal(true);
				// After flagging the storage manager, the database is opened by name through the
				// platform's default location.
				db = super.openOrCreateDatabase(name, mode, factory);
			}
		} else {
			db = super.openOrCreateDatabase(name, mode, factory);
		}
		return db;
	}

	private void lockDatabase(boolean b) {
	}

	private class CrashHandler implements java.lang.Thread.UncaughtExceptionHandler {
	    SoftReference<Application> applicationRef = null;

	    public CrashHandler(Application application) {
	        applicationRef = new SoftReference<Application>(application);
	    }

	    @Override
	    public void uncaughtException(Thread thread, Throwable throwable) {
	        // Any failure during teardown is swallowed so System.exit is always reached.
	        try {
	            Application a = applicationRef.get();
	            if (a != null) {
	                a.onTerminate();
	            }
	        } catch (Throwable th) { }
	        System.exit(0);
	    }
	}

	public void restartApp() {
		// Pending tasks are dropped before stopping, so none run against the database that is
		// about to be wiped.
		if (taskRunner != null) {
			taskRunner.clearQueue();
			taskRunner.stop();
			taskRunner = null;
		}
		// Needs databaseHelper to be non-null, so this must not follow onTerminate.
		resetDatabase();

		AppInfoPrefs.clearAppInfo(this);

		Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier relaunch intent made the
		// same way.
		PendingIntent ip = PendingIntent.getActivity(getBaseContext(), 0, i,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The alarm fires 1000 ms after now on wall-clock time, after System.exit(2) has ended the
		// process, so the relaunch comes only from this alarm.
		alm.set(AlarmManager.RTC,System.currentTimeMillis() + 1000, ip );
		System.exit(2);
	}

	public void resetDatabase() {
		lockDatabase(true);
		// The tables are cleaned and the version is set to 1 before closing, and a new helper
		// replaces the closed one so later DAO calls open a fresh connection.
		databaseHelper.cleanDatabase();
		databaseHelper.getWritableDatabase().setVersion(1);
		databaseHelper.close();
		databaseHelper = new DatabaseHelper(this);
	}

	@Override
	public void onForeground() {
	}

	@Override
	protected long getBackgroundDelay() {
		// 15 * 60 * 1000 = 900000 ms, that is 15 minutes.
		return 15 * 60 * 1000;
	}

	@Override
	public void onBackground() {
	}

}
