/*
 * Records network sessions, and named elements tied to them, as '#'-joined strings in two private
 * SharedPreferences files, and reads them back as sorted lists. createSession takes a snapshot of
 * the connection and stores a Session. saveElement stores an Element whose sessionId is a
 * session's timestamp and whose duration is the seconds since that timestamp. loadSessions parses
 * the stored sessions and attaches the elements that loadElements finds for each timestamp, so the
 * two files must stay in step. Timestamps from currentTime and the session timestamp must be
 * decimal strings, because saving and sorting parse them as numbers.
 */
package com.welvelia.android.applicationmanager.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.Time;

import com.welvelia.android.network.http.NetworkHelper;
import com.welvelia.android.d.network.NetworkUtils;
import com.welvelia.android.storage.dirs.PrefsEditorCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.StringTokenizer;

public class AppSessionStore {

	private static final String TAG = AppSessionStore.class.getSimpleName();

	/**
	 * One stored session row: thirteen string fields in the fixed order shared by parse and
	 * serialize, plus the elements attached at load time, which are not part of the stored string.
	 */
	public static class Session {

		public String timestamp;
		public String networkType;
		public String ssid;
		public String ipAddress;
		public String carrier;
		public String signalStrength;
		public String proxy;
		public String roaming;
		public String model;
		public String applicationId;
		public String userAgent;
		public String locale;
		public String appVersion;

		public ArrayList<Element> elements = new ArrayList<Element>();

		/**
		 * Splits on '#' and needs exactly 13 tokens, otherwise it returns null. StringTokenizer
		 * drops empty tokens, so a value that contains '#' changes the count and the row is
		 * rejected. A null input yields a Session with every field null. Each '_' is turned back
		 * into null, except in timestamp.
		 */
		public static Session parse(String s) throws Exception {
			Session obj = new Session();
			if (s != null) {
				// Tokenizer
				StringTokenizer st = new StringTokenizer(s, "#");
				int count = st.countTokens();
				if (count != 13) {
					return null;
				} else {
					obj.timestamp = st.nextToken();
					obj.networkType = st.nextToken();
					obj.ssid = st.nextToken();
					obj.ipAddress = st.nextToken();
					obj.carrier = st.nextToken();
					obj.signalStrength = st.nextToken();
					obj.proxy = st.nextToken();
					obj.roaming = st.nextToken();
					obj.model = st.nextToken();
					obj.applicationId = st.nextToken();
					obj.userAgent = st.nextToken();
					obj.locale = st.nextToken();
					obj.appVersion = st.nextToken();
					if (obj.networkType.equals("_")) {
						obj.networkType = null;
					}
					if (obj.ssid.equals("_")) {
						obj.ssid = null;
					}
					if (obj.ipAddress.equals("_")) {
						obj.ipAddress = null;
					}
					if (obj.carrier.equals("_")) {
						obj.carrier = null;
					}
					if (obj.signalStrength.equals("_")) {
						obj.signalStrength = null;
					}
					if (obj.proxy.equals("_")) {
						obj.proxy = null;
					}
					if (obj.roaming.equals("_")) {
						obj.roaming = null;
					}
					if (obj.model.equals("_")) {
						obj.model = null;
					}
					if (obj.applicationId.equals("_")) {
						obj.applicationId = null;
					}
					if (obj.userAgent.equals("_")) {
						obj.userAgent = null;
					}
					if (obj.locale.equals("_")) {
						obj.locale = null;
					}
					if (obj.appVersion.equals("_")) {
						obj.appVersion = null;
					}
				}
			}
			return obj;
		}

		/**
		 * Writes the fields in the order parse reads them. A null or empty value becomes '_' so
		 * that no token is empty; for example, a null networkType gives '..#_#..'. timestamp is
		 * written as is, so a null one appears as 'null'.
		 */
		public static String serialize(Session obj) {
			StringBuffer sb = new StringBuffer();
			sb.append(obj.timestamp).append("#");
			sb.append(TextUtils.isEmpty(obj.networkType) ? "_" : obj.networkType).append("#");
			sb.append(TextUtils.isEmpty(obj.ssid) ? "_" : obj.ssid).append("#");
			sb.append(TextUtils.isEmpty(obj.ipAddress) ? "_" : obj.ipAddress).append("#");
			sb.append(TextUtils.isEmpty(obj.carrier) ? "_" : obj.carrier).append("#");
			sb.append(TextUtils.isEmpty(obj.signalStrength) ? "_" : obj.signalStrength).append("#");
			sb.append(TextUtils.isEmpty(obj.proxy) ? "_" : obj.proxy).append("#");
			sb.append(TextUtils.isEmpty(obj.roaming) ? "_" : obj.roaming).append("#");
			sb.append(TextUtils.isEmpty(obj.model) ? "_" : obj.model).append("#");
			sb.append(TextUtils.isEmpty(obj.applicationId) ? "_" : obj.applicationId).append("#");
			sb.append(TextUtils.isEmpty(obj.userAgent) ? "_" : obj.userAgent).append("#");
			sb.append(TextUtils.isEmpty(obj.locale) ? "_" : obj.locale).append("#");
			sb.append(TextUtils.isEmpty(obj.appVersion) ? "_" : obj.appVersion);
			return sb.toString();
		}

		/**
		 * True once any attached element's name contains 'nps'. Each element's name must be
		 * non-null here, because isNps dereferences it.
		 */
		public boolean hasNpsElement() {
			for (Element element : elements) {
				if (element.isNps()) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * One recorded element: the session timestamp it belongs to, a name, a value, a state, and the
	 * seconds since that session's timestamp, all held as strings.
	 */
	public static class Element {
		public String sessionId;
		public String name;
		public String value;
		public String state;
		public String duration;

		public Element() {
			super();
		}

		public Element(String sessionId, String name, String value, String state, String duration) {
			super();
			this.sessionId = sessionId;
			this.name = name;
			this.value = value;
			this.state = state;
			this.duration = duration;
		}

		/**
		 * Follows the same rules as Session.parse but needs exactly 5 tokens. sessionId is not
		 * mapped back from '_'.
		 */
		public static Element parse(String s) throws Exception {
			Element obj = new Element();
			if (s != null) {
				// Tokenizer
				StringTokenizer st = new StringTokenizer(s, "#");
				int count = st.countTokens();
				if (count != 5) {
					return null;
				} else {
					obj.sessionId = st.nextToken();
					obj.name = st.nextToken();
					obj.value = st.nextToken();
					obj.state = st.nextToken();
					obj.duration = st.nextToken();
					if (obj.name.equals("_")) {
						obj.name = null;
					}
					if (obj.value.equals("_")) {
						obj.value = null;
					}
					if (obj.state.equals("_")) {
						obj.state = null;
					}
					if (obj.duration.equals("_")) {
						obj.duration = null;
					}
				}
			}
			return obj;
		}

		/**
		 * Mirrors parse: sessionId is written as is, and the other empty fields are written as
		 * '_'.
		 */
		public static String serialize(Element obj) {
			StringBuffer sb = new StringBuffer();
			sb.append(obj.sessionId).append("#");
			sb.append(TextUtils.isEmpty(obj.name) ? "_" : obj.name).append("#");
			sb.append(TextUtils.isEmpty(obj.value) ? "_" : obj.value).append("#");
			sb.append(TextUtils.isEmpty(obj.state) ? "_" : obj.state).append("#");
			sb.append(TextUtils.isEmpty(obj.duration) ? "_" : obj.duration);
			return sb.toString();
		}

		/**
		 * Throws on a null name, which parse produces from '_'. The loaders in this class call it
		 * inside try blocks that skip the entry when it throws.
		 */
		public boolean isNps() {
			return name.contains("nps");
		}
	}

	/**
	 * Builds a Session from the current connection, stores it and returns it. The stored key is
	 * the number of entries already present, so keys run '0', '1' and onward as long as sessions
	 * are only added or all cleared together.
	 */
	public static Session createSession(Context ctx, String applicationId, String appVersion) {
		Session session = new Session();
		session.timestamp = AppInfoPrefs.getSessionTimestamp(ctx);
		NetworkHelper helper = new NetworkHelper(ctx);
		// Network Type
		int networkType = helper.getConnectionType();
		// Maps connection codes 1 to 5 to labels. Code 0, or any other code, leaves networkType
		// null, which serialize writes as '_'.
		if (networkType == 1) {
			session.networkType = "3G";
		} else if (networkType == 4) {
			session.networkType = "edge";
		} else if (networkType == 3) {
			session.networkType = "gprs";
		} else if (networkType == 2) {
			session.networkType = "wifi";
		} else if (networkType == 5) {
			session.networkType = "flightmode";
		} else if (networkType == 0) {
			session.networkType = null;
		}
		// Wifi ssid
		if (networkType == 2) {
			session.ssid = helper.getWifiSsid();
		} else {
			session.ssid = null;
		}
		// Ip address
		session.ipAddress = helper.getNetworkOperator();
		// Saved SIM Code
		session.carrier = NetworkUtils.getSavedSimCode(ctx);
		// Signal strength
		session.signalStrength = helper.getApnName();
		// Proxy
		session.proxy = null;
		// Roaming
		if (helper.isRoaming()) {
			session.roaming = "true";
		} else {
			session.roaming = "false";
		}
		// Model
		session.model = null;
		// Application ID
		session.applicationId = applicationId;
		// User agent
		session.userAgent = null;
		// Locale
		session.locale = null;
		// App version
		session.appVersion = appVersion;
		SharedPreferences prefs = ctx.getSharedPreferences("com.welvelia.android.applicationmanager.sessions", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String value = Session.serialize(session);
		// The key is the current entry count; for example, with 3 sessions stored this writes key
		// '3'.
		editor.putString("" + prefs.getAll().size(), value);
		PrefsEditorCompat.applyEditor(editor);
		return session;
	}

	/**
	 * Returns the first five parsed sessions in the map's iteration order, plus any later session
	 * that has an nps element. Each session has its elements attached, and the list is sorted by
	 * ascending timestamp. Entries that fail to parse or throw are skipped. Each session causes a
	 * full read of the elements file.
	 */
	public static ArrayList<Session> loadSessions(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("com.welvelia.android.applicationmanager.sessions", Context.MODE_PRIVATE);
		Map<String, ?> all = prefs.getAll();
		ArrayList<Session> sessions = new ArrayList<Session>();
		if (!all.isEmpty()) {
			int index = 0;
			for (Object object : all.values()) {
				try {
					Session session = Session.parse(String.valueOf(object));
					if (session != null) {
						session.elements = loadElements(ctx, session.timestamp);
						// Add the first sessions
						if (++index <= 5) {
							sessions.add(session);
						} else {
							// Add session if nps element is contained
							if (session.hasNpsElement()) {
								sessions.add(session);
							}
						}
					}
				} catch (Exception e) {
					// Unreadable entries are skipped
				}
			}
		}
		Collections.sort(sessions, new SessionComparator());
		return sessions;
	}

	/**
	 * Returns the elements whose sessionId equals the argument, or all elements when it is null,
	 * sorted by ascending duration. The first 100 matches in map iteration order are kept
	 * unconditionally. Later matches are kept only if their name contains 'nps'.
	 */
	public static ArrayList<Element> loadElements(Context ctx, String sessionId) {
		SharedPreferences prefs = ctx.getSharedPreferences("com.welvelia.android.applicationmanager.elements", Context.MODE_PRIVATE);
		Map<String, ?> all = prefs.getAll();
		ArrayList<Element> elements = new ArrayList<Element>();
		if (!all.isEmpty()) {
			int index = 0;
			for (Object object : all.values()) {
				try {
					Element element = Element.parse(String.valueOf(object));
					if (element != null) {
						if (sessionId == null) {
							// Add the first elements
							if (++index <= 100) {
								elements.add(element);
							} else if (element.isNps()) {
								// Add element if nps
								elements.add(element);
							}
						} else if (sessionId.equals(element.sessionId)) {
							// Add the first elements
							if (++index <= 100) {
								elements.add(element);
							} else if (element.isNps()) {
								// Add element if nps
								elements.add(element);
							}
						}
					}
				} catch (Exception e) {
					// Unreadable entries are skipped
				}
			}
		}
		Collections.sort(elements, new ElementComparator());
		return elements;
	}

	/**
	 * Stores one element under the next numeric key, and does nothing if name or sessionId is
	 * null. sessionId must parse as a long; for example, currentTime '1000' with sessionId '940'
	 * stores duration '60'.
	 */
	public static void saveElement(Context ctx, String sessionId, String name, String value, String state) {
		if (name != null) {
			if (sessionId != null) {
				SharedPreferences prefs = ctx.getSharedPreferences("com.welvelia.android.applicationmanager.elements", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// The difference is in seconds and is narrowed to int.
				int duration = (int) (Long.parseLong(currentTime(ctx)) - Long.parseLong(sessionId));
				Element element = new Element(sessionId, name, value, state, String.valueOf(duration));
				String data = Element.serialize(element);
				editor.putString("" + prefs.getAll().size(), data);
				PrefsEditorCompat.applyEditor(editor);
			}
		}
	}

	/**
	 * Removes all sessions, so new session keys restart at '0'. Stored elements are left in place.
	 */
	public static void clearSessions(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("com.welvelia.android.applicationmanager.sessions", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		PrefsEditorCompat.applyEditor(editor);

	}

	/**
	 * Removes all elements, so new element keys restart at '0'. Sessions are untouched.
	 */
	public static void clearElements(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("com.welvelia.android.applicationmanager.elements", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		PrefsEditorCompat.applyEditor(editor);
	}

	/**
	 * Returns device time in whole seconds plus the delta from AppInfoPrefs, as a decimal string;
	 * for example, 12,345 ms with a delta of 5 gives '17'.
	 */
	public static String currentTime(Context ctx) {
		long timestampDelta = AppInfoPrefs.getTimestampDelta(ctx);
		Time time = new Time();
		time.set(System.currentTimeMillis());
		return String.valueOf(timestampDelta + time.toMillis(false) / 1000);
	}

	/**
	 * Orders sessions by ascending numeric timestamp, with nulls first. compare returns lhs minus
	 * rhs, so lhs 100 and rhs 40 give 60 and lhs sorts after rhs. The long difference is narrowed
	 * to int.
	 */
	private static class SessionComparator implements Comparator {
		/**
		 * Compare sessions by timestamp.
		 */
		public int compareSessions(Session lhs, Session rhs) {
			if (rhs == null) {
				return lhs == null ? 0 : 1;
			} else if (lhs == null) {
				return -1;
			} else {
				final long a = Long.parseLong(rhs.timestamp);
				final long b = Long.parseLong(lhs.timestamp);
				return (int) (b - a);
			}
		}

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareSessions((Session) lhs, (Session) rhs);
		}
	}

	/**
	 * Orders elements by ascending duration, with nulls first. Each duration must parse as an int
	 * for the sort to complete.
	 */
	private static class ElementComparator implements Comparator {
		/**
		 * Compare elements by duration.
		 */
		public int compareElements(Element lhs, Element rhs) {
			if (rhs == null) {
				return lhs == null ? 0 : 1;
			} else if (lhs == null) {
				return -1;
			} else {
				final int a = Integer.parseInt(rhs.duration);
				final int b = Integer.parseInt(lhs.duration);
				return b - a;
			}
		}

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareElements((Element) lhs, (Element) rhs);
		}
	}
}
