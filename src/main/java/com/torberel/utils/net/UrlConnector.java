package com.torberel.utils.net;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  A class that simplifies the creation of a http connection. Useful for
 *  making either GET or POST http end requests.
 */
public class UrlConnector {
    
    
    /**
     * Static, so the setting is shared by every instance and thread.
     */
    private static boolean debugMode = false;
    public static void setDebugMode(boolean mode)
    {
        debugMode = mode;
    }
    
    /**
     * Request headers are logged before connect, because URLConnection.getRequestProperty throws
     * IllegalStateException once connected. Response headers exist only after connect.
     */
    private static void connectWithDebug(URLConnection conn) throws IOException
    {
        if (debugMode)
        {
            logRequestHeaders(conn);
        }
        
        conn.connect();
        
        if (debugMode)
        {
            logResponseHeaders(conn);
        }
    }
    
    /** An internal instance of a UrlParameter. */
    private class MyUrlParm implements UrlParameter {
        // Interface methods.
        public MyUrlParm( String parmName, Object parmValue ) {
            // Inner class, so it is created through addParameter on a connector instance.
            super();
            this.name = parmName;
            this.value = parmValue;
        }

        public Object getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        // Private class' data.
        private String name = null;
        private Object value = null;
    }

    // Private data.
    private String method = null;
    private String url = null;
    private String cookie = null;
    private String contentType = null;
    private Object body = null;
    private URLConnection urlConnection = null;
    private Vector parameters = null;

    /** Default constructor. */
    public UrlConnector() {
        // Requests use GET unless setMethod changes it.
        method = HttpConstants.METHOD_GET;
    }

    /** Set the method to an HttpConstants value. */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Get the method. This will be an HttpConstants value.<p>
     * @return An HttpConstants value for the method of the http request.
     */
    public String getMethod() {
        return method;
    }

    /** Set the url to call. */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Get the url.
     * @return The base url of the http request.
     */
    public String getUrl() {
        return url;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    /**
     * Get the cookie.
     * @return The cookie for the http request.
     */
    public String getCookie() {
        return cookie;
    }

    /**
     * Set the contentType. This will be an HttpConstants value.<p>
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Get the contentType. This will be an HttpConstants value.<p>
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Set the body. This is an object that can be either an instance of
     * a String or an array of byte.<p>
     */
    public void setBody(Object body) {
        this.body = body;
    }

    /**
     * Get the body. This is an object that can be either an instance of
     * a String or an array of byte.<p>
     */
    public Object getBody() {
        return body;
    }

    /**
     * Set the parameters for the http request.
     * parms must be a Vector of  UrlParameter instances.<p>
     */
    public void setParameters(Vector parms) {
        this.parameters = parms;
    }

    /**
     * Get the parameters for the http request.
     * The parms is a Vector of UrlParameter instances.<p>
     */
    public Vector getParameters() {
        return parameters;
    }

    /**
     * Add a parameter.
     * The parm must be an instance of UrlParameter.
     */
    public void addParameter(UrlParameter parm) {
        if (parameters == null)
            parameters = new Vector();
        parameters.addElement(parm);
    }

    /**
     * Add a parameter.
     * @param parmName The name of the parameter.
     * @param parmValue The value of the parameter.
     */
    public void addParameter(String parmName, Object parmValue) {
        addParameter(new MyUrlParm(parmName, parmValue));
    }

    /**
     * Set the connection. This calls the method that was set earlier.<p>
     * @exception java.net.MalformedURLException
     * @exception IOException
     */
    public void execute()
        throws java.net.MalformedURLException, java.io.IOException {
        URL url;

        // A POST without a body sends the parameters in the body, not in the url.
        if ((HttpConstants.METHOD_POST.equalsIgnoreCase(getMethod())) && (getBody() == null))
            url = new URL(this.url);
        else
            url = new URL(buildGetUrl(this.url, parameters));

        // Get the urlconnection
        urlConnection = url.openConnection();

        // Any cookie to set?
        if (getCookie() != null)
            urlConnection.setRequestProperty(HttpConstants.HEADER_COOKIE, getCookie());

        // Any contend type?
        if (getContentType() != null)
            urlConnection.setRequestProperty(HttpConstants.HEADER_CONTENT_TYPE, getContentType());

        if (getBody() != null) {
            // A String body is sent as UTF-8 bytes, and its length counts those bytes.
            if (getBody() instanceof String)
                urlConnection.setRequestProperty(HttpConstants.HEADER_CONTENT_LENGTH,
                                                 String.valueOf(((String) getBody()).getBytes("UTF-8").length));
             else if (getBody() instanceof byte[])
                urlConnection.setRequestProperty(HttpConstants.HEADER_CONTENT_LENGTH,
                                                 String.valueOf(((byte[]) getBody()).length));
        }

        // Write out the body if necessary.
        if ((getBody() != null) || ((getParameters() != null) && HttpConstants.METHOD_POST.equalsIgnoreCase(getMethod()))) {
            // setDoOutput must come before getOutputStream, which otherwise refuses to give an
            // output stream.
            urlConnection.setDoOutput(true);
            OutputStream out = urlConnection.getOutputStream();
            if (getBody() != null) {
                if (getBody() instanceof String) {
                    DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
                    dos.write(((String) getBody()).getBytes("UTF-8"));
                    dos.flush();
                    dos.close();
                } else if (getBody() instanceof byte[]) {
                    out.write((byte[]) getBody());
                    out.flush();
                    out.close();
                }
            } else if ((getParameters() != null) && HttpConstants.METHOD_POST.equalsIgnoreCase(getMethod())) {
                DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
                dos.writeBytes(encodeParameters(getParameters()));
                dos.flush();
                dos.close();
            }
        }

        connectWithDebug(urlConnection);
    }

    /**
     * Get the Input stream from the http request.
     * @return The Input stream for the http request.
     * @exception IOException
     */
    public InputStream getInputStream()
        throws java.io.IOException {
        // Valid only after execute(); until then urlConnection is null. The same holds for the
        // getters below.
        return urlConnection.getInputStream();
    }

    /**
     * Get the content type for the http response.
     * @return The content type for the http response.
     */
    public String getResponseContentType() {
        return urlConnection.getContentType();
    }

    /**
     * Get the UrlConnection.
     * @return The urlConnection for the http request.
     */
    public URLConnection getConnection() {
        return urlConnection;
    }

    /**
     * Get the Set-Cookie field from the http response.
     * @return A string that contains the Set-Cookie field.
     */
    public String getSetCookieHeader() {
        return urlConnection.getHeaderField(HttpConstants.HEADER_SET_COOKIE);
    }

    public static String stripCookieAttributes(String cookieValue) {
        // "SESSIONID=abc; Path=/" gives "SESSIONID=abc". A value with no ";" comes back whole, and
        // an empty string throws NoSuchElementException.
        return (new java.util.StringTokenizer(cookieValue, ";")).nextToken();
    }

    public InputStream openStream(String urlText,
                                  Vector parmList,
                                  String cookie,
                                  String method)
        throws MalformedURLException, IOException {
        // URL -- can't be given except for absolute.
        InputStream urlInputStream = null;

        // The method is compared case-sensitively here, so "post" is rejected with an IOException.
        if (method.equals(HttpConstants.METHOD_POST))
            urlInputStream = openPostStream(urlText, parmList, cookie);
        else if (method.equals(HttpConstants.METHOD_GET)) {
            String urlString;

            urlString = buildGetUrl(urlText, parmList);
            urlInputStream = openGetStream(urlString, cookie);
        } else {
            throw new IOException("Method is set to " + method + ".  Method must equal either " + HttpConstants.METHOD_GET + " or " + HttpConstants.METHOD_POST + ".\n");
        }
        return urlInputStream;
    }

    public String fetchText(String urlText,
                            Vector parmList,
                            String cookie,
                            String method)
        throws MalformedURLException, IOException {
        // URL -- can't be given except for absolute.
        String responseText = null;

        if (method.equals(HttpConstants.METHOD_POST))
            responseText = readPostResponse(urlText, parmList, cookie);
        else if (method.equals(HttpConstants.METHOD_GET)) {
            String urlString;

            urlString = buildGetUrl(urlText, parmList);
            responseText = readGetResponse(urlString, cookie);
        } else {
            throw new IOException("Method is set to " + method + ".  Method must equal either " + HttpConstants.METHOD_GET + " or " + HttpConstants.METHOD_POST + ".\n");
        }
        return responseText;
    }

    private String buildGetUrl(String urlText, Vector parmList) {
        // Have to build the string.
        java.lang.StringBuffer sb = new StringBuffer(urlText);
        if ((parmList != null) && (!parmList.isEmpty())) {
            sb.append("?");
            sb.append(encodeParameters(parmList));
        }
        return sb.toString();
    }

    /**
     * Encode the Vector of UrlParameter.
     * @parm parmList The Vector of UrlParameter
     * @return The encoding of the parameter as a String
     */
    private String encodeParameters(Vector parmList) {
        // Names are never encoded, and a null value writes "name=". Values are URL-encoded only
        // when this connector's own method is GET, whatever method was passed to openStream or
        // fetchText. A byte[] value is written as decimal numbers run together, so {1, -2} gives
        // "1-2".
        StringBuffer sb = new StringBuffer("");
        boolean first = true;
        UrlParameter parm;

        if (parmList != null) {
            for (Enumeration en = parmList.elements(); en.hasMoreElements();) {
                Object o = en.nextElement();

                if (o instanceof UrlParameter)
                    parm = (UrlParameter) o;
                else
                    throw new RuntimeException("Invalid type in parameter array need all URLParms");
                if (!first)
                    sb.append("&");
                sb.append(parm.getName());
                sb.append("=");
                if ((parm.getValue() != null) && HttpConstants.METHOD_GET.equalsIgnoreCase(getMethod())) {
                    if (parm.getValue() instanceof String) {
                        try {
                            // The one-argument URLEncoder.encode uses the platform default
                            // charset.
                            sb.append(URLEncoder.encode(((String) parm.getValue())));
                        } catch (Exception e) { }
                    } else
                        throw new RuntimeException("Can only have string values for post args");
                } else if (parm.getValue() instanceof String)
                    sb.append(((String) parm.getValue()));
                 else if (parm.getValue() instanceof byte[]) {
                    byte[] dataArray = (byte[]) parm.getValue();

                    for (int i = 0; i < dataArray.length; i++) {
                        sb.append(dataArray[i]);
                    }
                }
                first = false;
            }
        }
        return sb.toString();
    }

    private String readGetResponse(String urlString, String cookie)
        throws IOException, MalformedURLException {
        java.io.InputStream is = null;
        java.io.BufferedReader dis = null;
        StringBuffer responseText = new StringBuffer("");
        // line starts as "", so the first append adds nothing. readLine drops line terminators, so
        // a line break is put back before each line after the first.
        String line = new String("");
        String separator = "";

        is = openGetStream(urlString, cookie);
        try {
            dis = new BufferedReader(new InputStreamReader(is));
            do {
                responseText.append(line);
                line = dis.readLine();
                if (line != null) {
                    responseText.append(separator);
                    separator = "\n";
                }
            } while (line != null);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (dis != null)
                dis.close();
            else
                is.close();
        }
        return responseText.toString();
    }

    private String readPostResponse(String urlText, Vector parmList, String cookie)
        throws IOException, MalformedURLException {
        java.io.InputStream is = null;
        java.io.BufferedReader dis = null;
        StringBuffer responseText = new StringBuffer("");
        String line = new String("");
        String separator = "";

        is = openPostStream(urlText, parmList, cookie);
        try {
            dis = new BufferedReader(new InputStreamReader(is));
            do {
                responseText.append(line);
                line = dis.readLine();
                if (line != null) {
                    responseText.append(separator);
                    separator = "\n";
                }
            } while (line != null);
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("URLConnector: Error: Cannot Read From URL.\n");
            throw e;
        } finally {
            if (dis != null)
                dis.close();
            else
                is.close();
        }
        return responseText.toString();
    }

    private InputStream openGetStream(String urlString, String cookie)
        throws IOException, MalformedURLException {
        java.net.URL url = null;
        java.io.InputStream is = null;

        url = new java.net.URL(urlString);
        URLConnection urlConnection = url.openConnection();
        if (cookie != null)
            urlConnection.setRequestProperty(HttpConstants.HEADER_COOKIE, cookie);
        connectWithDebug(urlConnection);
        is = urlConnection.getInputStream();
        return is;
    }

    private InputStream openPostStream(String urlString, Vector parmList, String cookie)
        throws IOException, MalformedURLException {
        java.net.URL url = null;
        java.io.InputStream is = null;

        url = new java.net.URL(urlString);
        URLConnection urlConnection = url.openConnection();
        // Any cookie to set?
        if (cookie != null)
            urlConnection.setRequestProperty(HttpConstants.HEADER_COOKIE, cookie);
        // Writing Post contents.
        urlConnection.setDoOutput(true);
        DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
        if (parmList != null) {
            dos.writeBytes(encodeParameters(parmList));
        }
        dos.flush();
        dos.close();
        connectWithDebug(urlConnection);
        is = urlConnection.getInputStream();
        return is;
    }
    
    // Headers whose values carry credentials and are not printed.
    private static boolean isSensitiveHeader(String header_name)
    {
        // Names are compared ignoring case, matching how HTTP treats header names.
        return "authorization".equalsIgnoreCase(header_name)
            || HttpConstants.HEADER_COOKIE.equalsIgnoreCase(header_name)
            || HttpConstants.HEADER_SET_COOKIE.equalsIgnoreCase(header_name);
    }
    
    private static void logResponseHeaders(URLConnection urlConnection)
    {
        // Get response headers
        System.out.println("Response Header");
        System.out.println("---------------");
        
        boolean reached_end_flag = false;
        // Index 0 is skipped because for HTTP it holds the status line, whose key is null. The
        // loop stops at the first null key or value.
        for (int i = 1; !reached_end_flag; i++)
        {
            String key = urlConnection.getHeaderFieldKey(i);
            String value = urlConnection.getHeaderField(i);
            if (key == null || value == null)
            {
                reached_end_flag = true;
            }
            else
            {
                System.out.println(key+" ==> "+(isSensitiveHeader(key) ? "***" : value));                
            }            
        }
        System.out.println("");
    }
    
    private static void logRequestHeader(URLConnection urlConnection, String header_name)
    {
        String value = urlConnection.getRequestProperty(header_name);
        if (value!=null)
        {
            System.out.println(header_name + " ==> "+(isSensitiveHeader(header_name) ? "***" : value));
        }
    }
    
    private static void logRequestHeaders(URLConnection urlConnection)
    {
        System.out.println("Request Header");
        System.out.println("--------------");
        
        // Only these five request headers are printed; any others set on the connection are not
        // shown.
        System.out.println("URL ==> "+urlConnection.getURL());
        logRequestHeader(urlConnection, "accept");
        logRequestHeader(urlConnection, "authorization");
        logRequestHeader(urlConnection, "user-agent");
        logRequestHeader(urlConnection, "referer");
        logRequestHeader(urlConnection, HttpConstants.HEADER_COOKIE);
        System.out.println("");
    }
}
