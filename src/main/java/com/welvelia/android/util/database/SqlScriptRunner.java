package com.welvelia.android.util.database;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/*** SQL script runner with error recovering.
 *
 */
public class SqlScriptRunner {
    protected static final String TAG = SqlScriptRunner.class.getSimpleName();

    /***
     * Runs an input asset file containing SQL code in the given
     * database.
     * @param c The context used to run the script. Must not be null.
     * @param db The database in which the script runs. Nothing runs if null.
     * @param scriptFile The SQL input file, where each entry is separated
     * by a ";" character.
     */
    public static void executeScript(Context c, SQLiteDatabase db, String scriptFile) {
        // A null database runs nothing and reports nothing.
        if (db == null) {
            return;
        }

        InputStream is               = null;
        Scanner inputScanner         = null;
        try {
            AssetManager assetManager    = c.getAssets();
            is = assetManager.open(scriptFile);
            inputScanner = new Scanner(is);
            // Splits on every ";", including ones inside string literals or trigger bodies, which
            // then run as broken fragments.
            inputScanner.useDelimiter(";");

            while(inputScanner.hasNext()) {
                try {
                    String statement = inputScanner.next();
                    // A failing statement is skipped and later ones still run; nothing wraps them
                    // in a transaction, so earlier statements stay applied.
                    db.execSQL(statement.trim());
                } catch (SQLException e) {
                    // Skip errors
                }
            }
        } catch (IOException e) {
            // Script cannot be read, nothing runs: the caller is told
            throw new SQLException("Cannot read " + scriptFile, e);
        } finally {
            // The stream and scanner are both closed; errors while closing are ignored.
            try {
                if (is != null) is.close();
                if (inputScanner != null) inputScanner.close();
            } catch(Exception e) {
                // Ignore
            }
        }
    }
}
