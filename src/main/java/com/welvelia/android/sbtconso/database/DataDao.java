/*
 * Empties and fills the data table, which holds one JSON text per msisdn, returning 0 or -1
 * instead of throwing for the failures it catches.
 */
package com.welvelia.android.sbtconso.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * This data access object (DAO) handles data table
 */
public class DataDao {

    private static final String TAG = DataDao.class.getSimpleName();

    /**
     * Database instance
     */
    private final DatabaseHelper dbHelper;

    /**
     * Constructor
     *
     * @param dbHelper - database instance
     */
    public DataDao(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Clear data
     *
     * @return 0 on success, -1 on error
     */
    public int clearData() {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        SQLiteStatement updateWriter = null;
        try {
            // Deletes every row with no condition; SQLite matches table names regardless of case,
            // so this clears the same table that insertData writes to as Data.
            updateWriter = db
                    .compileStatement("DELETE FROM data");

            updateWriter.execute();

            updateWriter.close();

            return 0;
        }
        catch (SQLException e) {
            // Only SQLException is caught here, and it becomes -1 after the statement is closed.
            if(updateWriter != null) {
                updateWriter.close();
            }
        }

        return -1;
    }

    /**
     * Insert data
     *
     * @param msisdn msisdn
     * @param jsonInfoConso jsonInfoConso
     * @return 0 on success, -1 on error
     */
    public int insertData(String msisdn, String jsonInfoConso) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        int retInsert = 0;
        SQLiteStatement updateWriter = null;
        try {
            updateWriter = db.compileStatement("INSERT INTO Data (msisdn, json_info_conso) VALUES (?, ?)");
            // A null JSON payload is stored as an empty string rather than SQL NULL.
            if(jsonInfoConso != null)
                updateWriter.bindString(2, jsonInfoConso);
            else
                updateWriter.bindString(2, "");
            // A null msisdn makes bindString throw; the broad catch turns that, like any other
            // Exception, into -1.
            updateWriter.bindString(1, msisdn);
            updateWriter.execute();
        } catch (Exception e) {
            retInsert = -1;
        }
        finally {
            // The finally block closes the statement on both the success path and the failure
            // path.
            if(updateWriter != null) {
                updateWriter.close();
            }
        }
        return retInsert;
    }
}
