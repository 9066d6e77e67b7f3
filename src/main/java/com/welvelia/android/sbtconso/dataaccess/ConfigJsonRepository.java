/*
 * Stores JSON documents by date through DataDao and tells registered listeners about changes.
 * insertJson writes the document, then parses it into an Account and passes the account's summary
 * to each listener. syncAll clears all stored data and notifies with null. Each call builds a new
 * DAO from the application's current DatabaseHelper, and results are 0 or higher on success and -1
 * on any failure.
 */
package com.welvelia.android.sbtconso.dataaccess;

import com.welvelia.android.common.exception.AppException;
import com.welvelia.android.sbtconso.BusinessConsoApplication;
import com.welvelia.android.sbtconso.database.DataDao;
import com.welvelia.android.sbtconso.database.DatabaseHelper;
import com.welvelia.android.sbtconso.data.model.api.Account;
import com.welvelia.android.sbtconso.parser.ProfilParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ConfigJsonRepository {
    protected static final String TAG = ConfigJsonRepository.class.getSimpleName();

    protected final  BusinessConsoApplication context;
    /**
     * Plain ArrayList filled by addListener and walked after each successful change.
     */
    private List<ResultListener> listeners;

    public ConfigJsonRepository(final BusinessConsoApplication context) {
        this.context = context;
        listeners = new ArrayList<>();
    }


    /**
     * A new DAO per call picks up the helper that resetDatabase swaps in; a null helper throws
     * AppException(-3).
     */
    private DataDao openAdapter() throws AppException {
        DatabaseHelper helper = context.getDatabaseHelper();
        if (helper == null) {
            throw new AppException(-3);
        }
        return new DataDao(helper);
    }

    public int syncAll() {
        // Any exception, including a missing helper or a throwing listener, is swallowed and
        // leaves -1 here.
        int result = -1;
        try {
            DataDao dao = openAdapter();
            dao.clearData();
            // notify listeners that no data is left
            for (ResultListener listener : listeners) {
                listener.onEvent(null);
            }
            result = 0;
        }catch (Exception e){
        }
        return result;
    }

    public int insertJson(final String date, final JSONObject json) {
        int result = -1;

        // A null date or json returns -1 without touching the database.
        if (json != null && date != null) {
            try {
                DataDao dao = openAdapter();
                result = dao.insertData(date, json.toString());

                // Listeners are notified only when insertData succeeds (0), and only for a
                // non-null parsed account. If parsing throws, the method returns -1 even though
                // the row was inserted.
                if (result >= 0 && listeners.size() > 0) {
                    Account account = ProfilParser.parse(json);
                    if (account != null) {
                        for (ResultListener listener : listeners) {
                            listener.onEvent(account.summary);
                        }
                    }
                }
            } catch (Exception e) {
                result = -1;
            }
        }
        return result;
    }

    //  add listeners
    public void addListener(ResultListener listener) {
        // No duplicate check: a listener added twice is notified twice.
        listeners.add(listener);
    }

}
