/*
 * Drop handler that is given its AWT DropTarget after construction, because the target is created
 * with the handler; on Mac it also registers itself with DragDropHandler.
 */
package com.torberel.client.webalbum;

import com.torberel.utils.AppSettings;

import java.awt.dnd.DropTarget;

public class DropTargetTable extends com.torberel.client.DragDropHandler
{
    public DropTargetTable(DnDListener dropListener)
    {
        super(dropListener);
    }

    /** Links a drop target with this object. */
    public void setDropTarget(DropTarget dropTarget)
    {
        this.dropTarget = dropTarget;

        if (AppSettings.isMac)
            DragDropHandler.register(this);
    }
}
