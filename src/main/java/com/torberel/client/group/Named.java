package com.torberel.client.group;

/**
 * Objects which are named.
 */
public interface Named {
    /**
     * ImageGroup returns its group name from this.
     */
    String getName();
}
