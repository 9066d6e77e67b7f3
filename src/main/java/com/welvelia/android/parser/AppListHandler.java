package com.welvelia.android.parser;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.welvelia.android.model.ProductCatalog;

/**
 * Gestion du contenu du fichier de mise à jour des applications
 */
public class AppListHandler extends DefaultHandler {
	
	// Nodes and path
	private final StringBuilder text = new StringBuilder();
	private boolean inApp = false;
	private boolean inBranch = false;
	private boolean inAppComp = false;
	private boolean inAppInComp = false;
	private boolean inDev = false;
	private ProductCatalog.Option currentDev = null;
	private ProductCatalog.Section currentBranch = null;

	// Storage
	private final Map<String, ProductCatalog> apps = new HashMap<String, ProductCatalog>();
	private ProductCatalog currentApp = null;
	private int appCounter = 0;

	/** @return the apps */
	public Map<String, ProductCatalog> getApps() {
		return apps;
	}

	/**
	 * Gestion du contenu textuel de l'élément
	 * @param ch les caractères du buffer
	 * @param start l'index de début du bloc textuel
	 * @param length la longueur du texte
	 */
	@Override
	public synchronized void characters(char[] ch, int start, int length) {
		// Text is appended chunk by chunk and cleared after every end tag.
		text.append(ch, start, length);
	}

	/**
	 * Assemblage du contenu défini par la balise courante
	 * @param uri l'identifiant du namespace (ou "")
	 * @param localName le nom de la balise
	 * @param name le nom de la balise
	 */
	@Override
	public synchronized void endElement(String uri, String localName, String name) {

		// Options nested in a branch_ element go to currentBranch. Outside a branch they go to the
		// application's own section.
		if (inApp) {
			if (inBranch) {
				// Inside appInComp, devMsg fills koMessage and a closed dev goes to extras. Inside
				// appComp, devMsg fills okMessage and a closed dev goes to options.
				if (inAppInComp) {
					if (inDev) {
						if (localName.equals("devName")) {
							currentDev.code = text.toString().trim();
						} if (localName.equals("devVer")) {
							currentDev.label = text.toString().trim();
						} if (localName.equals("devVerComp")) {
							currentDev.price = text.toString().trim();
						} if (localName.equals("devMsg")) {
							currentDev.koMessage = text.toString().trim();
						}
					}
					if (localName.equals("dev")) {
						currentBranch.extras.add(currentDev);
						inDev = false;
					}
				}
				// The flag is cleared only after the nested dev handling above has run for this
				// tag.
				if (localName.equals("appInComp")) {
					inAppInComp = false;
				} if (inAppComp) {
					if (inDev) {
						if (localName.equals("devName")) {
							currentDev.code = text.toString().trim();
						} if (localName.equals("devVer")) {
							currentDev.label = text.toString().trim();
						} if (localName.equals("devVerComp")) {
							currentDev.price = text.toString().trim();
						} if (localName.equals("devMsg")) {
							currentDev.okMessage = text.toString().trim();
						}
					}
					if (localName.equals("dev")) {
						currentBranch.options.add(currentDev);
						inDev = false;
					}
				}
				if (localName.equals("appComp")) {
					inAppComp = false;
				}
			} else {
				if (inAppInComp) {
					if (inDev) {
						if (localName.equals("devName")) {
							currentDev.code = text.toString().trim();
						} if (localName.equals("devVer")) {
							currentDev.label = text.toString().trim();
						} if (localName.equals("devVerComp")) {
							currentDev.price = text.toString().trim();
						} if (localName.equals("devMsg")) {
							currentDev.koMessage = text.toString().trim();
						}
					}
					if (localName.equals("dev")) {
						currentApp.section.extras.add(currentDev);
						inDev = false;
					}
				}
				if (localName.equals("appInComp")) {
					inAppInComp = false;
				} if (inAppComp) {
					if (inDev) {
						if (localName.equals("devName")) {
							currentDev.code = text.toString().trim();
						} if (localName.equals("devVer")) {
							currentDev.label = text.toString().trim();
						} if (localName.equals("devVerComp")) {
							currentDev.price = text.toString().trim();
						} if (localName.equals("devMsg")) {
							currentDev.okMessage = text.toString().trim();
						}
					}
					if (localName.equals("dev")) {
						currentApp.section.options.add(currentDev);
						inDev = false;
					}
				}
				if (localName.equals("appComp")) {
					inAppComp = false;
				} if (localName.equals("appName")) {
					// Header fields and messages are read only outside a branch_ element. The same
					// tags inside a branch are ignored.
					currentApp.header.title = text.toString().trim();
				} if (localName.equals("appIcon")) {
					currentApp.header.badge = text.toString().trim();
				} if (localName.equals("appDesc")) {
					currentApp.header.tag = text.toString().trim();
				} if (localName.equals("appUrl")) {
					currentApp.header.url = text.toString().trim();
				} if (localName.equals("appLaunch")) {
					currentApp.header.caption = text.toString().trim();
				}
				if (localName.equals("msgDevUnknown")) {
					currentApp.header.label = text.toString().trim();
				} if (localName.equals("msgNewVerReco")) {
					currentApp.header.hint = text.toString().trim();
				} if (localName.equals("msgNewVerManda")) {
					currentApp.header.note = text.toString().trim();
				} if (localName.equals("msgNoNetwork")) {
					currentApp.header.footer = text.toString().trim();
				}
			}
		}
		// An element whose name starts with this prefix delimits one application, keyed by that
		// name. A repeated name replaces the earlier entry.
		if (localName.startsWith("com.welvelia.android")) {
			inApp = false;
			apps.put(currentApp.header.subtitle, currentApp);
		} if (localName.startsWith("branch_")) {
			inBranch = false;
			// Sections are appended in document order.
			currentApp.sections.add(currentBranch);
		}
		// Each field therefore holds the trimmed text received since the previous end tag.
		text.setLength(0);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	/**
	 * Gestion du début d'une balise
	 * @param uri l'identifiant du namespace (ou "")
	 * @param localName le nom de la balise
	 * @param name le nom de la balise
	 * @param attributes les attributs d'origine de la balise 
	 */
	@Override
	public synchronized void startElement(String uri, String localName, String name,
			Attributes attributes) {
		// serverVerif is read only inside an application, and its check attribute must be present.
		// The flag is true only for the exact value "true".
		if (inApp) {
			if (localName.equals("serverVerif")) {
				currentApp.header.color = attributes.getValue("url");
				currentApp.header.visible = attributes.getValue("check").equals("true") ? true : false;
			}
		} if (localName.startsWith("com.welvelia.android")) {
			inApp = true;
			currentApp = new ProductCatalog();
			// selectedIndex is the 0-based position of the application in the document: 0, 1, 2
			// and so on.
			currentApp.selectedIndex = this.appCounter ++;
			currentApp.header.subtitle = localName;
			// These attribute values are copied as strings into the section fields, without
			// parsing.
			currentApp.section.id = attributes.getValue("ver");
			currentApp.section.requirement = attributes.getValue("upgrade");
			currentApp.section.title = attributes.getValue("nbPopup");
			currentApp.section.link = attributes.getValue("url");
			currentApp.section.description = attributes.getValue("excluded");
		} if (localName.equals("appInComp")) {
			inAppInComp = true;
		}
		if (localName.equals("appComp")) {
			inAppComp = true;
		}
		if (localName.equals("dev")) {
			// A dev element needs an open application, because the option is created through
			// currentApp.
			currentDev = currentApp.new Option();
			inDev = true;
		}
		if (localName.startsWith("branch_")) {
			inBranch = true;
			// A branch also needs an open application. It is stored only when its end tag is
			// reached.
			currentBranch = currentApp.new Section();
			currentBranch.id = attributes.getValue("ver");
			currentBranch.requirement = attributes.getValue("upgrade");
			currentBranch.link = attributes.getValue("url");
		}
	}
}
