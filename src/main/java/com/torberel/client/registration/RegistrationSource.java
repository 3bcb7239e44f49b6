/*
 * Supplies the LineFormat for a given id; the lookup itself is left to implementations.
 */
package com.torberel.client.registration;

public interface RegistrationSource
{
    public LineFormat find(String id);
}
