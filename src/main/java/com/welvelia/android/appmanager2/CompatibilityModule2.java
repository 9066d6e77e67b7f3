/*
 * Decides whether one of two NPS prompts is due on this launch. init gets two launch-count
 * thresholds from one of two sources. When CompatibilityModule finished OK and a config exists,
 * they come from the config's NPS entries and are saved to prefs; otherwise they are read back
 * from prefs. action increments the stored launch counter and raises the X or Y flag when the new
 * count equals the matching threshold. hasNps and getNpsType read those flags, so they give a
 * meaningful answer only after action has run.
 */
package com.welvelia.android.appmanager2;

import android.content.Context;

import com.welvelia.android.init.AppInitializer;
import com.welvelia.android.model.SearchResult.Entry;
import com.welvelia.android.model.SearchResult.Kind;
import com.welvelia.android.applicationmanager.registration.AppInfoPrefs;
import com.welvelia.android.app.module.AppManagerSettings;
import com.welvelia.android.app.module.Module;
import com.welvelia.android.app.module.ModuleException;
import com.welvelia.android.app.module.ModuleResult;

import java.util.List;

public class CompatibilityModule2 extends Module {
    
    private static final String logTag = "[AppMgrModule " + CompatibilityModule2.class.getSimpleName() + "]";
    
	private AppInitializer configProvider;
	protected Context context;
	private boolean npsXActive;
	private boolean npsYActive;
	/**
	 * Launch counts at which each prompt fires; they stay 0 until init fills them.
	 */
	private int npsXCode;
	private int npsYCode;

	public CompatibilityModule2(Context ctx, String anId, AppInitializer configProvider) {
		super(Module.ModuleId.APP_MANAGER_COMPATIBILITY_AND_VERSION_MODULE, 1, anId);
		npsXCode = 0;
		npsYCode = 0;
		context = ctx;
		this.configProvider = configProvider;
	}
	
	@Override
	public boolean checkPrecondition() throws ModuleException {
		return true;
	}
	
	@Override
	public void init() {
        CompatibilityModule compatibilityModule = null;
        // Any failure to look up the other module is treated like its absence, which selects the
        // saved thresholds.
        try {
            compatibilityModule = (CompatibilityModule) super.getManager().getModule(CompatibilityModule.class);
        } catch (Exception e) {
        }
        if (compatibilityModule == null || compatibilityModule.getResult().getCode() != ModuleResult.ResultCode.OK || configProvider.getConfig() == null) {
        	int[] saved = AppInfoPrefs.getNpsPosition(context);
        	npsXCode = saved[0];
        	npsYCode = saved[1];
        } else {
            // Parse markup cfg
            List<Entry> options = configProvider.getConfig().options;
            // The first NPS entry fills X and the second fills Y; later entries are ignored.
            // Because 0 means unset, an entry with count 0 leaves its slot open: counts 0, 5, 9
            // give X=5 and Y=9.
            for (int i = 0; i < options.size(); i++) {
                if (options.get(i).kind == Kind.NPS) {
                    if (npsXCode == 0) {
                        npsXCode = options.get(i).count;
                    } else if (npsYCode == 0) {
                        npsYCode = options.get(i).count;
                    }
                }
            }
            AppInfoPrefs.saveNpsPosition(context, npsXCode, npsYCode);
        }
	}

	@Override
	public void action() {
		// NPS
        int launchCount = AppInfoPrefs.incrementNpsLaunchCount(context);
        // Only exact equality fires, and X is tested first, so equal thresholds only ever set X.
        // With thresholds 3 and 10, the 3rd launch sets X and the 10th sets Y.
        if (launchCount == npsXCode) {
        	npsXActive = true;
        } else if (launchCount == npsYCode) {
        	npsYActive = true;
        }
	}

	@Override
	public void complete() {}
	
	public boolean hasNps() {
	    return npsXActive || npsYActive;
	}
	
	/**
	 * X wins when both flags are set; null means neither threshold was hit.
	 */
	public AppManagerSettings.NpsType getNpsType() {
	    if (npsXActive) {
	        return AppManagerSettings.NpsType.NPS_X;
	    } else if (npsYActive) {
	        return AppManagerSettings.NpsType.NPS_Y;
	    }
	    return null;
	}

}
