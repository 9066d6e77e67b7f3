/*
 * Reads and writes the plan configuration through ConfigurationDao. After a successful write it
 * reads the stored configuration back and hands it to each listener's onConfigurationLoaded, so
 * listeners see what the DAO holds rather than the raw arguments. Each call builds a new DAO from
 * the application's current DatabaseHelper. Failures are logged with Timber and reported as -1, or
 * as null for reads.
 */
package com.welvelia.android.sbtconso.dataaccess;

import com.welvelia.android.common.exception.AppException;
import com.welvelia.android.sbtconso.BusinessConsoApplication;
import com.welvelia.android.sbtconso.database.ConfigurationDao;
import com.welvelia.android.sbtconso.database.DatabaseHelper;
import com.welvelia.android.sbtconso.data.model.ForfaitSettings;

import java.util.ArrayList;
import java.util.List;
import timber.log.Timber;

public class ConfigRepository {
    protected static final String TAG = ConfigRepository.class.getSimpleName();

    private List<ResultListener> listeners;

    private final BusinessConsoApplication context;

    public ConfigRepository(final BusinessConsoApplication context) {
        this.context = context;
        this.listeners = new ArrayList<>();
    }

    /**
     * Throws AppException(-3) when the application has no helper, that is before onCreate or after
     * onTerminate.
     */
    private ConfigurationDao openAdapter() throws AppException {
        DatabaseHelper helper = context.getDatabaseHelper();
        if (helper == null) {
            Timber.tag(TAG).w("syncLoadImage adapter empty !!!");
            throw new AppException(-3);
        }

        return new ConfigurationDao(helper);
    }

    /**
     * The thirteen strings are passed on positionally, so their order must match the DAO method's
     * parameters. This always inserts, without checking for an existing row.
     */
    public int insertConfiguration(String urlInfoConso, String urlHistoConso, String typeRestitutionsFR, String typeRestitutionsRM, String profilPSW, String outRestitutionObject, String dataRestitutionObject, String callRestitutionObject, String dataCardTitle, String callCardTitle, String outCardTitle, String cardSort, String unlimitedSearchRegex) {
        Timber.tag(TAG).d("insertConfiguration");
        int result = -1;
        try {
            ConfigurationDao dao = openAdapter();

            result = dao.insertConfiguration(urlInfoConso, urlHistoConso, typeRestitutionsFR, typeRestitutionsRM, profilPSW, outRestitutionObject, dataRestitutionObject, callRestitutionObject, dataCardTitle, callCardTitle, outCardTitle, cardSort, unlimitedSearchRegex);

            // A result below 0 means the DAO failed and nobody is notified; with no listeners the
            // extra read is skipped.
            if (result >= 0 && listeners.size() > 0) {
                ForfaitSettings config = dao.getConfiguration();
                for (ResultListener listener : listeners) {
                    Timber.tag(TAG).d("insertConfiguration call listeners %s", config);
                    listener.onConfigurationLoaded(config);
                }
            }
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "insertConfiguration failed - can not get adapter");
            // Any failure, including one thrown by a listener after the insert went through, turns
            // the result into -1.
            result = -1;
        }
        return result;
    }


    public ForfaitSettings loadConfiguration() {
        Timber.tag(TAG).d("loadConfiguration");
        // Stays null when the adapter can't be opened or the DAO finds nothing, so callers can't
        // tell the two apart.
        ForfaitSettings config = null;

        try {
            ConfigurationDao dao = openAdapter();
            config = dao.getConfiguration();
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "loadConfiguration failed - can not get adapter");
        }

        return config;
    }

    public int insertOrUpdateConfiguration(String urlInfoConso, String urlHistoConso, String typeRestitutionsFR, String typeRestitutionsRM, String profilPSW, String outRestitutionObject, String dataRestitutionObject, String callRestitutionObject, String dataCardTitle, String callCardTitle, String outCardTitle, String cardSort, String unlimitedSearchRegex) {
        Timber.tag(TAG).d("insertOrUpdateConfiguration");

        int result = -1;
        try {

            ConfigurationDao dao = openAdapter();


            // Upsert: insert when no configuration is stored yet, otherwise update the existing
            // one with all thirteen values.
            if (dao.getConfiguration() == null) {
                result = dao.insertConfiguration(urlInfoConso, urlHistoConso, typeRestitutionsFR, typeRestitutionsRM, profilPSW, outRestitutionObject, dataRestitutionObject, callRestitutionObject, dataCardTitle, callCardTitle, outCardTitle, cardSort, unlimitedSearchRegex);
            } else {
                result = dao.updateConfiguration(urlInfoConso, urlHistoConso, typeRestitutionsFR, typeRestitutionsRM, profilPSW, outRestitutionObject, dataRestitutionObject, callRestitutionObject, dataCardTitle, callCardTitle, outCardTitle, cardSort, unlimitedSearchRegex);
            }

            if (result >= 0 && listeners.size() > 0) {
                ForfaitSettings config = dao.getConfiguration();
                for (ResultListener listener : listeners) {
                    Timber.tag(TAG).d("insertOrUpdateConfiguration call listeners %s", config);
                    listener.onConfigurationLoaded(config);
                }
            }
        } catch (Exception e) {
            // Unlike insertConfiguration, result is not reset here, so a failure in the reread or
            // a listener after a successful write still returns the write's result.
            Timber.tag(TAG).e(e, "insertOrUpdateConfiguration failed - can not get adapter");
        }
        return result;
    }

    //  add listeners
    public void addListener(ResultListener listener) {
        // No duplicate check: a listener added twice is notified twice.
        listeners.add(listener);
    }

}
