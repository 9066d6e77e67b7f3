package com.welvelia.android.init;

import android.content.Context;

import com.welvelia.android.model.ListEntry;
import com.welvelia.android.model.ProductCatalog;
import com.welvelia.android.model.SearchResult;
import com.welvelia.android.parser.AppListHandler;
import com.welvelia.android.parser.ConfigHandler;
import com.welvelia.android.applicationmanager.registration.AppInfoPrefs;
import com.welvelia.android.applicationmanager.registration.AppSessionStore;
import com.welvelia.android.applicationmanager.registration.StatsStore;
import com.welvelia.android.app.module.AppManagerInfo;
import com.welvelia.android.app.module.AppManagerInfo.InitAppVersion;
import com.welvelia.android.b.h.initapp.InitAppException;
import com.welvelia.android.b.h.initapp.InitAppRequest;
import com.welvelia.android.network.http.NetworkHelper;
import com.welvelia.android.b.h.strings.StringLookup;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** AppInitializer
 *
 * This module handles the app initialization and resource refresh.
 *
 * It sends the init request, then parses and holds the resources returned
 * for the initialized app.
 */
public class AppInitializer {
	
	private final String initV2Uri = StringLookup.encryptName("INITAPP_V2_URI");
	private final String initV1Uri = StringLookup.encryptName("INITAPP_V1_URI");

	private static final String tag = AppInitializer.class.getSimpleName();

	private boolean 					initialized = false;
	private boolean 					lastResult = true;

	private Map<String, ProductCatalog> 		appsByName;

	private InitAppRequest 				requestBuilder = null;

	private List<ListEntry> 			items = null;
	
	private SearchResult config = null;
	
	private InitAppVersion initType;
	private static AppInitializer instance;

	public AppInitializer( Context ctx, AppManagerInfo appManagerInfo ) throws InitAppException {
		
		super();


		this.requestBuilder = new InitAppRequest( ctx, appManagerInfo );
		this.initType=appManagerInfo.getInitVersion();

		AppInitializer.instance = this;
	}

	public Map<String, ProductCatalog> getAppsByName() {
		return appsByName;
	}

	public synchronized boolean initialize( Context ctx, NetworkHelper networkHelper ) {
		return initialize(ctx, networkHelper, false, false, true );
	}
		
	/** 
	 * Sends the init request and parses the answer.
	 * 
	 * @param forceInit runs the initialization again even if it already succeeded
	 * @param clearStored clears the stored stats/sessions after a successful init
	 * @returns true if successfully inited, false on error
	 */
	public synchronized boolean initialize( Context ctx, NetworkHelper networkHelper, boolean forceInit, boolean bReadDeviceInfo, boolean clearStored ) {

		if ( !this.initialized || forceInit ==true ) {	// If we're not initialized or we want to refresh/re-init.

			InputStream is = null;
			HttpURLConnection connection = null;

			try {

				// The request body is compressed for V1, compressed and ciphered for V2.
				// We send the built XML string as a post body
				String request = requestBuilder.buildXml(bReadDeviceInfo, clearStored);

				String key = requestBuilder.getAppKey();
				if ( key == null ) {
					return false;
				}
				byte[] body = null;
				String uri = null;

				//	Start preparing request headers and urls.

				Map<String, String> headers = new HashMap<String, String>();
				headers.put("User-Agent", requestBuilder.describe());

				//-----------------------------------------------------------//
				// Here the header values are set.                           //
				//-----------------------------------------------------------//
				if (this.initType==InitAppVersion.INIT_APP_V1)
				{
					uri = this.initV1Uri;
					String sign =requestBuilder.sign(key, request );
					headers.put("X-Signature", sign);
					headers.put("Content-Encoding", "gzip");
					body = InitAppRequest.compress( request );

				}
				else if	(this.initType==InitAppVersion.INIT_APP_V2)
				{

					uri = String.format(this.initV2Uri, requestBuilder.getAppId(), requestBuilder.getAppVersion());
					headers.put("Content-Encoding", "ciphered-gzip");
					body = InitAppRequest.encrypt( key, InitAppRequest.compress( request ));

				}

				connection = networkHelper.openConnectionWithRetry(uri, "application/octet-stream", body, body.length, "gzip, zip, text/xml", 0, headers);


				if ( connection.getResponseCode() == 200 ) {

					is = connection.getInputStream();

					XMLReader xr = null;
					InputSource source = null;
					AppListHandler appListHandler = null;
					ConfigHandler cfgHandler = null;
					String charset = null;

					// Process different answers depending on the Init version and prepare
					// the relevant handlers
					xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
					xr.setFeature("http://xml.org/sax/features/namespaces", true);	// the handlers match localName
					
					if(this.initType == InitAppVersion.INIT_APP_V1)
					{
						appListHandler = new AppListHandler();
						xr.setContentHandler( appListHandler );
						charset = "UTF-8";
					} 
					else if (this.initType == InitAppVersion.INIT_APP_V2)
					{
						cfgHandler = new ConfigHandler();
						xr.setContentHandler( cfgHandler );
						charset = "ISO-8859-1";
					}

					// Setting up the returned Stream
					is = connection.getInputStream();
					String contentEncoding = connection.getContentEncoding();
					connection.getContentType();

					if ( contentEncoding != null && contentEncoding.contains("gzip")  ) {
						GZIPInputStream gzipin = new GZIPInputStream(is);		// Unzip on the fly and parse. No need to skip anything.
						is = gzipin;											// closed below with the stream it wraps
						source = new InputSource( new InputStreamReader(gzipin, charset ) );
					}
					else if ( contentEncoding != null && contentEncoding.contains("zip")  ) {
						ZipInputStream in = new ZipInputStream( is );
						is = in;
						in.getNextEntry();										// Content is read from the first entry
						source = new InputSource( new InputStreamReader(in, charset ) );
					}
					else {
						source = new InputSource( new InputStreamReader(is, charset) );
					}


					xr.parse( source );


					if(this.initType == InitAppVersion.INIT_APP_V1)
					{
						if ( appListHandler != null ) {

							this.appsByName = appListHandler.getApps();
						}
					}
					else if (this.initType == InitAppVersion.INIT_APP_V2)
					{
						if ( cfgHandler != null ) {

							this.config = cfgHandler.getConfig();
						}
						// Save the alias sent back by the server
						String alias = connection.getHeaderField("x-nokia-gid");
						if ( alias != null ) {
							AppInfoPrefs.saveAlias(ctx, alias);
						}
					}

					if(this.initType == InitAppVersion.INIT_APP_V1)
					{
						this.lastResult = true;

						// If we need to clear out old data, do it the last thing.
						if ( clearStored ) {
							StatsStore.clearStats(ctx);
							AppInfoPrefs.setStatsCleared(ctx, true);
						}
					}
					else if (this.initType == InitAppVersion.INIT_APP_V2)
					{
						if ( this.config.info.code != null || this.config.info.message != null ) {
							// The server reported an error
							this.lastResult = false;
						}
						else {
							this.lastResult = true;

							if ( clearStored ) {
								// Clear stored sessions and elements
								AppSessionStore.clearSessions(ctx);
								AppSessionStore.clearElements(ctx);
							}
						}
					}

					this.initialized = true;
				}
				else {
					this.lastResult = false;
				}
			}

			catch ( IOException e ) {
				this.lastResult = false;
			}
			catch ( SAXException e ) {
				this.lastResult = false;
			}
			catch ( ParserConfigurationException e ) {
				this.lastResult = false;
			}
			catch ( InitAppException e ) {
				this.lastResult = false;
			}
			catch( Exception e ) {
				this.lastResult = false;
			}
			finally {

				if ( is != null ) {
					try {
						is.close();
					} catch (IOException e) {
						this.lastResult = false;
					}
				}
				if ( connection != null ) {
					connection.disconnect();
				}
			}
		}

		// If the objects have already been loaded the last result is returned.
		return this.lastResult;
	}

	public InitAppRequest getRequestBuilder() {
		return requestBuilder;
	}

	/**
	 * @return the initType
	 */
	public InitAppVersion getInitType() {
		return initType;
	}

	/**
	 * @return the parsed configuration
	 */
	public SearchResult getConfig() {
		return config;
	}
	
	public void reset()
	{
		this.initialized=false;
		this.lastResult=true;
	}
}
