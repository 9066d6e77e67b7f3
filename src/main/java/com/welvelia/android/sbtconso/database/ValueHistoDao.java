package com.welvelia.android.sbtconso.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * This data access object (DAO) handles the ValueHisto table
 */
public final class ValueHistoDao {

    private static final String TAG = ValueHistoDao.class.getSimpleName();

    /**
     * Database instance
     */
    private final DatabaseHelper dbHelper;

    /**
     * Constructor
     *
     * @param dbHelper - database instance
     */
    public ValueHistoDao(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Clear the data/voice consumptions history
     *
     * @return 0 on success, -1 on error
     */
    public int clearValueHisto() {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        SQLiteStatement delete = null;
        try {
            delete = db.compileStatement("DELETE FROM ValueHisto");

            delete.execute();

            delete.close();

            return 0;
        }
        catch (SQLException e) {
            if(delete != null) {
                delete.close();
            }
        }

        return -1;
    }

}
