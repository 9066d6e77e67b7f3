/*
 * Clears the value history through ValueHistoDao and tells each registered listener, through
 * onFlagChanged(null), that no data is left. It returns 0 on success and -1 when the helper is
 * missing or the clear or a listener throws.
 */
package com.welvelia.android.sbtconso.dataaccess;

import com.welvelia.android.common.exception.AppException;
import com.welvelia.android.sbtconso.BusinessConsoApplication;
import com.welvelia.android.sbtconso.database.DatabaseHelper;
import com.welvelia.android.sbtconso.database.ValueHistoDao;

import java.util.ArrayList;
import java.util.List;

public class FlagSyncRepository {
    protected static final String TAG = FlagSyncRepository.class.getSimpleName();

    protected final  BusinessConsoApplication context;
    private List<ResultListener> listeners;

    public FlagSyncRepository(final BusinessConsoApplication context) {
        this.context = context;
        listeners = new ArrayList<>();
    }


    private ValueHistoDao openAdapter() throws AppException {
        DatabaseHelper helper = context.getDatabaseHelper();
        if (helper == null) {
            throw new AppException(-3);
        }
        return new ValueHistoDao(helper);
    }

    /**
     * Listeners are called only after the clear succeeds. If one of them throws, the history is
     * already gone but the result stays -1.
     */
    public int syncAll() {
        int result = -1;
        try {
            ValueHistoDao dao = openAdapter();
            dao.clearValueHisto();
            // notify listeners that no data is left
            for (ResultListener listener : listeners) {
                listener.onFlagChanged(null);
            }
            result = 0;
        }catch (Exception e){
        }
        return result;
    }

    //  add listeners
    public void addListener(ResultListener listener) {
        listeners.add(listener);
    }

}
