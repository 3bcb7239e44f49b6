package com.torberel.utils.net;

/**
 *  Defines HTTP content types, methods and header names.
 */

public class HttpConstants  {
    /** Content types. */
    public static final String XML_CONTENT_TYPE = "application/xml";
    public static final String OCTET_STREAM_CONTENT_TYPE = "application/octet-stream";
    public static final String TEXT_PLAIN_CONTENT_TYPE = "text/plain";

    /** Various methods that are supported. */
    public static final String METHOD_POST = "POST";
    /**
     * UrlConnector compares methods with equalsIgnoreCase in execute but with equals in openStream
     * and fetchText.
     */
    public static final String METHOD_GET ="GET";

    /** Various headers. */
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CONTENT_LENGTH = "Content-Length";
    /**
     * HTTP header names compare case-insensitively, so the lowercase name still works as the
     * Cookie header.
     */
    public static final String HEADER_COOKIE = "cookie";
    public static final String HEADER_SET_COOKIE = "Set-Cookie";
}
