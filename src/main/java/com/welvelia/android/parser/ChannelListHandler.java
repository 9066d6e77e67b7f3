package com.welvelia.android.parser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.welvelia.android.model.ListEntry;

/**
 * Gestion du contenu de la liste des canaux disponibles pour la notification d'alerte
 */
public class ChannelListHandler extends DefaultHandler {
	/** Identifiant de la classe */
	private static final String TAG = ChannelListHandler.class.getSimpleName();

	/** Tampon XML */
	private final StringBuilder buffer = new StringBuilder();

	/** Liste des canaux extraits du flux XML */
	private ArrayList<ListEntry> channels = new ArrayList<ListEntry>();

	/** Copie optionnelle du flux XML parcouru */
	public StringBuilder output = null;

	/** @return the channels */
	public List<ListEntry> getChannels() {
		// Returns the live list. Entries from every document parsed with this handler accumulate
		// in it.
		return channels;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public synchronized void characters(char[] ch, int start, int length) {
		// SAX may deliver an element's text in several chunks, so they are appended here. The
		// buffer is emptied at each end tag.
		buffer.append(ch, start, length);
		if (output != null) {
			output.append(ch, start, length);
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public synchronized void endElement(String uri, String localName, String qName) {
		buffer.setLength(0);
		if (output != null) {
			output.append("</"+localName+">");
		}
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
	public synchronized void startElement(String uri, String localName, String name,
			Attributes attributes) {
		if (output != null) {
			// The echoed start tag uses local names and keeps the attributes in their received
			// order.
			output.append("<"+localName);
			for (int index = 0; index < attributes.getLength(); index++) {
				output.append(" ").append(attributes.getLocalName(index)).append("=\"").append(attributes.getValue(index)).append("\"");
			}
			output.append(">");
		}
		// Each channel element adds one entry. "inscrit" and "optinMode" are true only for the
		// exact value "1", so a missing attribute gives false.
		if (localName.equals("channel")) {
			ListEntry entry = new ListEntry(
					attributes.getValue("keyword"),
					"1".equals(attributes.getValue("inscrit")),
					attributes.getValue("name"),
					attributes.getValue("description"),
					"1".equals(attributes.getValue("optinMode")));
			channels.add(entry);
		}
	}
}
