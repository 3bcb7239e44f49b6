package com.torberel.client.album.flush.prefs;

/**
 * A marker interface.
 */

public interface PrefsPanelMarker
{}
