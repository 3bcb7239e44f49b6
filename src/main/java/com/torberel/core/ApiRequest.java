package com.torberel.core;

import com.torberel.core.metadata.XmlWriter;
import com.torberel.utils.AppSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
* The base class for requests made to the server API.
*/
public class ApiRequest {

    /** The keyword to call the desired method */
    protected static final String functionKey = "function=";

    /** The keyword for the parameters list */
    protected static final String parametersKey = "parameters=";

    /** The base site URL used in production */
    protected static final String baseUrl = AppSettings.serverUrl;

    /** The base site URL with SSL */
    protected static final String secureBaseUrl = AppSettings.serverUrl;

    /** The script path included in all request URLs */
    protected static final String scriptPath = "dslp_api.php?";

    /** The field separator used within the call parameters */
    protected static final String fieldSeparator = "|*|";

    /** The record separator used within the return values */
    protected static final String recordSeparator = "|-|";

    /** The parameter separator used between method and parameters */
    protected static final String paramSeparator = "&";

    /** The buffer to construct the request */
    private StringBuffer requestBuffer;

    /**
     * Access the instance request buffer
     *
     * @return The configured request buffer
     */
    protected StringBuffer getRequest() {
        return requestBuffer;
    }

    /**
     * Creates a new Api Request instance.
     *
     * @throws UnsupportedEncodingException if UTF-8 encoding is not supported
     */
    public ApiRequest() throws UnsupportedEncodingException {
        this.initCharset("UTF-8");
    }

    /**
     * Ensures a basic encoding is supported
     *
     * @param charsetName The name of the character-set to attempt
     * @throws UnsupportedEncodingException if the encoding is not available
     */
    private final void initCharset(final String charsetName)
            throws UnsupportedEncodingException {

        // The buffer is created before the charset check, so it is never null once construction
        // succeeds.
        this.requestBuffer = new StringBuffer();
        try {
            // Charset.forName throws for both bad and unknown names. Both are mapped to
            // UnsupportedEncodingException so callers only see one checked type.
            Charset.forName(charsetName);
        } catch (IllegalCharsetNameException e) {
            throw new UnsupportedEncodingException(charsetName);
        } catch (UnsupportedCharsetException e) {
            throw new UnsupportedEncodingException(charsetName);
        }
    }

    /**
     * Initialize a market order query
     *
     * @param studio The studio name
     * @param contact The contact name
     * @param accountId The order account id
     */
    public void queryMarketOrders(final String studio, final String contact,
            final String accountId) {

        // The result is base + "dslp_api.php?function=market_order_query&parameters=" +
        // studio|*|contact|*|accountId. The buffer is never cleared, so a second call appends
        // after the first URL.
        getRequest().append(baseUrl);
        getRequest().append(scriptPath);
        getRequest().append(functionKey);
        getRequest().append("market_order_query");
        getRequest().append(paramSeparator);
        getRequest().append(parametersKey);
        // Each value is encoded but the "|*|" separators are not. For example, "A B" becomes
        // "A+B".
        getRequest().append(this.encode(studio));
        getRequest().append(fieldSeparator);
        getRequest().append(this.encode(contact));
        getRequest().append(fieldSeparator);
        getRequest().append(this.encode(accountId));
    }

    /**
     * Helper to encode the request parameters
     *
     * @param param The string to encode
     * @return The encoded parameter
     */
    protected String encode(String param) {
         try {
             // URLEncoder.encode throws NullPointerException for a null param. If UTF-8 were
             // unsupported, the original text would be returned unencoded.
             param = URLEncoder.encode(param, "UTF-8");

         } catch (UnsupportedEncodingException ue) {
             ue.printStackTrace(System.err);
         }
        return param;
    }


    /**
     * Performs a GET request to the server and writes the response to the
     * specified file.
     *
     * @param file The file to write containing the server response
     * @return True if the response was written successfully
     */
    public boolean fetchToFile(final File file) {

        // Returns false on any IOException. If no query method was called, the buffer is empty and
        // new URL("") throws MalformedURLException.
        boolean status = false;

        if (getRequest() != null) {

            try {
                System.out.println("Request: " + this.requestBuffer);
                XmlWriter writer = new XmlWriter(file);
                URL url = new URL(this.requestBuffer.toString());
                InputStream stream = url.openStream();
                try {
                    // The result is whatever copyStream reports for the written response.
                    status = writer.copyStream(stream);
                } finally {
                    stream.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace(System.err);
            }
        }

        return status;
    }
}
