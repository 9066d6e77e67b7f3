package com.welvelia.android.settings;

import com.welvelia.android.model.SearchResult;

import java.util.HashMap;
import java.util.List;

/**
 * Données applicatives de configuration
 */
public class AppSettings {

	/**
	 * Paramètres
	 */
	public static class SettingsMap extends HashMap<String, String>  {
	}
	
	/** Paramètres */
	private SettingsMap settings;
	
	/**
	 * Constructeur
	 * @param links paramètres clé/valeur extraits de la configuration
	 */
	public AppSettings(List<SearchResult.Link> links) {
		// With null links, settings stays null and getSettings returns null.
		if (links != null) {
			settings = new SettingsMap();
			for (SearchResult.Link link : links) {
				// If a key appears twice, the later value replaces the earlier one.
				settings.put(link.key, link.value);
			}
		}
	}
	
	/**
	 * Getter {@link AppSettings#settings}
	 * @return the settings
	 */
	public SettingsMap getSettings() {
		return settings;
	}
}
