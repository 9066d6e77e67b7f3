package com.welvelia.android.sbtconso.view.screen;

import android.content.res.Configuration;
import android.os.Bundle;

import com.welvelia.android.common.Page;
import com.welvelia.android.common.PageController;
import com.welvelia.android.common.controller.view.BaseViewController;
import com.welvelia.android.sbtconso.BusinessConsoActivity;
import com.welvelia.android.sbtconso.BusinessConsoApplication;
import com.welvelia.android.sbtconso.R;
import com.welvelia.android.sbtconso.dataaccess.EventSink;
import com.welvelia.android.sbtconso.dataaccess.FlagRepository;
import com.welvelia.android.sbtconso.dataaccess.ResultListener;
import com.welvelia.android.sbtconso.data.model.ConsoGroup;
import com.welvelia.android.sbtconso.data.model.ForfaitSettings;
import com.welvelia.android.sbtconso.data.model.Option;
import com.welvelia.android.sbtconso.data.model.api.Account;
import com.welvelia.android.sbtconso.data.model.api.Summary;
import com.welvelia.android.sbtconso.parser.InfoConsoMapper;
import com.welvelia.android.sbtconso.parser.ProfilParser;
import com.welvelia.android.sbtconso.exception.CodedError;
import com.welvelia.android.sbtconso.callback.InfoListener;
import com.welvelia.android.sbtconso.remote.InfoFetchThread;
import com.welvelia.android.sbtconso.view.ConsoSicHomeScreen;

import java.util.Locale;

import org.json.JSONObject;
import timber.log.Timber;

/**
 * Controleur de l'ecran de consommation
 */
public class ConsoPage extends BaseViewController implements PageController, EventSink, ResultListener {

	/** TAG de log pour cette vue */
	protected static final String TAG = ConsoPage.class.getSimpleName();
	/** reference de la vue en cours */
	private BusinessConsoActivity activity;

	/** Callback de reception des informations conso */
	private ConsoInfoCallback infoCallback;

	/** memorisation */
	private boolean rememberLogin = false;

	/** login */
	private String login;

	/**
	 * Constructeur
	 * @param activity activite hote
	 * @param session bundle transmis au controleur
	 */
	public ConsoPage(BusinessConsoActivity activity, Bundle session) {
		super(activity, session);
		this.activity = activity;

		// One callback instance is shared by every fetch thread this controller starts.
		infoCallback = new ConsoInfoCallback();
		login = null;

		// gestion evenements
		activity.getConsoDataController().addListener(this);
		activity.getSettingsDataController().addListener(this);
		activity.getSessionManager().addListener(this);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig, boolean newDensity) {
	}

	/**
	 * 
	 * @return le code langue
	 */
	private String getLanguageCode() {
		String languageCode = null;
		String language = Locale.getDefault().getLanguage();
		if ((language != null) && !language.equals("")) {
			// Only "en" maps to "EN". Any other language, and an empty one, maps to "FR", e.g.
			// "de" gives "FR".
			if (language.equals("en")) {
				languageCode = "EN";
			} else {
				languageCode = "FR";
			}
		} else {
			languageCode = "FR";
		}

		return languageCode;
	}

	@Override
	public void onEvent(final Summary json) {

		Timber.tag(TAG).d("onConsoModifications = %s", json);
		// Mapping runs on the calling thread and only the screen update is posted to the UI
		// thread. Nothing is posted when mapping yields null, and the posted task does nothing if
		// the page was released meanwhile.
		final ConsoGroup consoInfo = new InfoConsoMapper().buildInfo(json, activity.getConfigurationManager()
				.getRestitutionTypesFR());
		if (consoInfo != null) {
			activity.runOnUiThread(() -> {
				if (page != null) {
					Timber.tag(TAG).d("onConsoModifications call loadConso()");
					// chargement
					((ConsoSicHomeScreen) page).loadConso(consoInfo);
				}
			});
		}
	}

	@Override
	public void onConfigurationLoaded(ForfaitSettings result) {
	}

	@Override
	public void onFlagChanged(Option result) {

		Timber.tag(TAG).d("onPreferencesModifications = %s", result);
	}

	/**
	 * Erreur de chargement des donnees
	 */
	@Override
	public void dispatchTask(CodedError error, Object... results) {

		// The first element names the finished task. "getJSONConso" shows the no-data error,
		// "getHistorique" the history error, and any other name is ignored. Nothing is shown once
		// the page was released.
		if (page == null) {
			return;
		}
		if ((results != null) && results[0].equals("getJSONConso")) {
			Timber.tag(TAG).d("onDataLoadError() %s", "getJSONConso");
			((ConsoSicHomeScreen) page).loadConsoError(R.string.error_NO_CONSO_DATA);
		} else if ((results != null) && results[0].equals("getHistorique")) {
			((ConsoSicHomeScreen) page).loadHistoryError();
		}
	}

	/**
	 * Donnees chargees
	 */
	@Override
	public void dispatch(final Object data, Object... params) {

		// For "getJSONConso", null data shows the no-data error instead of loading.
		// "getHistorique" results are only logged.
		if ((params != null) && params[0].equals("getJSONConso")) {
			Timber.tag(TAG).d("onDataLoaded() %s", "getJSONConso");
			// a page released meanwhile shows nothing
			if (page == null) {
				return;
			}
			if (data != null) {
				// donnees provenant de la réponse du serveur
				final Summary json = (Summary) data;
				final ConsoGroup consoInfo = new InfoConsoMapper().buildInfo(json, activity
						.getConfigurationManager().getRestitutionTypesFR());
				// chargement
				((ConsoSicHomeScreen) page).loadConso(consoInfo);
			} else {
				((ConsoSicHomeScreen) page).loadConsoError(R.string.error_NO_CONSO_DATA);
			}
		} else if ((params != null) && params[0].equals("getHistorique")) {
			Timber.tag(TAG).d("onDataLoaded() %s", "getHistorique");
		}
	}

	@Override
	public void onLoad(String toScreenId) {

		Timber.tag(TAG).d("releaseView()");
		// Released and cleared, so the next createPage builds a new screen and starts a new fetch.
		if (page != null) {
			((ConsoSicHomeScreen) page).releaseScreen();
		}
		// set null
		page = null;
	}

	@Override
	public String[] getViewIds() {
		return new String[] { "/conso" };
	}

	@Override
	public Page createPage(String pageId, Bundle data) {

		ConsoSicHomeScreen consoPage = null;

		Timber.tag(TAG).i("buildSFRScreen ConsoSICHomeScreen");
		// verifier si nouvelle vue ou non
		if (page != null) {
			// A reused screen starts no fetch; it keeps whatever data it already shows.
			Timber.tag(TAG).d("Reuse screen");
			// on la reprend
			consoPage = (ConsoSicHomeScreen) page;
		} else {
			Timber.tag(TAG).d("New screen");
			consoPage = new ConsoSicHomeScreen(activity, getLanguageCode());
			// Assigned before any fetch starts so the callbacks find the screen when results
			// arrive.
			page = consoPage;

			// get data
			if (data != null) {
				// via WS
				Timber.tag(TAG).d("get info from WS");
				// Credentials from the bundle take precedence. Stored preferences are used only
				// when the bundle does not provide both login and password. login is a field, so a
				// value from an earlier load remains when the bundle has no "login" key.
				boolean webServiceFetch = false;
				String password = null;
				// recuperer infos pour auth web-services
				if (data.containsKey("login")) {
					this.login = data.getString("login");
				}
				if (data.containsKey("password")) {
					password = data.getString("password");
				}
				// y a t il memorisation
				if (data.containsKey("remenber")) {
					// The key is read with this exact spelling, so senders must use the same one.
					rememberLogin = data.getBoolean("remenber");
				}
				// authentifier WS
				if ((login != null) && password != null) {
					Timber.tag(TAG).d("get info from bundle");
					// typed credentials take precedence over the stored-flag refetch of onPause
					BusinessConsoApplication.instance.ready = false;
					InfoFetchThread infoFetchTask = new InfoFetchThread(activity.getConfigurationManager().getServiceUrl(), activity
							.getConfigurationManager().getHistoryUrl(), this.login, this.login, password);

					// enregister listener
					infoFetchTask.addListener(infoCallback);

					// The fetch runs on its own thread, and results come back through
					// infoCallback.
					infoFetchTask.start();
					// ok
					webServiceFetch = true;
				}
				// sinon, utiliser les preferences enregistrees
				if (!webServiceFetch) {
					Option preferences = activity.getPreferences();
					// The fallback needs a stored code and a non-null screen title. The stored
					// label goes where the bundle path passes the password.
					if ((preferences != null) && (preferences.getCode() != null)
							&& (activity.getScreenTitle() != null)) {
						// enregistrer login
						this.login = preferences.getCode();
						// fetch data
						InfoFetchThread infoFetchTask = new InfoFetchThread(activity.getConfigurationManager().getServiceUrl(), activity
								.getConfigurationManager().getHistoryUrl(), this.login, this.login, preferences.getLabel());

						// enregister listener
						infoFetchTask.addListener(infoCallback);

						infoFetchTask.start();
					}
				}

			}
		}
		// definir le titre
		hostActivity.setTitle(R.string.conso_screen_title);

		return consoPage;
	}

	@Override
	public void onPause() {
		super.onPause();

		// The ready flag is reset right away, so only the first pause after it was set acts. A
		// flag with code and label triggers a refetch. Otherwise preferences and databases are
		// cleared and navigation returns to the login route.
		Option flag = new FlagRepository(BusinessConsoApplication.instance).getFlag();
		// suis-je pret ?
		if (BusinessConsoApplication.instance.ready) {
			// faux
			BusinessConsoApplication.instance.ready = false;
			// si un flag
			if ((flag != null) && (flag.getCode() != null) && (flag.getLabel() != null)) {
				// a stored login was remembered: its answer is saved under it, as after a login
				this.login = flag.getCode();
				rememberLogin = flag.isEnabled();
				// fetch data
				InfoFetchThread infoFetchTask = new InfoFetchThread(activity.getConfigurationManager().getServiceUrl(), activity
						.getConfigurationManager().getHistoryUrl(), flag.getCode(), flag.getCode(), flag.getLabel());

				// enregister listener
				infoFetchTask.addListener(infoCallback);

				infoFetchTask.start();
			} else {
				// ko
				activity.clearPreferences();
				// nettoyer les bases
				activity.cleanDbBeforeDisconnection();

				application.openUrl("/cas_authentication");
			}
		}
	}

	/**
	 * Reception des informations conso depuis les web-services
	 */
	public class ConsoInfoCallback implements InfoListener {

		@Override
		public void onError(String errorMessage) {
			Timber.tag(TAG).d("onInfoConsoError = %s", errorMessage);
			// Called off the UI thread, so the error display is posted to it.
			activity.runOnUiThread(() -> {
				if (page != null) {
					((ConsoSicHomeScreen) page).loadConsoError(R.string.error_NO_CONSO_DATA);
				}
			});
		}

		@Override
		public void onSuccess(JSONObject result) {

			Timber.tag(TAG).d("onInfoConsoDone = %s", result.toString());
			// determiner la liste des forfaits
			final Account account;
			try {
				// A parse failure shows the no-data error and stops here, so no save and no
				// account check happen.
				account = ProfilParser.parse(result);
			} catch (CodedError e) {
				// log
				Timber.tag(TAG).e(e, "onInfoConsoDone ERROR PARSING");
				activity.runOnUiThread(() -> {
					if (page != null) {
						((ConsoSicHomeScreen) page).loadConsoError(R.string.error_no_data);
					}
				});
				return;
			}

			String identifier = activity.getConfigurationManager().getAccountIdentifier();
			if (identifier == null) {
				// Used when the configuration gives no account identifier. An account whose
				// identifier does not match leads to resetAndLaunchGp instead of display.
				identifier = "MOBILE_ENTREPRISE";
			}

			if ((account.identifier != null) && account.identifier.equals(identifier)) {
				// Formater les données
				final ConsoGroup consoInfo = new InfoConsoMapper().buildInfo(account
						.summary, activity.getConfigurationManager().getRestitutionTypesFR());

				// Saved only when the bundle asked to remember the login. The raw JSON is stored
				// under the current login.
				if (rememberLogin) {
					Timber.tag(TAG).d("onInfoConsoDone => save in database");
					// enregistrer
					activity.getConsoDataController().insertJson(login, result);
				}

				activity.runOnUiThread(() -> {
					if (page != null) {
						// A null mapping result shows the no-data error instead.
						if (consoInfo != null) {
							((ConsoSicHomeScreen) page).loadConso(consoInfo);
						} else {
							((ConsoSicHomeScreen) page).loadConsoError(R.string.error_no_data);
						}
					}
				});
			} else {
				activity.resetAndLaunchGp();
			}
		}

	}
}
