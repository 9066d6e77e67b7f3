/*
 * Steers which Android network (Wi-Fi or mobile) carries a request, then opens HttpURLConnections
 * with retries, manual 301/302 handling, extra headers, optional login query parameters and Basic
 * authorization. A bit mask passed to openConnectionWithRetry drives it: applyNetworkFlags
 * switches Wi-Fi on or off, isWifiConnectedFor decides the https rewrite, and bits 0x40 and 0x80
 * add credentials. downloadBitmap and fetchText call the open methods and read or decode the
 * response, swallowing errors into null. The system managers are fetched once in the constructor
 * and are null when no Context is given; the methods that check context then fall back to fixed
 * answers.
 */
package com.welvelia.android.network.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.welvelia.android.appmanager.BaseAppManagerActivity;
import com.welvelia.android.codec.base64.Encoder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Map;

public class NetworkHelper {

	private boolean wifiEnabled = false;
	private final WifiManager wifiManager;
	private final TelephonyManager telephonyManager;
	private final ConnectivityManager connectivityManager;
	/**
	 * Connect and read timeouts in milliseconds, applied to every connection opened here,
	 * including each redirect hop.
	 */
	private int connectTimeout = 1000;
	private int readTimeout = 5000;
	private final Context context;
	/**
	 * 16 is bit 0x10, so openConnectionWithBody refuses an attempt while a connected mobile
	 * network is not UMTS.
	 */
	private int defaultFlags = 16;
	/**
	 * Used only when bit 0x40 is set, the request goes over Wi-Fi, and both loginName and
	 * loginPassword are non-null.
	 */
	private String loginName = null;
	private String loginPassword = null;

	// Authentication parameters //
	private String authUser = null;
	/**
	 * Sent as a Basic Authorization header only when bit 0x80 is set and both values are non-null.
	 */
	private String authPassword = null;

	public NetworkHelper(final Context pContext) {
		this(pContext, 1000, 5000);
	}

	public NetworkHelper(final Context pContext, final int pConnTimeout, final int pReadTimeout) {

		context = pContext;
		this.connectTimeout = pConnTimeout;
		this.readTimeout = pReadTimeout;
		if (context == null) {
			wifiManager = null;
			connectivityManager = null;
			telephonyManager = null;
			wifiEnabled = false;
		} else {
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Snapshot taken at construction; applyNetworkFlags asks wifiManager again rather than
			// reading this field.
			wifiEnabled = wifiManager.isWifiEnabled();
		}
		checkReady();

	}

	/**
	 * Reads line by line and appends "\n" after each, so "a\r\nb" becomes "a\nb\n". On an
	 * IOException the text read so far is returned. The reader, and with it pInStream, is closed
	 * in every case.
	 */
	public static String readStream(final InputStream pInStream) {

		final BufferedReader reader = new BufferedReader(new InputStreamReader(pInStream), 8192);
		String line = null;
		final StringBuilder result = new StringBuilder();
		try {
			while ((line = reader.readLine()) != null) {
				result.append(line + "\n");
			}
		} catch (final IOException eP) {
			// Keep what has been read so far
		} finally {
			try {
				reader.close();
			} catch (final IOException eG) {
				// Nothing to do
			}
		}
		return result.toString();

	}

	/**
	 * Only the first set bit in the order 0x04, 0x01, 0x02, 0x08 acts; the 0x10 check runs
	 * afterwards regardless. A false result makes the caller sleep retryDelay and retry, which
	 * gives Wi-Fi time to drop or reconnect. Example: flags 0x14 turn Wi-Fi off, return false
	 * while Wi-Fi is still connected or connecting, then refuse a connected non-UMTS mobile link.
	 * Without a context it returns true, and any exception, such as a null NetworkInfo, gives
	 * false.
	 */
	private boolean applyNetworkFlags(final int pFlags) {

		boolean result = true;
		if (context != null) {
			try {
				final NetworkInfo dataNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				final NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				final int mobileConnType = telephonyManager.getNetworkType();
				// 0x04: mobile network only
				if ((pFlags & 4) != 0) {
					if (wifiManager.isWifiEnabled()) {
						wifiManager.disconnect();
						wifiManager.setWifiEnabled(false);
					}
					if (wifiNetInfo.isConnectedOrConnecting())
						return false;
				// 0x01: wifi only
				} else if ((pFlags & 1) != 0) {
					if (!wifiManager.isWifiEnabled())
						wifiManager.setWifiEnabled(true);
					if (!wifiNetInfo.isConnectedOrConnecting())
						wifiManager.reconnect();
					// Wi-Fi only: while mobile data is still connected or connecting, this attempt
					// is refused.
					if (dataNetInfo.isConnectedOrConnecting())
						return false;
				// 0x02: prefer mobile network when it is UMTS
				} else if ((pFlags & 2) != 0) {
					// Only NETWORK_TYPE_UMTS counts here; HSPA and other types fall back to Wi-Fi.
					if (dataNetInfo.isAvailable() && mobileConnType == TelephonyManager.NETWORK_TYPE_UMTS) {
						wifiManager.disconnect();
					} else {
						if (!wifiManager.isWifiEnabled())
							wifiManager.setWifiEnabled(true);
						if (!wifiNetInfo.isConnectedOrConnecting())
							wifiManager.reconnect();
					}
				// 0x08: prefer wifi
				} else if ((pFlags & 8) != 0) {
					if (!wifiManager.isWifiEnabled())
						wifiManager.setWifiEnabled(true);
					if (!wifiNetInfo.isConnectedOrConnecting())
						wifiManager.reconnect();
				}
				// 0x10: refuse a connected mobile network that is not UMTS
				if ((pFlags & 0x10) != 0 && dataNetInfo.isConnected()
						&& mobileConnType != TelephonyManager.NETWORK_TYPE_UMTS) {
					result = false;
				}
			} catch (final Exception eP) {
				result = false;
			}
		} else {
			result = true;
		}
		return result;

	}

	/**
	 * True only with a context, bit 0x20 set and Wi-Fi connected; the caller then rewrites the
	 * first "http:" to "https:". Any exception leaves false.
	 */
	private boolean isWifiConnectedFor(final int pFlags) {

		boolean result = false;
		// 0x20: use https when connected through wifi
		if ((context != null) && ((pFlags & 0x20) == 0x20)) {
			try {
				final NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				result = wifiNetInfo.isConnected();
			} catch (final Exception eP) {
				// No action
			}
		} else {
			result = false;
		}
		return result;

	}

	private boolean checkReady() {

		return true;
	}

	private void disableWifi() {

		if (wifiManager.isWifiEnabled()) {
			wifiManager.disconnect();
			wifiManager.setWifiEnabled(false);
		}

	}

	/**
	 * Sends a GET through openConnectionWithBody with defaultFlags. It asks for "identity"
	 * encoding so the body is the raw image. A non-200 response, any Exception or an
	 * OutOfMemoryError gives null. Scaling keeps the original size on a side given as 0 or less: a
	 * 400x300 image with pWidth 100 and pHeight 0 becomes 100x300.
	 */
	public Bitmap downloadBitmap(final String pBitmapUrl, final int pWidth, final int pHeight) {

		InputStream in = null;
		BufferedInputStream bis = null;
		Bitmap result = null;
		try {
			// Open URL connection //

			final HttpURLConnection connection = openConnectionWithBody(pBitmapUrl, null, null, 0, "identity");
			if (connection != null) {
				if (connection.getResponseCode() == 200) {
					in = connection.getInputStream();
					bis = new BufferedInputStream(in, 8192);
					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.outMimeType = connection.getContentType();

					final int dataLength = connection.getContentLength();
					// With a known length the body is read into an exact-size array. The loop
					// repeats because one read may return fewer bytes, and it stops when the array
					// is full or read reports end of stream.
					if (dataLength > 0) {
						int read = 0;
						int index = 0;
						final byte[] data = new byte[dataLength];
						do {
							read = bis.read(data, index, dataLength - index);
							index += read;
						} while (index < dataLength && read >= 0);
						result = BitmapFactory.decodeByteArray(data, 0, data.length, options);
					} else {
						// Length unknown (-1): the decoder reads the stream directly.
						result = BitmapFactory.decodeStream(bis, null, options);
					}
					if (result != null && (pWidth > 0 || pHeight > 0)) {
						result = Bitmap.createScaledBitmap(result, pWidth > 0 ? pWidth : result.getWidth(),
								pHeight > 0 ? pHeight : result.getHeight(), true);
					}
				}
			}
		} catch (final IOException eP) {
			result = null;
		} catch (final Exception eG) {
		} catch (final OutOfMemoryError eT) {
		} finally {
			try {
				// Close buffered stream //
				if (bis != null) {
					bis.close();
				}
				// Close input stream //
				if (in != null) {
					in.close();
				}
			} catch (final IOException eF) {
			}
		}
		return result;
	}

	/**
	 * Returns the SSID as WifiInfo reports it, or null when there is no connection info.
	 */
	public String getWifiSsid() {

		String result = null;
		final WifiInfo curWifi = wifiManager.getConnectionInfo();
		if (curWifi != null) {
			result = curWifi.getSSID();
		}
		return result;
	}

	/**
	 * Uses flag mask 0, so there is no network switching, https rewrite or credentials. Returns
	 * the body text for a 200 response and null otherwise or on any error.
	 */
	public String fetchText(final String pUrl, final String pEncoding) {

		String result = null;
		try {
			final HttpURLConnection connection = openConnection(pUrl, 0);
			if (connection != null && connection.getResponseCode() == 200) {
				result = readStream(connection.getInputStream());
			}
			
		} catch (final IOException eP) {
		} catch (final Exception eG) {
		} catch (final OutOfMemoryError eT) {
		}
		return result;
	}

	/**
	 * The returned connection is left open: the caller has to read its input stream
	 * and disconnect it.
	 */
	public HttpURLConnection openConnection(final String urlStr, final int opts) throws IOException {

		// Flag mask opts with no body, encoding or headers, so the request is a GET.
		return openConnectionWithRetry(urlStr, null, null, 0, null, opts, null);

	}

	/**
	 * The returned connection is left open: the caller has to read its input stream
	 * and disconnect it.
	 */
	public HttpURLConnection openConnectionWithBody(final String urlStr, final String postType, final byte[] data,
			final int posDataLen, final String encoding) throws IOException {

		return openConnectionWithRetry(urlStr, postType, data, posDataLen, encoding, defaultFlags, null);

	}

	/**
	 * The returned connection is left open: the caller has to read its input stream
	 * and disconnect it. Returns null when the URL is not an http one or when no
	 * attempt could be made.
	 */
	public HttpURLConnection openConnectionWithRetry(final String pUrlStr, final String pPostType, final byte[] pData,
			final int pPosDataLen, final String pEncoding, final int pNwFlags, final Map<String, String> pHeaders)
			throws IOException {

		// Declared outside the loop so the finally block can close the POST body stream after
		// every attempt.
		DataOutputStream wr = null;
		// Any other URL returns null without an attempt; "https" also passes this prefix test.
		if (pUrlStr != null && pUrlStr.startsWith("http")) {
			// Post-decrement in the loop means retry holds the attempts still left after the
			// current one. maxRetries 3 gives attempts with retry 2, 1, 0, and 0 marks the last
			// one.
			int retry = BaseAppManagerActivity.maxRetries;
			final int retryDelay = BaseAppManagerActivity.retryDelay;
			if (BaseAppManagerActivity.forceMobileNetwork) {
				// Waits in whole seconds, rounded up: maxRetries 3 and retryDelay 1500 ms give
				// (4500 + 999) / 1000 = 4 seconds. The result is ignored.
				waitForMobileNetwork((retry * retryDelay + 999) / 1000);	// retryDelay is in ms, the wait in seconds
			}
			while (retry-- > 0) {
				try {
					if (applyNetworkFlags(pNwFlags)) {
						String urlStr = pUrlStr;
						if (isWifiConnectedFor(pNwFlags)) {
							urlStr = urlStr.replaceFirst("http:", "https:");
							// 0x40: add login parameters to the URL
							if (((pNwFlags & 0x40) != 0)
									&& (loginName != null) && (loginPassword != null)) {
								if (urlStr.indexOf('?') >= 0) {
									urlStr = urlStr + "&login=" + URLEncoder.encode(loginName, "UTF-8") + "&password=" + URLEncoder.encode(loginPassword, "UTF-8");
								} else {
									urlStr = urlStr + "?login=" + URLEncoder.encode(loginName, "UTF-8") + "&password=" + URLEncoder.encode(loginPassword, "UTF-8");
								}
							}
						}
						// Only spaces are escaped; any other reserved character must already be
						// encoded by the caller.
						final URL url = new URL(urlStr.replace(" ", "%20"));
						HttpURLConnection result = (HttpURLConnection) url.openConnection();
						result.setConnectTimeout(connectTimeout);
						result.setReadTimeout(readTimeout);
						// Redirects are followed by hand below, so credential bits can be dropped
						// for another host.
						result.setInstanceFollowRedirects(false);
						if (pEncoding != null) {
							final String currentEncoding = result.getRequestProperty("Accept-Encoding");
							if (currentEncoding != null) {
								result.setRequestProperty("Accept-Encoding", currentEncoding + "," + pEncoding);
							} else {
								result.setRequestProperty("Accept-Encoding", pEncoding);
							}
						}
						if (pHeaders != null) {
							for (final String key : pHeaders.keySet()) {
								result.setRequestProperty(key, pHeaders.get(key));
							}
						}

						/* AUTHENTICATION (0x80) */
						if ((pNwFlags & 0x80) != 0) {
							if (authUser != null && authPassword != null) {
								result.setRequestProperty(
										"Authorization",
										"Basic "
												+ Encoder.encode((authUser + ":" + authPassword)
														.getBytes()));
							}
						}
						// POST only when the type, data and a positive length are all given.
						// Content-Length comes from pPosDataLen, but the whole pData array is
						// written.
						if (pPostType != null && pData != null && pPosDataLen > 0) {
							result.setRequestMethod("POST");
							result.setRequestProperty("Content-Type", pPostType);
							result.setRequestProperty("Content-Length", Integer.toString(pPosDataLen));
							result.setUseCaches(false);
							result.setDoInput(true);
							result.setDoOutput(true);
							wr = new DataOutputStream(result.getOutputStream());
							wr.write(pData);
							wr.flush();
						} else {
							result.setRequestMethod("GET");
							result.setUseCaches(false);
							result.setDoInput(true);
							result.setDoOutput(false);
							result.connect();
						}
						// Only 301 and 302 are followed. The recursive call runs a full retry
						// count and reapplies the network flags. A non-http Location, including a
						// relative one, makes it return null.
						if (result.getResponseCode() == 301 || result.getResponseCode() == 302) {
							final String redirectionLocation = result.getHeaderField("Location");
							if (redirectionLocation != null) {
								// Login parameters and authorization only go along to the same host
								final int redirectFlags = isSameHost(url, redirectionLocation) ? pNwFlags
										: (pNwFlags & ~(0x40 | 0x80));
								result = openConnectionWithRetry(redirectionLocation, pPostType, pData, pPosDataLen,
										pEncoding, redirectFlags, pHeaders);
							}
							return result;
						}
						// -1 means no valid HTTP response. It is retried after a pause, except on
						// the last attempt, where the connection is returned as is.
						if (result.getResponseCode() != -1 || retry <= 0) {
							return result;
						}
						// No valid response: wait before the next attempt
						try {
							Thread.sleep(retryDelay);
						} catch (final InterruptedException e2) {
						}
					} else if (retry > 0) {
						// Network flags could not be applied: wait before the next attempt
						try {
							Thread.sleep(retryDelay);
						} catch (final InterruptedException e2) {
						}
					} else {
						return null;
					}
				} catch (final UnknownHostException e) {
					if (retry > 0) {
						try {
							Thread.sleep(retryDelay);
						} catch (final InterruptedException e2) {
							throw e;
						}
					} else {
						throw e;
					}
				} catch (final SocketException e) {
					if (retry > 0) {
						try {
							Thread.sleep(retryDelay);
						} catch (final InterruptedException e2) {
							throw e;
						}
					} else {
						throw e;
					}
				} catch (final IOException e) {
					if (retry > 0) {
						try {
							Thread.sleep(retryDelay);
						} catch (final InterruptedException e2) {
							throw e;
						}
					} else {
						throw e;
					}
				} finally {
					if (wr != null) {
						try {
							wr.close();
						} catch (final Exception eP) {
						}
					}
				}
			} // Retry while loop
		}
		// Reached for a non-http URL or when maxRetries is 0 or less.
		return null;

	}

	/**
	 * Compares hosts case-insensitively. A Location that is not an absolute URL throws
	 * MalformedURLException and counts as a different host.
	 */
	private static boolean isSameHost(final URL pUrl, final String pLocation) {

		try {
			final String host = new URL(pLocation).getHost();
			return host != null && host.equalsIgnoreCase(pUrl.getHost());
		} catch (final MalformedURLException e) {
			return false;
		}
	}

	/**
	 * Returns false at once when mobile data is unavailable or the type is EDGE or GPRS. Otherwise
	 * it disables Wi-Fi and checks once per second, up to pRemainRetry times, returning true as
	 * soon as mobile data is connected. With 0 it returns false after Wi-Fi has already been
	 * turned off, and an interrupt also gives false.
	 */
	public boolean waitForMobileNetwork(int pRemainRetry) {

		boolean result = false;
		final NetworkInfo dataNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		final int mobileConnType = telephonyManager.getNetworkType();
		if (!dataNetInfo.isAvailable() || mobileConnType == TelephonyManager.NETWORK_TYPE_EDGE || mobileConnType == TelephonyManager.NETWORK_TYPE_GPRS) {
			result = false;
		} else {
			disableWifi();
			// Wait for the mobile data connection, one second per retry //
			while (pRemainRetry-- > 0) {
				if (!connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()) {
					try {
						Thread.sleep(1000);
					} catch (final InterruptedException e) {
						result = false;
						break;
					}
				} else {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public String getNetworkOperator() {

		return telephonyManager.getNetworkOperator();
	}

	/**
	 * Returns the mobile NetworkInfo extra info. It is an empty string only when the mobile
	 * NetworkInfo itself is null.
	 */
	public String getApnName() {

		String result = "";
		final NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (info != null) {
			result = info.getExtraInfo();
		}
		return result;
	}

	/**
	 * Return connection type
	 * 0 for no connection,
	 * 1 for UMTS, HSPA, EVDO, CDMA and 1xRTT,
	 * 2 for WIFI (or when no context is set),
	 * 3 for GPRS,
	 * 4 for EDGE and IDEN,
	 * 5 if Airplane mode switched on (Android Only).
	 * 
	 * @return int
	 */
	public int getConnectionType() {

		// Without a context the answer is 2, as for Wi-Fi.
		int result = 2;
		if (context != null) {
			try {
				// Airplane mode is checked first, so it gives 5 even if Wi-Fi is still connected.
				if (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1) {
					result = 5;
				} else {
					final NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (wifiNetInfo.isConnected()) {
						result = 2;
					} else {
						final NetworkInfo dataNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						final int mobileConnType = telephonyManager.getNetworkType();
						if (dataNetInfo.isConnected()) {
							// HSDPA, HSPA and HSUPA map to 1 like UMTS. Any type not listed, such
							// as LTE, gives 0 even while connected.
							if (mobileConnType == TelephonyManager.NETWORK_TYPE_UMTS || mobileConnType == TelephonyManager.NETWORK_TYPE_HSDPA || mobileConnType == TelephonyManager.NETWORK_TYPE_HSPA
									|| mobileConnType == TelephonyManager.NETWORK_TYPE_HSUPA) {
								result = 1;
							} else if (mobileConnType == TelephonyManager.NETWORK_TYPE_EVDO_0 || mobileConnType == TelephonyManager.NETWORK_TYPE_EVDO_A
									|| mobileConnType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
								result = 1;
							} else if (mobileConnType == TelephonyManager.NETWORK_TYPE_CDMA) {
								result = 1;
							} else if (mobileConnType == TelephonyManager.NETWORK_TYPE_1xRTT) {
								result = 1;
							} else if (mobileConnType == TelephonyManager.NETWORK_TYPE_IDEN) {
								result = 4;
							} else if (mobileConnType == TelephonyManager.NETWORK_TYPE_EDGE) {
								result = 4;
							} else if (mobileConnType == TelephonyManager.NETWORK_TYPE_GPRS) {
								result = 3;
							} else {
								result = 0;
							}
						} else {
							result = 0;
						}
					}
				}
			} catch (final Exception eP) {
				// No network //
				result = 0;
			}
		} else {
			result = 2;
		}
		return result;

	}

	public boolean isRoaming() {

		// False without a context; otherwise the value is what TelephonyManager reports.
		boolean result = false;
		if (context != null) {
			result = telephonyManager.isNetworkRoaming();
		}
		return result;

	}
}
