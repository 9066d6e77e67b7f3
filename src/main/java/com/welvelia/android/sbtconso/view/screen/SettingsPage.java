package com.welvelia.android.sbtconso.view.screen;

import android.os.Bundle;

import com.welvelia.android.common.Page;
import com.welvelia.android.common.PageController;
import com.welvelia.android.common.controller.view.BaseViewController;
import com.welvelia.android.sbtconso.BusinessConsoActivity;
import com.welvelia.android.sbtconso.R;
import com.welvelia.android.sbtconso.dataaccess.ResultListener;
import com.welvelia.android.sbtconso.data.model.ForfaitSettings;
import com.welvelia.android.sbtconso.data.model.Option;
import com.welvelia.android.sbtconso.data.model.api.Summary;
import com.welvelia.android.sbtconso.view.SettingsScreen;

/**
 * Controleur de l'ecran des reglages
 */
public class SettingsPage extends BaseViewController implements PageController, ResultListener {

	/** TAG de log pour cette vue */
	private static final String TAG = SettingsPage.class.getSimpleName();
	/** reference de la vue en cours */
	private BusinessConsoActivity activity;

	/**
	 * Constructeur
	 * @param activity activite hote
	 * @param session bundle transmis au controleur
	 */
	public SettingsPage(BusinessConsoActivity activity, Bundle session) {
		super(activity, session);
		this.activity = activity;

		// enregistrer au manager de session pour les modification de preference
		if (activity.getSessionManager() != null) {
			// Registered only when a session manager exists. Without one, this controller gets no
			// preference events from it.
			activity.getSessionManager().addListener(this);
		}
	}

	@Override
	public void onEvent(Summary json) {
	}

	@Override
	public void onConfigurationLoaded(ForfaitSettings result) {
	}

	@Override
	public void onFlagChanged(final Option result) {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (page != null) {
					}
				}
			});
		}
	}

	/**
	 * The screen is released and cleared, so the next createPage builds a new one.
	 */
	@Override
	public void onLoad(String toScreenId) {

		// release screen
		if (page != null) {
			((SettingsScreen) page).release();
		}
		// set null
		page = null;
	}

	@Override
	public String[] getViewIds() {
		// Single route handled by this controller.
		return new String[] { "/settings" };
	}

	@Override
	public Page createPage(String pageId, Bundle data) {

		SettingsScreen settingsPage = null;
		// verifier si nouvelle vue ou non
		if (page == null) {
			settingsPage = new SettingsScreen(activity);
		} else {
			settingsPage = (SettingsScreen) page;
			// A reused screen is re-initialized with initScreen before being shown again. A new
			// one is returned as built.
			settingsPage.initScreen();
		}
		// definir le titre
		activity.setTitle(R.string.setting_title);

		return settingsPage;
	}

}
