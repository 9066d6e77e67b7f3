package com.welvelia.android.sbtconso.view.screen;

import android.os.Bundle;

import com.welvelia.android.common.Page;
import com.welvelia.android.common.PageController;
import com.welvelia.android.common.controller.view.BaseViewController;
import com.welvelia.android.sbtconso.BusinessConsoActivity;
import com.welvelia.android.sbtconso.R;
import com.welvelia.android.sbtconso.view.LoginScreen;

/**
 * Vue de l'ecran de connexion utilisateur
 *
 */
public class AuthenticationPage extends BaseViewController implements PageController {

	/** TAG de log pour cette vue */
	private static final String TAG = AuthenticationPage.class.getSimpleName();
	/** reference de la vue en cours */
	private BusinessConsoActivity activity;
	/** identifiant de la route pour la page en cours */
	private String currentRoute;

	/**
	 * Constructeur
	 * @param activity activite hote
	 * @param session bundle transmis au controleur
	 */
	public AuthenticationPage(BusinessConsoActivity activity, Bundle session) {
		super(activity, session);
		this.activity = activity;
	}

	/**
	 * Liste ds pages que ce controller peux gerer
	 */
	@Override
	public String[] getViewIds() {
		// All three routes share one LoginScreen. The route only selects which step of the form is
		// shown.
		return new String[] { "/cas_authentication", "/settings/modifyPwd", "/settings/forgotPwd" };
	}

	/**
	 * Libere la page en cours
	 */
	@Override
	public void onLoad(String toScreenId) {

		// Si la page est declarée. Moving between this controller's own routes passes the route
		// left: the page just built for currentRoute then stays.
		if (page != null && (toScreenId == null || toScreenId.equals(currentRoute))) {
			// on vide les composants
			((LoginScreen) page).release();
			// Cleared so the next createPage builds a fresh LoginScreen instead of reusing the
			// released one.
			page = null;
		}
	}

	/**
	 * Methode de creation de la page d'authentification
	 */
	@Override
	public Page createPage(String pageId, Bundle data) {

		LoginScreen loginPage = null;

		// Si la page de connexion n'est pas deja accessible
		if (page == null) {
			loginPage = new LoginScreen(activity);
		} else {
			// A LoginScreen still held from the previous route is reused, and only its step
			// changes.
			loginPage = (LoginScreen) page;
		}

		// definition de l'etape du formulaire à effectuer
		// Si la route correspond a la connexion
		if (pageId.equals("/cas_authentication")) {
			loginPage.setStep(LoginScreen.LoginStep.LOGIN);

			// Si c'est la route vers le ecran de mot de passe perdu
		} else if (pageId.equals("/settings/forgotPwd")) {
			loginPage.setStep(LoginScreen.LoginStep.FORGOT_PSW);

			// cas de la modification
		} else {
			// Every other route, including "/settings/modifyPwd", gets the change-password step.
			loginPage.setStep(LoginScreen.LoginStep.CHANGE_PSW);
		}

		// Memorisation de la route en cours
		currentRoute = pageId;

		// Kept so onPause, canNavigateBack and onLoad act on this screen.
		this.page = loginPage;
		// definir le titre
		if ((activity != null) && !activity.isFinishing()) {
			// The title is not set when the activity is already finishing.
			activity.setTitle(R.string.identification_title);
		}

		return loginPage;
	}

	/**
	 * Methode appelee avant la perte du focus : on vide les champs sensibles
	 */
	@Override
	public void onPause() {
		// vider les mots de passe
		if (page != null) {
			((LoginScreen) page).clearFields();
		}
	}

	/**
	 * Indique si la page de connexion accepte le retour arriere
	 */
	public boolean canNavigateBack() {
		boolean canGoBack;
		// sans page, pas de retour arriere
		if (page != null) {
			canGoBack = ((LoginScreen) page).goBack();
		} else {
			// With no screen there is no step to return to, so back navigation is refused.
			canGoBack = false;
		}
		return canGoBack;
	}
}
