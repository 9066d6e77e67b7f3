/*
 * Stores and reads one configuration record in the Configuration table, always the row whose
 * idUnique is 1. insertConfiguration creates that row and updateConfiguration overwrites its
 * thirteen text columns, so the insert has to run once before updates have any effect.
 * getConfiguration reads the same columns back into a ForfaitSettings. The write methods return 0
 * or -1 instead of throwing for the errors they catch, and every method gets its database from the
 * shared DatabaseHelper.
 */
package com.welvelia.android.sbtconso.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.android.sbtconso.data.model.ForfaitSettings;
import timber.log.Timber;

/**
 * This data access object (DAO) handles the Configuration table
 */
public class ConfigurationDao {

    /**
     * Tag passed to Timber so that log lines from this class can be filtered.
     */
    private static final String TAG = ConfigurationDao.class.getSimpleName();

    /**
     * Database instance
     */
    private final DatabaseHelper dbHelper;

    /**
     * Constructor
     *
     * @param dbHelper - database instance
     */
    public ConfigurationDao(DatabaseHelper dbHelper) {
        // Every method gets its database from this helper, which caches the open database, so DAOs
        // built on the same helper share one connection.
        this.dbHelper = dbHelper;
    }

    /**
     * Insert configuration
     *
     * @return 0 on success, -1 on error
     */
    public int insertConfiguration(String urlInfoConso, String urlHistoConso, String typeRestitutionsFR, String typeRestitutionsRM,
            String profilPSW,String outRestitutionObject, String dataRestitutionObject, String callRestitutionObject,
            String dataCardTitle, String callCardTitle, String outCardTitle,
            String cardSort, String unlimitedSearchRegex) {
        // Logs most of the arguments at debug level; dataRestitutionObject, callRestitutionObject,
        // outCardTitle and unlimitedSearchRegex are not part of the message.
        Timber.tag(TAG).d("insertConfiguration" + " urlConso=" + urlInfoConso + ", urlHisto=" + urlHistoConso
        + ", restitutionsFR=" + typeRestitutionsFR + ", restitutionsRM=" + typeRestitutionsRM + ", profilPSW=" + profilPSW
                                + ", outRestitutionObject= "+ outRestitutionObject  + ", dataCardTitle= "+ dataCardTitle
                                + ", callCardTitle= "+ callCardTitle + ", cardSort=" + cardSort);

        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Declared outside the try so the catch blocks can close a statement that compiled before
        // the failure; it stays null if compileStatement itself threw.
        SQLiteStatement updateWriter = null;
        try {
            updateWriter = db
                    .compileStatement("INSERT INTO Configuration (idUnique, urlInfoConso, urlHistoConso, typeRestitutionsFR, typeRestitutionsRM, profilPSW, outRestitutionObject, dataRestitutionObject, callRestitutionObject, dataCardTitle, callCardTitle, outCardTitle, cardSort, unlimitedSearchRegex) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            // idUnique is fixed at 1, the only key that getConfiguration and updateConfiguration
            // look up.
            updateWriter.bindLong(1, 1); // idUnique
            // Every string argument must be non-null, because bindString rejects null with an
            // IllegalArgumentException; that type is not caught below, so it reaches the caller.
            updateWriter.bindString(2, urlInfoConso);
            updateWriter.bindString(3, urlHistoConso);
            updateWriter.bindString(4, typeRestitutionsFR);
            updateWriter.bindString(5, typeRestitutionsRM);
            updateWriter.bindString(6, profilPSW);
            updateWriter.bindString(7, outRestitutionObject);
            updateWriter.bindString(8, dataRestitutionObject);
            updateWriter.bindString(9, callRestitutionObject);
            updateWriter.bindString(10, dataCardTitle);
            updateWriter.bindString(11, callCardTitle);
            updateWriter.bindString(12, outCardTitle);
            updateWriter.bindString(13, cardSort);
            updateWriter.bindString(14, unlimitedSearchRegex);

            // execute runs the INSERT without returning a row id, so success is signalled only by
            // reaching the return below.
            updateWriter.execute();

            updateWriter.close();

            return 0;
        }
        catch (OutOfMemoryError e) {
            // Only OutOfMemoryError and SQLException are turned into -1, and the statement is
            // closed here because the close on the success path was skipped.
            Timber.tag(TAG).e(e, "insertPreferences OutOfMemoryError");
            if(updateWriter != null) {
                updateWriter.close();
            }
        }
        catch (SQLException e) {
            Timber.tag(TAG).e(e, "insertPreferences SQLException");
            if(updateWriter != null) {
                updateWriter.close();
            }
        }

        // Reached only after one of the two caught failures.
        return -1;
    }

    /**
     * Get the configuration
     *
     * @return Configuration perimeter
     */
    public ForfaitSettings getConfiguration() {
        // Init return
        ForfaitSettings forfaitSettings = null;

        // Readable access is enough because this method only runs a SELECT.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Columns are fetched by position, so the index passed to each getString below must match
        // the order of this column list.
        Cursor cursor = db.rawQuery("SELECT urlInfoConso, urlHistoConso, typeRestitutionsFR, typeRestitutionsRM, profilPSW, outRestitutionObject, dataRestitutionObject, callRestitutionObject, dataCardTitle, callCardTitle, outCardTitle, cardSort, unlimitedSearchRegex FROM Configuration WHERE idUnique=1",
                null);

        if(cursor != null)
        {
            // When no row with idUnique 1 exists, the method returns null rather than an empty
            // ForfaitSettings, so callers need a null check.
            if(cursor.getCount() > 0)
            {
                // Only the first row is read; idUnique 1 is expected to match at most one row.
                cursor.moveToPosition(0);

                forfaitSettings = new ForfaitSettings();

                // Set values
                forfaitSettings.setRestitutionTypesFR(cursor.getString(2));
                forfaitSettings.setRestitutionTypesRM(cursor.getString(3));
                // The setters are not called in column order. For example, index 0 urlInfoConso
                // goes to setServiceUrl, 1 urlHistoConso to setHistoryUrl, 4 profilPSW to
                // setAccountIdentifier and 12 unlimitedSearchRegex to setUnlimitedLabel.
                forfaitSettings.setHistoryUrl(cursor.getString(1));
                forfaitSettings.setServiceUrl(cursor.getString(0));
                forfaitSettings.setAccountIdentifier(cursor.getString(4));
                forfaitSettings.setHorsCodes(cursor.getString(5));
                forfaitSettings.setDataCodes(cursor.getString(6));
                forfaitSettings.setVoiceCodes(cursor.getString(7));
                forfaitSettings.setDataLabel(cursor.getString(8));
                forfaitSettings.setVoiceLabel(cursor.getString(9));
                forfaitSettings.setHorsLabel(cursor.getString(10));
                forfaitSettings.setOrderKeys(cursor.getString(11));
                forfaitSettings.setUnlimitedLabel(cursor.getString(12));
        }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }

        // Return
        return forfaitSettings;
    }

    /**
     * Update configuration
     *
     * @return 0 on success, -1 on error
     */
    public int updateConfiguration(String urlInfoConso, String urlHistoConso, String typeRestitutionsFR, String typeRestitutionsRM,
                                            String profilPSW,String outRestitutionObject, String dataRestitutionObject, String callRestitutionObject,
                                            String dataCardTitle, String callCardTitle, String outCardTitle,
                                            String cardSort, String unlimitedSearchRegex) {
        // Same debug log as insertConfiguration, with a different prefix.
        Timber.tag(TAG).d("updateConf urlConso=" + urlInfoConso + ", urlHisto=" + urlHistoConso
                + ", restitutionsFR=" + typeRestitutionsFR + ", restitutionsRM=" + typeRestitutionsRM + ", profilPSW=" + profilPSW
                + ", outRestitutionObject= "+ outRestitutionObject  + ", dataCardTitle= "+ dataCardTitle
                + ", callCardTitle= "+ callCardTitle + ", cardSort=" + cardSort);

        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        SQLiteStatement updateWriter = null;
        try {
            // The WHERE clause targets only idUnique 1. If that row has not been inserted yet, the
            // UPDATE matches nothing, execute does not fail, and the method still returns 0.
            updateWriter = db
                    .compileStatement("UPDATE Configuration  SET urlInfoConso=?, urlHistoConso=?, typeRestitutionsFR=?,  typeRestitutionsRM=?, profilPSW= ?, outRestitutionObject=?,  dataRestitutionObject=?, callRestitutionObject=?, dataCardTitle=?, callCardTitle=?, outCardTitle=?, cardSort=?, unlimitedSearchRegex=? WHERE idUnique=1");

            // Placeholder numbers follow the SET list, so each is one lower than in
            // insertConfiguration, which uses index 1 for idUnique. As there, a null argument
            // makes bindString throw IllegalArgumentException to the caller.
            updateWriter.bindString(1, urlInfoConso);
            updateWriter.bindString(2, urlHistoConso);
            updateWriter.bindString(3, typeRestitutionsFR);
            updateWriter.bindString(4, typeRestitutionsRM);
            updateWriter.bindString(5, profilPSW);
            updateWriter.bindString(6, outRestitutionObject);
            updateWriter.bindString(7, dataRestitutionObject);
            updateWriter.bindString(8, callRestitutionObject);
            updateWriter.bindString(9, dataCardTitle);
            updateWriter.bindString(10, callCardTitle);
            updateWriter.bindString(11, outCardTitle);
            updateWriter.bindString(12,cardSort);
            updateWriter.bindString(13, unlimitedSearchRegex);

            updateWriter.execute();

            updateWriter.close();

            return 0;
        }
        catch (OutOfMemoryError e) {
            // As in insertConfiguration, only these two failure types become -1, after the
            // statement is closed.
            Timber.tag(TAG).e(e, "updatePreferences OutOfMemoryError");
            if(updateWriter != null) {
                updateWriter.close();
            }
        }
        catch (SQLException e) {
            Timber.tag(TAG).e(e, "updatePreferences SQLException");
            if(updateWriter != null) {
                updateWriter.close();
            }
        }

        // Returned only after a caught failure.
        return -1;
    }
}
