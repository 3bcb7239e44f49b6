package com.torberel.utils.net;

/**
 * An interface that defines the parameter that can be used in a http
 * request via UrlConnector.
 */

public interface UrlParameter {

    // Return the name of the parameter.
    public String getName();

    // Return the value of the paramater.
    public Object getValue();
}
