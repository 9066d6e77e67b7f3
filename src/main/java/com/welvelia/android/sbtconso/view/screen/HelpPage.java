package com.welvelia.android.sbtconso.view.screen;

import android.os.Bundle;
import android.view.View;

import com.welvelia.android.common.Page;
import com.welvelia.android.common.controller.view.BaseViewController;
import com.welvelia.android.sbtconso.BusinessConsoActivity;
import com.welvelia.android.sbtconso.R;
import com.welvelia.android.sbtconso.enabler.theme.MessageDialog;
import com.welvelia.android.sbtconso.enabler.theme.help.DetailedHelpPage;
import com.welvelia.android.sbtconso.enabler.theme.help.HomeHelpPage;
import com.welvelia.android.sbtconso.enabler.theme.help.ResetHelpPage;
import com.welvelia.android.sbtconso.enabler.theme.help.VersionHelpPage;

/**
 * Controleur des pages d'aide
 */
public class HelpPage extends BaseViewController {

	/** Identifiant de log pour cette page */
	static final String TAG = null;

	/** reference de l'activite */
	private BusinessConsoActivity activity;

	/** page precedente, a liberer au prochain chargement */
	private Page screen;

	/**
	 * Constructeur
	 * @param activity activite hote
	 * @param session bundle transmis au controleur
	 */
	public HelpPage(BusinessConsoActivity activity, Bundle session) {
		super(activity, session);
		this.activity = activity;
	}

	/**
	 * Liste des pages que ce controleur peut gerer
	 */
	@Override
	public String[] getViewIds() {
		// createPage handles exactly these routes. Any other id falls through every branch and
		// returns null.
		return new String[] { "/aide", "/aide/consodata", "/aide/options", "/aide/reinit",
				"/aide/version", "/aide/mentions_legales" };
	}

	/**
	 * Libere la page precedente
	 */
	@Override
	public void onLoad(String toScreenId) {
		// Only the page remembered in screen by one of the getters is dropped here. A HomeHelpPage
		// first loses its link listener so it no longer holds this controller.
		if (screen != null) {
			// on detache le listener de la page precedente
			if (screen instanceof HomeHelpPage) {
				((HomeHelpPage) screen).setLinkClickListener(null);
			}
			screen = null;
		}
	}

	/**
	 * Creation de la page d'aide correspondant a la route
	 */
	@Override
	public Page createPage(String pageId, Bundle data) {

		// Stays null when pageId matches none of the routes in getViewIds.
		Page newPage = null;

		if (pageId.equals("/aide")) {
			hostActivity.setTitle(application.getText(R.string.help_block));
			newPage = getLinksScreen();
		} else if (pageId.equals("/aide/consodata")) {
			hostActivity.setTitle(application.getText(R.string.help_subtitle));
			DetailedHelpPage page = getHelpScreen();
			newPage = page;
			// Three routes share one DetailedHelpPage type, and a reused instance keeps its old
			// texts. Header and block 0 must therefore be set on every call.
			page.setHeaderText(R.string.help_conso_data_header);
			page.setBlockTexts(0, R.string.help_conso_data_description);
		} else if (pageId.equals("/aide/options")) {
			hostActivity.setTitle(application.getText(R.string.help_subtitle));
			DetailedHelpPage page = getHelpScreen();
			newPage = page;
			page.setHeaderText(R.string.help_options_header);
			page.setBlockTexts(0, R.string.help_options_description);
		} else if (pageId.equals("/aide/reinit")) {
			hostActivity.setTitle(application.getText(R.string.help_prefs_title));
			ResetHelpPage page = getReinitScreen();
			newPage = page;
			page.setHeaderText(R.string.help_reinitialisation_header);
		} else if (pageId.equals("/aide/version")) {
			hostActivity.setTitle(application.getText(R.string.help_a_propos_subtitle));
			VersionHelpPage page = getVersionScreen();
			newPage = page;
			page.setHeaderText(R.string.help_version_header);
		} else if (pageId.equals("/aide/mentions_legales")) {
			hostActivity.setTitle(application.getText(R.string.help_a_propos_subtitle));
			DetailedHelpPage page = getHelpScreen();
			newPage = page;
			page.setHeaderText(R.string.help_mentions_header);
			page.setBlockTexts(0, R.string.help_mentions_description_1);
		}

		return newPage;
	}

	/**
	 * 
	 * @return helpPage
	 */
	private DetailedHelpPage getHelpScreen() {

		DetailedHelpPage helpPage = null;
		// memorise la page precedente pour la liberer
		if (!(page instanceof DetailedHelpPage)) {
			// When the current page is of another type, it is remembered in screen so the next
			// onLoad can release it, and a new page is built. Otherwise the current instance is
			// reused as is.
			this.screen = page;
			helpPage = new DetailedHelpPage(hostActivity);
		} else {
			helpPage = (DetailedHelpPage) page;
		}

		return helpPage;
	}

	/**
	 * 
	 * @return versionHelpPage
	 */
	private VersionHelpPage getVersionScreen() {
		VersionHelpPage versionPage = null;
		// memorise la page precedente pour la liberer
		if (!(page instanceof VersionHelpPage)) {
			this.screen = page;
			versionPage = new VersionHelpPage(hostActivity);
		} else {
			versionPage = (VersionHelpPage) page;
		}
		return versionPage;
	}

	/**
	 * 
	 * @return resetHelpPage
	 */
	private ResetHelpPage getReinitScreen() {

		ResetHelpPage resetPage = null;
		// memorise la page precedente pour la liberer
		if (!(page instanceof ResetHelpPage)) {
			this.screen = page;
			resetPage = new ResetHelpPage(hostActivity);
		} else {
			resetPage = (ResetHelpPage) page;
		}

		// The listener is set on every call, on new and reused pages alike, replacing any earlier
		// one.
		resetPage.setValidateClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Confirming goes through the negative button slot and cancelling through the
				// positive one. resetAllData runs only on confirm, and both buttons dismiss the
				// dialog.
				final MessageDialog dialog = new MessageDialog(activity);
				dialog.setTitle(R.string.help_reinitialisation_header);
				dialog.setMessageResource(R.string.help_reinitialisation_warning);
				// accepter
				dialog.setNegativeButton(R.string.confirmation_btn, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.resetAllData();
						dialog.dismiss();
					}
				});
				// refuser
				dialog.setPositiveButton(R.string.cancel_btn, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});

		return resetPage;
	}

	/**
	 * 
	 * @return homePage
	 */
	private HomeHelpPage getLinksScreen() {
		HomeHelpPage homePage = null;
		// memorise la page precedente pour la liberer
		if (!(page instanceof HomeHelpPage)) {
			this.screen = page;
			homePage = new HomeHelpPage(hostActivity);
		} else {
			homePage = (HomeHelpPage) page;
		}
		// enregistrer listener
		homePage.setLinkClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickSource) {
				// Only a String tag is treated as a route for openUrl. A null tag or a tag of
				// another type makes the click do nothing.
				Object content = clickSource.getTag();
				if (content instanceof String) {
					application.openUrl((String) content);
				}
			}
		});

		return homePage;
	}
}
