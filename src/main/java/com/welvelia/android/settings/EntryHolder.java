package com.welvelia.android.settings;

import com.welvelia.android.model.SearchResult;

import java.util.LinkedList;
import java.util.List;

/**
 * Messages extraits de la configuration
 */
public class EntryHolder {
	public static class EntryList extends LinkedList<SearchResult.Badge> {};

	/** Liste des entrées résultant de la recherche */
	private EntryList entries;
	
	/**
	 * Constructeur
	 * @param products les données extraites de l'application
	 */
	public EntryHolder(List<SearchResult.Badge> products) {
		// With null products, entries stays null. Otherwise the badges are copied in list order.
		if (products != null) {
			entries = new EntryList();
			for (SearchResult.Badge product : products) {
				entries.add(product);
			}
		}
	}
	

}
