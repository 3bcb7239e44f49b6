/*
 * Defines how a product file is read: load is called first, then the getters expose the records by
 * index and the file's header values.
 */
package com.torberel.client.registration;

import java.io.File;

public interface RegistrationReader
{
    public void load(File productFile) throws RegistrationException;

    public int getItemCount();

    public TrialRecord getItem(int index);

    public String getVersion();

    public String getPhotographerId();

    public String getVerificationStamp();
}
