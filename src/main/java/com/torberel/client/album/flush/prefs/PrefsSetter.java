package com.torberel.client.album.flush.prefs;

/**
 * A client with a back-pointer to set preferences values.
 */
public interface PrefsSetter
{

    /** Tells the implementor to update a preference.
     */
    public void setPreference(String key, Object value);

}
