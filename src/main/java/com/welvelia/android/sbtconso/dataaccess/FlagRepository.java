/*
 * Manages stored login preferences (login, password and a remember flag) through PreferencesDao.
 * Writes are upserts: updateFlag inserts when nothing is stored and updates otherwise, then
 * rereads the stored Option for listeners. updateFlagAsync runs the same update on the
 * application's task runner and returns the task so it can be cancelled. commitFlag resets the
 * preferences and notifies listeners with what remains.
 */
package com.welvelia.android.sbtconso.dataaccess;

import com.welvelia.android.common.exception.AppException;
import com.welvelia.android.sbtconso.BusinessConsoApplication;
import com.welvelia.android.sbtconso.database.DatabaseHelper;
import com.welvelia.android.sbtconso.database.PreferencesDao;
import com.welvelia.android.sbtconso.http.AbstractHttpTask;
import com.welvelia.android.sbtconso.data.model.Option;
import com.welvelia.android.d.task.Callbacks.Cancellable;

import java.util.ArrayList;
import java.util.List;

public class FlagRepository {
    protected static final String TAG = FlagRepository.class.getSimpleName();

    protected final  BusinessConsoApplication context;
    private List<ResultListener> listeners;

    public FlagRepository(final BusinessConsoApplication context) {
        this.context = context;
        this.listeners = new ArrayList<>();
    }

    private PreferencesDao openAdapter() throws AppException {
        DatabaseHelper helper = context.getDatabaseHelper();
        if (helper == null) {
            throw new AppException(-3);
        }
        return new PreferencesDao(helper);
    }

    /**
     * Returns -1 when the helper is missing or the DAO throws; the exception is dropped without
     * logging.
     */
    public int updateFlag(String login, String password, boolean remember){
        int result = -1;
        try {
            PreferencesDao dao = openAdapter();

            if (dao.getPreferences() == null) {
                result = dao.insertPreferences(login, password, remember);
            } else {
                result = dao.updatePreferences(login, password, remember);
            }

            if (result >= 0 && listeners.size() > 0) {
                Option settings = dao.getPreferences();
                for (ResultListener listener : listeners) {
                    listener.onFlagChanged(settings);
                }
            }
        } catch (Exception e) {

        }
        return result;
    }


    public Cancellable updateFlagAsync(final String login, final String password, final boolean remember, final EventSink sink, final Object... inputs) {


        // The task wraps the sink and inputs and stores updateFlag's int in its inherited result
        // field; call returns true whatever that value is.
        AbstractHttpTask task = new AbstractHttpTask(sink, inputs) {
            @Override
            public boolean call() throws AppException {
                result = updateFlag(login, password, remember);
                return true;
            }
        };
        // Needs the application's task runner, which exists only between onCreate and onTerminate
        // or restartApp.
        context.getTaskRunner().submit(task, 0, 0);
        return task;
    }



    public Option getFlag(){
        // Null both when nothing is stored and when the adapter can't be opened.
        Option settings = null;
        try {
            PreferencesDao dao = openAdapter();
            settings = dao.getPreferences();
        } catch (Exception e) {
            return settings;
        }
        return settings;
    }




    //  add listeners
    public void addListener(ResultListener listener) {
        // No duplicate check: a listener added twice is notified twice.
        listeners.add(listener);
    }

    public int commitFlag() {
        int result = -1;
        try {
            PreferencesDao dao = openAdapter();
            result = dao.resetPreferences();
            // Any result other than -1 is normalized to 0 (for example 3 becomes 0), and listeners
            // receive the reread preferences, which may be null after the reset.
            if (result != -1) {
                Option settings = dao.getPreferences();
                for (ResultListener listener : listeners) {
                    listener.onFlagChanged(settings);
                }
                result = 0;
            }
        } catch (Exception e) {
            result = -1;
        }
        return result;
    }
}
