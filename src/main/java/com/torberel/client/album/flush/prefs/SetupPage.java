package com.torberel.client.album.flush.prefs;

import java.awt.Window;

import javax.swing.JPanel;

/**
 * A setup page presented to the user in a panel.
 */
public interface SetupPage {

    /*
     * Perform any specific initialization, given the current context.
     */
    public void initialize(Window owner);
    
    /*
     * Reset components to initial state.
     */
    public void reset();
    
    /*
     * Retrieves underlying panel for display.
     */
    public JPanel getPanel();
        
    /**
     * Checks the given context flags to decide whether the page is ready.
     */
    public boolean isReady(boolean schemaPresent, boolean min600Layouts, boolean craftAllocated, 
                           boolean outputAllocated, boolean albumPresent);
    
}
