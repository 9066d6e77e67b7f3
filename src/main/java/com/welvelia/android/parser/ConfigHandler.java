package com.welvelia.android.parser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.welvelia.android.model.SearchResult;

/**
 * Gestion du contenu des données de configuration de la MAJ dynamique des données de l'application
 */
public class ConfigHandler extends DefaultHandler {

	/** Identifiant de la classe */
	private static final String TAG = ConfigHandler.class.getSimpleName();
	
	/**
	 *  Tampon de construction du texte de l'élément balaisé
	 */
	private final StringBuilder text = new StringBuilder();
	/** Zone de parcours d'un élément de mise à jour de l'application */
	private boolean inCheck = false;
	/** Zone de parcours d'un élément de mise à jour spécifique de l'application */
	private boolean inApp = false;
	/** Indicateur de détection d'une configuration de l'application */
	private boolean inConf = false;
	/** Indicateur de détection d'une erreur dans le flux fournit par le service */
	private boolean inError = false;
	/** Indicateur de détection d'un sondage utilisateur */
	private boolean inPolls = false;
	/** Indicateur de détection d'une question du sondage utilisateur */
	private boolean inPoll = false;

	/** Objet de stockage prolongé des résultats selon la recherche */
	private SearchResult config = new SearchResult();
	
	/**  Applications extraites du document */
	private SearchResult.Product currentApp = null;
	/** Paramètres propres à une application */
	private SearchResult.Link currentParam = null;
	/** Questions de sondage utilisateur */
	private SearchResult.Entry currentPoll = null;
	/** Messages issus du flux */
	private SearchResult.Badge currentMessage = null;

	/**
	 * Gives each product its 0-based rank in document order.
	 */
	private int appIndex = 0;  

	/** @return La mise à jour dynamique de l'application et de ses paramètres */
	public SearchResult getConfig() {
		return config;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public synchronized void characters(char[] ch, int start, int length) {
		// Chunks are appended here; the buffer is cleared after every end tag.
		text.append(ch, start, length);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public synchronized void endElement(String uri, String name, String qName) {

		// Only one zone is handled per end tag, tested in the order check, app, conf, error,
		// polls. Text outside these zones is discarded.
		if (inCheck) {
			if (name.equals("action")) {
				// Within check, each child's trimmed text fills the status field of its name, except
				// action, which fills code.
				config.status.code = text.toString().trim();
			} else if (name.equals("message")) {
				config.status.message = text.toString().trim();
			} else if (name.equals("url")) {
				config.status.url = text.toString().trim();
			} else if (name.equals("countInteraction")) {
				config.status.countInteraction = text.toString().trim();
			} else if (name.equals("check")) {
				inCheck = false;
			}
		}
		else if (inApp) {
			if (name.equals("appURL")) {
				// Each child's trimmed text is stored in the Product field listed for that tag.
				currentApp.id = text.toString().trim();
			} else if (name.equals("url_backup")) {
				currentApp.name = text.toString().trim();
			} else if (name.equals("install_mode")) {
				currentApp.description = text.toString().trim();
			} else if (name.equals("appIcon")) {
				currentApp.brand = text.toString().trim();
			} else if (name.equals("appScheme")) {
				currentApp.price = text.toString().trim();
			} else if (name.equals("appDesc")) {
				currentApp.currency = text.toString().trim();
			} else if (name.equals("app")) {
				// The product is appended when app closes, so the list follows rank order.
				inApp = false;
				config.products.add(currentApp);
			}
		}
		else if (inConf) {
			if (name.equals("conf")) {
				inConf = false;
			}
		}
		else if (inError) {
			if (name.equals("error")) {
				inError = false;
			}
		}
		else if (inPolls) {
			if (name.equals("polls")) {
				inPolls = false;
			}
		}
		else if (inPolls && inPoll) {
			if (name.equals("poll")) {
				inPoll = false;
			}
		}

		text.setLength(0);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public synchronized void startElement(String uri, String name, String qName,
			Attributes attributes) {

		if (name.equals("response")) {
			try {
				// A missing or malformed ts leaves both times unchanged. deviceTime is the local
				// clock in seconds, so 12345000 ms gives 12345.
				config.serverTime = Long.parseLong(attributes.getValue("ts"));
				config.deviceTime = System.currentTimeMillis() / 1000;
			} catch (NumberFormatException e) {
			}
		}
		// These tags are tested as alternatives, but response is checked on its own beforehand.
		if (name.equals("check")) {
			inCheck = true;
		} else if (name.equals("app")) {
			inApp = true;
			currentApp = config.new Product();
			currentApp.rank = appIndex ++;
			currentApp.url = attributes.getValue("name");
			currentApp.code = attributes.getValue("appId");
			currentApp.type = attributes.getValue("version");
		} else if (name.equals("conf")) {
			inConf = true;
		} else if (name.equals("param")) {
			// Params are recorded at any depth, with k as the key and v as the value. k must be
			// present.
			currentParam = config.new Link();
			currentParam.key = attributes.getValue("k");
			currentParam.value = attributes.getValue("v");
			config.links.add(currentParam);
			if (currentParam.key.equals("message")) {
				// When several params carry the key "message", the last one wins.
				config.message = currentParam.value;
			}
		} else if (name.equals("message")) {
			// A message start tag always adds a badge, even inside check, where its closing text
			// also fills the status message.
			currentMessage = config.new Badge();
			currentMessage.title = attributes.getValue("title");
			currentMessage.description = attributes.getValue("description");
			currentMessage.downloadUrl = attributes.getValue("downloadUrl");
			currentMessage.iconUrl = attributes.getValue("iconUrl");
			currentMessage.downloadName = attributes.getValue("downloadName");
			config.badges.add(currentMessage);
		} else if (name.equals("error")) {
			inError = true;
			// The error code and message come from attributes and are set on the start tag.
			config.info.code = attributes.getValue("code");
			config.info.message = attributes.getValue("message");
		} else if (name.equals("polls")) {
			inPolls = true;
		} else if (inPolls && name.equals("poll")) {
			inPoll = true;
			currentPoll = config.new Entry();
			// The type must be present, and only NPS polls are kept, compared ignoring case. A
			// poll whose count is not an integer is dropped.
			if (attributes.getValue("type").equalsIgnoreCase(SearchResult.Kind.NPS.name())) {
				currentPoll.kind = SearchResult.Kind.NPS;
				try {
					currentPoll.count = Integer.parseInt(attributes.getValue("count"));
					config.options.add(currentPoll);
				} catch (NumberFormatException e) {
				}
			}
		}

	}

}
