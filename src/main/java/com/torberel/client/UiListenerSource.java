package com.torberel.client;

import com.torberel.utils.ProgressDialog;

// Classes extending UiListenerSource can add, remove, and enable progress dialogs
public interface UiListenerSource
{
    // Adder
    public void addListener( ProgressDialog aProgressDialog);
    // Remover
    public void removeListener( ProgressDialog aProgressDialog);
    // Enabler
    public void setEnabled( boolean aFlag);
}
