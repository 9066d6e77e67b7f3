/*
 * Opens the local Main.db SQLite database and builds, wipes or rebuilds it by running SQL scripts
 * through SqlScriptRunner. The schema script runs when the database is first created. Raising
 * DATABASE_VERSION makes onUpgrade run the drop script and then the schema script, so stored data
 * does not survive the bump. close also ends any pending transaction before closing.
 */
package com.welvelia.android.sbtconso.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvelia.android.util.database.SqlScriptRunner;
import timber.log.Timber;

/**
 * SQLite database manager
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    /**
     * Database version
     */
    private static final int DATABASE_VERSION = 12;

    /**
     * Database name (local)
     */
    public static final String DATABASE_NAME = "Main.db";

    /**
     * Application context
     */
    private final Context context;

    public DatabaseHelper(Context context) {
        // With a null factory, SQLite uses its default cursors; the database file is opened lazily
        // on the first getReadableDatabase or getWritableDatabase call, not here.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;

        Timber.tag(TAG).d("Database opened");
    }

    public void cleanDatabase() {
        Timber.tag(TAG).w("Cleaning DB");
        // Runs db/clean.sql on the writable database; what gets removed is defined by that script.
        SqlScriptRunner.executeScript(context, this.getWritableDatabase(), "db/clean.sql");
    }

    @Override
    public void close() {
        Timber.tag(TAG).d("Database closed");

        // getWritableDatabase opens or creates the database if it is not open yet, so close itself
        // may trigger onCreate or onUpgrade first.
        SQLiteDatabase db = this.getWritableDatabase();
        if(db.isOpen()) {
            // On ferme les éventuelles transactions en cours
            if(db.inTransaction()) {
                Timber.tag(TAG).d("Transaction on going => closing");
                // Calling endTransaction without setTransactionSuccessful rolls the pending
                // transaction back.
                db.endTransaction();
            }

            if(db.isDbLockedByCurrentThread()) {
                Timber.tag(TAG).d("Current thread is locking DB");
            }

            if(db.isDbLockedByOtherThreads()) {
                Timber.tag(TAG).d("Another thread is locking DB");
            }

            db.close();
        }

        // super.close releases the helper's cached database reference.
        super.close();
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Timber.tag(TAG).w("Creating database with version %s", DATABASE_VERSION);
        SqlScriptRunner.executeScript(context, db, "db/schema.sql");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        Timber.tag(TAG).d("onOpen called");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Timber.tag(TAG).w("Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // The old tables are dropped before onCreate reruns the schema script on the same
        // connection.
        SqlScriptRunner.executeScript(context, db, "db/drop.sql");
        onCreate(db);
    }
}
