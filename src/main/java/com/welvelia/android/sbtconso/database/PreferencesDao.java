/*
 * Keeps a single Preferences row, idUnique 1, holding a login, a password, a remember flag, a copy
 * of the login in msisdn, and a type_jauge value. insertPreferences creates the row, and
 * updatePreferences and resetPreferences overwrite it. getPreferences maps the row onto an Option
 * whose code, label, description and enabled fields carry login, password, msisdn and the remember
 * flag. The write methods return 0 or -1 instead of throwing for the failures they catch.
 */
package com.welvelia.android.sbtconso.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.android.sbtconso.data.model.Option;

/**
 * This data access object (DAO) handles the Preferences table
 */
public class PreferencesDao {

    private static final String TAG = PreferencesDao.class.getSimpleName();

    /**
     * Database instance
     */
    private final DatabaseHelper dbHelper;

    /**
     * Constructor
     *
     * @param dbHelper - database instance
     */
    public PreferencesDao(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Insert preferences
     *
     * @return 0 on success, -1 on error
     */
    public int insertPreferences(String login, String password,
                                              boolean isStayLogged) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        SQLiteStatement updateWriter = null;
        try {
            updateWriter = db
                    .compileStatement("INSERT INTO Preferences (idUnique, login, password, remenber, msisdn, type_jauge) VALUES (?, ?, ?, ?, ?, ?)");
            // idUnique is fixed at 1, the only row the other methods read or change.
            updateWriter.bindLong(1, 1); // idUnique
            updateWriter.bindString(2, login);
            updateWriter.bindString(3, password);
            // The login string is also written into msisdn; binding order does not matter because
            // each value is addressed by its placeholder index.
            updateWriter.bindString(5, login);
            updateWriter.bindLong(4, isStayLogged ? 1 : 0);

            // Placeholder 6, type_jauge, is never bound, so SQLite stores NULL there on insert.
            updateWriter.execute();

            updateWriter.close();

            return 0;
        }
        catch (OutOfMemoryError e) {
            // OutOfMemoryError and SQLException become -1 after the statement is closed; a null
            // login or password makes bindString throw IllegalArgumentException, which is not
            // caught.
            if(updateWriter != null) {
                updateWriter.close();
            }
        }
        catch (SQLException e) {
            if(updateWriter != null) {
                updateWriter.close();
            }
        }

        return -1;
    }

    /**
     * Get the preferences
     *
     * @return Preferences
     */
    public Option getPreferences() {
        Option pref = null;

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Columns are read by index in this order: 0 login, 1 password, 2 remenber, 3 msisdn and 4
        // type_jauge, which is not read below.
        Cursor cursor = db.rawQuery("SELECT login, password, remenber, msisdn, type_jauge FROM Preferences WHERE idUnique=1",
                null);

        if(cursor != null)
        {
            // Returns null when the row has not been inserted yet.
            if(cursor.getCount() > 0)
            {
                cursor.moveToPosition(0);

                pref = new Option();

                // Set values
                pref.setCode(cursor.getString(0) );
                // msisdn goes to description, password to label, and login (index 0) to code.
                pref.setDescription(cursor.getString(3) );
                pref.setLabel(cursor.getString(1) );
                // Any stored remember value other than 1 gives false, including NULL, which
                // getLong reads as 0.
                pref.setEnabled( (cursor.getLong(2) == 1) );
            }

            cursor.close();
        }

        return pref;
    }

    /**
     * Reset preferences
     *
     * @return 0 on success, -1 on error
     */
    public int resetPreferences() {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        SQLiteStatement updateWriter = null;
        try {
            updateWriter = db
                    .compileStatement("UPDATE Preferences SET login=?, password=?, remenber=?, msisdn=?  WHERE idUnique=1");
            // login, password and msisdn are cleared to NULL while remenber is set to 1; this
            // statement leaves type_jauge unchanged.
            updateWriter.bindNull(1);
            updateWriter.bindNull(2);
            updateWriter.bindNull(4);
            updateWriter.bindLong(3, 1);

            // Like the other updates, this returns 0 even if no row with idUnique 1 exists, since
            // an UPDATE that matches nothing does not fail.
            updateWriter.execute();

            updateWriter.close();

            return 0;
        }
        catch (OutOfMemoryError e) {
            if(updateWriter != null) {
                updateWriter.close();
            }
        }
        catch (SQLException e) {
            if(updateWriter != null) {
                updateWriter.close();
            }
        }

        return -1;
    }

    /**
     * Update preferences
     *
     * @return 0 on success, -1 on error
     */
    public int updatePreferences(String login, String password,
                                                boolean isStayLogged) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        SQLiteStatement updateWriter = null;
        try {
            updateWriter = db
                    .compileStatement("UPDATE Preferences  SET login=?, password=?, remenber=?, msisdn=?, type_jauge=? WHERE idUnique=1");

            updateWriter.bindString(1, login);
            updateWriter.bindString(2, password);
            updateWriter.bindString(4, login);
            // The remember flag is stored as 1 or 0, the same encoding getPreferences compares
            // against 1.
            updateWriter.bindLong(3, isStayLogged ? 1 : 0);
            // type_jauge is overwritten with 3 on every update.
            updateWriter.bindLong(5, 3);

            updateWriter.execute();

            updateWriter.close();

            return 0;
        }
        catch (OutOfMemoryError e) {
            if(updateWriter != null) {
                updateWriter.close();
            }
        }
        catch (SQLException e) {
            if(updateWriter != null) {
                updateWriter.close();
            }
        }

        return -1;
    }
}
