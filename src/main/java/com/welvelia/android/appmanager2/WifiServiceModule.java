/*
 * Module that obtains a login and password from an XML-RPC service when the SIM check passes and
 * Wi-Fi is not connected, unless AppInfoPrefs already stores credentials. action calls the
 * service's initialization method through callXmlRpc. That method builds the request body by hand,
 * posts it, and uses extractBetween to pull either a fault code or the credential pair out of the
 * flattened response text. On success the credentials are saved. On failure fetchErrorCode is
 * posted with the enabled flag and the result code, and the module waits when enabled. init must
 * run before action so the HTTP client exists.
 */
package com.welvelia.android.appmanager2;

import android.content.Context;

import com.welvelia.android.app.module.Module;
import com.welvelia.android.app.module.ModuleEvent;
import com.welvelia.android.app.module.ModuleException;
import com.welvelia.android.app.module.ModuleResult;
import com.welvelia.android.app.module.SortableName;
import com.welvelia.android.applicationmanager.registration.AppInfoPrefs;
import com.welvelia.android.network.http.NetworkHelper;
import com.welvelia.android.d.network.NetworkUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class WifiServiceModule extends Module
{
    private static final String logTag = "[AppMgrModule " + WifiServiceModule.class.getSimpleName() + "]";

    public static final ModuleEvent fetchErrorCode = new ModuleEvent("AGS_FETCH_ERROR");
    public static final SortableName fetchErrorContinueCode = new SortableName("AGS_FETCH_ERROR_BUT_CONTINUE");

    protected Context context;

    /**
     * Fixed at construction and sent unchanged in every initialization call.
     */
    private String endpointUrl;
    private String serviceId;

    private boolean initialized = false;

    private boolean credentialsStored = false;
    private String[] credentials;

    /**
     * Last value from callXmlRpc: 0 for success, a server fault code, or -1; stays -1 until action
     * makes a call.
     */
    private int resultCode = -1;

    private boolean enabled = true;

    private NetworkHelper xmlRpcClient;

    public WifiServiceModule(Context context, String name, String endpointUrl, String serviceId)
    {
        super(ModuleId.APP_MANAGER_WIFI_MODULE, 1, name);
        this.context = context;
        this.endpointUrl = endpointUrl;
        this.serviceId = serviceId;
    }

    /**
     * Returns 0 when the response has no faultCode member and both login and password were
     * extracted. A parsed faultCode is returned as is. Any other outcome returns -1, including a
     * resLogin not of length 2, a non-200 status or an exception.
     */
    public static int callXmlRpc(NetworkHelper xmlRpcClient, String url, String method, String serviceId, String lastLogin, String lastPassword, String[] resLogin)
    {
        int result = -1;

        // resLogin is the output array: element 0 receives the login and element 1 the password.
        if ((resLogin != null) && (resLogin.length == 2))
        {
            try
            {
                Map<String, String> headers = new HashMap<String, String>();

                StringBuffer body = new StringBuffer();
                body.append("<methodCall>");
                body.append("<methodName>").append(method).append("</methodName>");
                body.append("<params>");
                body.append("<param>");
                body.append("<value>");
                {
                    body.append("<struct>");
                    // service_id
                    {
                        body.append("<member>");
                        {
                            body.append("<name>service_id</name>");
                            body.append("<value>");
                            {
                                body.append("<string>" + escapeXml(serviceId) + "</string>");
                            }
                            body.append("</value>");
                        }
                        body.append("</member>");
                    }
                    // login + password
                    if (lastLogin != null)
                    {
                        // login and password members are added only when lastLogin is non-null;
                        // the initialization call passes null for both, so its struct holds
                        // service_id alone.
                        body.append("<member>");
                        {
                            body.append("<name>login</name>");
                            body.append("<value>");
                            {
                                body.append("<string>" + escapeXml(lastLogin) + "</string>");
                            }
                            body.append("</value>");
                        }
                        body.append("</member>");
                        body.append("<member>");
                        {
                            body.append("<name>password</name>");
                            body.append("<value>");
                            {
                                body.append("<string>" + escapeXml(lastPassword) + "</string>");
                            }
                            body.append("</value>");
                        }
                        body.append("</member>");
                    }
                    body.append("</struct>");
                }
                body.append("</value>");
                body.append("</param>");
                body.append("</params>");
                body.append("</methodCall>");

                // The length passed along is the UTF-8 byte count rather than the character count,
                // so non-ASCII values are sized by their encoded bytes.
                byte[] postData = body.toString().getBytes("UTF-8");
                HttpURLConnection res = xmlRpcClient.openConnectionWithRetry(url, "text/xml", postData, postData.length, "UTF-8", 0, headers);

                if (res.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    InputStream getResStream = res.getInputStream();

                    if (getResStream != null)
                    {
                        String getResult = NetworkHelper.readStream(getResStream);
                        getResult = getResult.replaceAll("\r", "");
                        getResult = getResult.replaceAll("\n", "");
                        // Removing all whitespace lets the fixed markers below match regardless of
                        // formatting; it also strips spaces from the returned login and password.
                        getResult = getResult.replaceAll(" ", ""); // without spaces

                        // A faultCode member takes precedence: when found, the credentials are not
                        // read at all.
                        String faultCodeStr = extractBetween(getResult, "<member><name>faultCode</name><value><int>", "</int></value></member>");
                        if (faultCodeStr == null)
                        {
                            // no fault => we should have credentials
                            resLogin[0] = extractBetween(getResult, "<member><name>login</name><value><string>", "</string></value></member>");
                            // An empty value yields null, because extractBetween requires at least
                            // one character between the markers, which keeps the result at -1.
                            resLogin[1] = extractBetween(getResult, "<member><name>password</name><value><string>", "</string></value></member>");

                            if ((resLogin[0] != null) && (resLogin[1] != null))
                            {
                                result = 0;
                            }
                        }
                        else
                        {
                            // A non-numeric fault code throws NumberFormatException, which the
                            // catch below absorbs, leaving -1.
                            result = Integer.parseInt(faultCodeStr);
                        }
                    }
                }
                else
                {
                    result = -1;
                }
            }
            catch (Exception e)
            {
            }
        }

        return result;
    }

    // escapes markup characters of a value placed in the request body
    private static String escapeXml(String value)
    {
        if (value == null)
        {
            return null;
        }
        // '&' must be replaced first, or the '&' of "&lt;" and "&gt;" would be escaped again;
        // "a<b&c" becomes "a&lt;b&amp;c".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Passes null login and password, so the request carries only service_id.
     */
    private static int initializeWithClient(NetworkHelper xmlRpcClient, String endpointUrl, String serviceId, String[] loginPass)
    {
        return callXmlRpc(xmlRpcClient, endpointUrl, "initialization", serviceId, null, null, loginPass);
    }

    private int initialize(String endpointUrl, String serviceId, String[] loginPass)
    {
        return initializeWithClient(xmlRpcClient, endpointUrl, serviceId, loginPass);
    }

    /**
     * Returns the text between the first occurrence of before and the next occurrence of after, or
     * null when either marker is missing or nothing lies between them. Example: data "<a>xy</a>",
     * before "<a>", after "</a>": start is 3, stop is 5, and the result is "xy".
     */
    private static String extractBetween(String data, String before, String after)
    {
        String res = null;

        int start1 = data.indexOf(before);
        if (start1 >= 0)
        {
            int start = start1 + before.length();
            int stop = data.indexOf(after, start);
            if (stop >= 0)
            {
                if (start < stop)
                {
                    res = data.substring(start, stop);
                }
            }
        }

        return res;
    }

    @Override
    protected void onEvent(SortableName event, Object ... params)
    {
        super.onEvent(event, params);
        if (event == fetchErrorContinueCode)
        {
            // continue anyway without credentials...
            wakeUp();
        }
        else
        {
            // wake up is probably a good idea anyway...
            wakeUp();
        }
    }

    @Override
    public boolean checkPrecondition() throws ModuleException
    {
        boolean res = true;

        // enabled is true only when InitialCheckModule finished OK and is enabled; it
        // does not affect the return value, only whether action() waits after a fetch error.
        InitialCheckModule initialCheckModule = (InitialCheckModule) super.getManager().getModule(InitialCheckModule.class);
        if (initialCheckModule.getResult().getCode() == ModuleResult.ResultCode.OK)
        {
            enabled = initialCheckModule.isEnabled();
        }
        else
        {
            enabled = false;
        }

        // requires the operator SIM and no wifi connection
        if (!NetworkUtils.isSimOperator20810(context))
        {
            res = false;
        }
        else if (NetworkUtils.isWifiConnected(context))
        {
            res = false;
        }

        // A false result means the SIM check failed or Wi-Fi is connected; enabled is set before
        // either test, whichever way they go.
        return res;
    }

    @Override
    public void init()
    {
        xmlRpcClient = new NetworkHelper(context);
    }

    @Override
    public void action()
    {
        // Stored credentials skip the network call; the service is contacted only when
        // AppInfoPrefs returns null.
        credentials = AppInfoPrefs.getCredentials(context);
        if (credentials == null)
        {
            // A two-element array is needed because callXmlRpc does nothing unless resLogin has
            // length exactly 2.
            credentials = new String[2];
            resultCode = initialize(endpointUrl, serviceId, credentials);
            if (resultCode == 0)
            {
                // registration success, try to persist the credentials
                credentialsStored = true;

                // On the credential path, a 0 result requires both extracted values to be
                // non-null.
                AppInfoPrefs.saveCredentials(context, credentials[0], credentials[1]);
                initialized = true;
            }
            else
            {
                // The event carries enabled and the result code.
                postEvent(fetchErrorCode, enabled, resultCode);

                if (enabled)
                {
                    // Pauses only when enabled; onEvent ends the pause for any
                    // event.
                    waitFor(0);
                }

                // retrieval failure, presume no credentials...
                initialized = false;
            }
        }
        else
        {
            // credentials already known
            initialized = true;
        }
    }

    @Override
    public void complete()
    {
    }
}
