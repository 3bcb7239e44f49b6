/*
 * Scrolls the viewport in autoscrollMargin-sized steps when a drag comes near an edge, serving
 * both the DragDropHandler.DnDListener callbacks and the AWT Autoscroll contract. onDragOver
 * forwards straight to autoscroll, and getAutoscrollInsets tells a drop target where that edge
 * zone lies. Drops and drag exits are ignored.
 */
package com.torberel.client;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;
import java.util.ArrayList;

import javax.swing.JScrollPane;

// 100% compatible with scroll pane.
// Extend this to add scrolling support for drag scroll.

public class DragScrollPane extends JScrollPane
    implements DragDropHandler.DnDListener , Autoscroll
{
    public DragScrollPane()
    {
    }

    public DragScrollPane( Component view)
    {
        super( view);
    }

    public DragScrollPane( Component view, int vsbPolicy, int hsbPolicy)
    {
        super( view, vsbPolicy, hsbPolicy);
    }

    public DragScrollPane( int vsbPolicy, int hsbPolicy)
    {
        super( vsbPolicy, hsbPolicy);
    }

    public void onDragOver( Point dragLocation)
    {
        autoscroll( dragLocation);
    }
    
    public void onImagesDropped( ArrayList files, Point dropLocation){}

    public void onDragExit(){}

    // Autoscroll stuff here
    static int autoscrollMargin = 20;         // Move the goods when this close to the edge
    /**
     * A single Insets object is reused and overwritten on every getAutoscrollInsets call instead
     * of being allocated anew.
     */
    Insets autoscrollInsets = new Insets( 0, 0, 0, 0);

    /**
     * Compares cursorLocation with the edges of the view rectangle, so the point must be in the
     * view's coordinates. A direction only counts when more content lies beyond that edge.
     * Example: view rect x=100, width 300, view width 1000, cursor x=385 gives rightX 400 and a
     * gap of 15, which is within 20, so the rect shifts to x=120.
     */
    public void autoscroll( Point cursorLocation)
    {
        int upDelta = 0, leftDelta = 0, downDelta = 0, rightDelta = 0;
        Dimension urect = getViewport().getViewSize();
        Rectangle vrect = getViewport().getViewRect();
        int bottomY = vrect.y + vrect.height;
        int rightX = vrect.x + vrect.width;

        if( cursorLocation.y - vrect.y <= autoscrollMargin && vrect.y > 0)
        {
            upDelta = autoscrollMargin;
        }
        if( cursorLocation.x - vrect.x <= autoscrollMargin && vrect.x > 0)
        {
            leftDelta = autoscrollMargin;
        }
        if( bottomY - cursorLocation.y <= autoscrollMargin &&
                bottomY < urect.height)
        {
            downDelta = autoscrollMargin;
        }
        if( rightX - cursorLocation.x <= autoscrollMargin &&
                rightX < urect.width)
        {
            rightDelta = autoscrollMargin;
        }
        vrect.x += (rightDelta - leftDelta);
        vrect.y += (downDelta - upDelta);

        Point viewPos = getViewport().getViewPosition();
        // scrollRectToVisible on the viewport takes a rectangle relative to the current view
        // position. Subtracting that position turns the shifted x=120 into 20, which scrolls the
        // view 20 px to the right.
        vrect.translate( -viewPos.x, -viewPos.y);
        getViewport().scrollRectToVisible( vrect);
    }

    /**
     * Each inset is the visible rect's offset from that side plus the 20 px margin, so the zone
     * follows the part of the pane currently on screen.
     */
    public Insets getAutoscrollInsets()
    {
        Dimension size = getSize();
        Rectangle vrect = getVisibleRect();

        autoscrollInsets.top = vrect.y + autoscrollMargin;
        autoscrollInsets.left = vrect.x + autoscrollMargin;
        autoscrollInsets.bottom = size.height -
                (vrect.y + vrect.height) + autoscrollMargin;
        autoscrollInsets.right = size.width -
                (vrect.x + vrect.width) + autoscrollMargin;
        return autoscrollInsets;
    }
}
