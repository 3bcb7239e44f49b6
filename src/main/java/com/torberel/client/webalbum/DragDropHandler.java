/*
 * Emulates drag and drop with mouse events across one frame. attach adds the single shared
 * instance as mouse listener to source components, and register or registerComponent map
 * components to targets. While the mouse is dragged, onDrag gets a Transferable from a DnDSource,
 * converts positions to frame coordinates, finds the component under the pointer and sends
 * dragEnter, dragOver or dragExit to its target. On release, onDrop hands the data to the target
 * under the pointer, clears the source and resets cursors and state.
 */
package com.torberel.client.webalbum;

import com.torberel.client.ImageMain;
import com.torberel.utils.DragAndDrop;
import com.torberel.utils.IconLoader;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;

import javax.swing.ImageIcon;

/**
 * Emulates drag and drop with plain mouse events. One shared instance listens on source components
 * and sends DropTarget-style events to the com.torberel.client.DragDropHandler targets registered per component.
 */
public class DragDropHandler implements MouseListener, MouseMotionListener
{
	/**
	 * Read when the instance is built in the static initializer, so StorefrontHelpPanel.instance
	 * must exist before this class is first used.
	 */
	protected Frame frame = StorefrontHelpPanel.instance.getImageMain();
	private boolean dragging = false;
	/**
	 * Shared map from component to target; lookups need the exact component object as key.
	 */
	protected static HashMap targets = new HashMap();
	/**
	 * Component whose target last received dragEnter; null when the pointer is over no target.
	 */
	private Component currentTarget = null;
	protected static DragDropHandler instance = null;
	private Transferable dragData = null;
	
	private static Cursor dragCursor = null;
	
	/**
	 * The custom cursor has its hotspot at the icon's top-left; without the icon a hand cursor is
	 * used.
	 */
	static
	{
		ImageIcon ic = IconLoader.load("win32_MoveDrop32x32.gif");
		if(ic != null)
		{
			dragCursor = Toolkit.getDefaultToolkit().createCustomCursor(ic.getImage(), 
				new Point(0, 0), 
				"DragCursor"
			);			
		}
		else
		{
			dragCursor = new Cursor(Cursor.HAND_CURSOR);			
		}
		
		instance = new DragDropHandler();
	}

	public static void attach(Component component)
	{
		component.addMouseListener(instance);
		component.addMouseMotionListener(instance);
	}

	public static void register(com.torberel.client.DragDropHandler target)
	{
		// Keyed by the drop target's component, or by null when the target has no drop target.
		Component component = (target.getDropTarget() == null) ? null : target.getDropTarget().getComponent();
		targets.put(component, target);
	}

	/**
	 * Routes drags over an arbitrary component to this target; coordinates sent to dragEnter and
	 * dragOver are still relative to the target's drop-target component.
	 */
	public static void registerComponent(com.torberel.client.DragDropHandler target, Component component)
	{
		targets.put(component, target);
	}

	private void onDrag(MouseEvent ev)
	{
		Point mousePos = ev.getPoint();
		if(!dragging)
		{
			Object src = ev.getSource();
			// Before dragging starts, each drag event asks the source again; with no Transferable
			// the event is ignored.
			if(src instanceof DragAndDrop.DnDSource)
				dragData = ((DragAndDrop.DnDSource)src).createTransferable(ev.getPoint());
			if(dragData == null)
				return;
			
			frame.setCursor(dragCursor);
			if(frame instanceof ImageMain)
				ImageMain.instance.getToolPanel().setCursor(dragCursor);
			dragging = true;
		}
		
		if(ev.getSource() instanceof Component)
			mousePos = toFramePoint((Component)ev.getSource(), mousePos);
			
		// findComponentAt returns the deepest component, so a child of a registered component
		// matches only if it is registered itself.
		Component component = frame.findComponentAt(mousePos);
		if(component != null && targets.containsKey(component))
		{
			com.torberel.client.DragDropHandler target = (com.torberel.client.DragDropHandler)targets.get(component);
			// On a target change, dragEnter goes to the new target before dragExit reaches the
			// previous one.
			if(!component.equals(currentTarget))
			{
				target.dragEnter(createDragEvent(target.getDropTarget().getDropTargetContext(), toComponentPoint(mousePos, target.getDropTarget().getComponent())));
				if(currentTarget != null)
				{
					com.torberel.client.DragDropHandler currentTrg = (com.torberel.client.DragDropHandler)targets.get(currentTarget);
					currentTrg.dragExit(new DropTargetEvent(currentTrg.getDropTarget().getDropTargetContext()));
				}
				currentTarget = component;
			}
			else
			{
				Point p = toComponentPoint(mousePos, target.getDropTarget().getComponent());
				target.dragOver(createDragEvent(target.getDropTarget().getDropTargetContext(), toComponentPoint(mousePos, target.getDropTarget().getComponent())));
			}
		}
		else if(currentTarget != null)
		{
			// The pointer left every target, so the previous one gets dragExit.
			com.torberel.client.DragDropHandler trg = (com.torberel.client.DragDropHandler)targets.get(currentTarget);
			if(trg != null)
				trg.dragExit(new DropTargetEvent(trg.getDropTarget().getDropTargetContext()));
			currentTarget = null;
		}
	}
	
	/**
	 * Example: frame on screen at (100,50), component at (130,90), frame point (40,60) → screen
	 * (140,110) → component point (10,20).
	 */
	private Point toComponentPoint(Point framePoint, Component comp)
	{
		Point compPos = comp.getLocationOnScreen();
		Point framePos = frame.getLocationOnScreen();
		
		int x = framePoint.x + framePos.x;
		int y = framePoint.y + framePos.y;
		
		return new Point((x - compPos.x), (y - compPos.y));
	}
	
	/**
	 * Inverse of toComponentPoint: component (130,90) plus point (10,20) gives screen (140,110),
	 * minus frame (100,50) gives (40,60).
	 */
	private Point toFramePoint(Component comp, Point point)
	{
		Point compPos = comp.getLocationOnScreen();
		Point framePos = frame.getLocationOnScreen();
		Point absPoint = new Point(compPos.x + point.x, compPos.y + point.y);
		
		return new Point(absPoint.x - framePos.x, absPoint.y - framePos.y);
	}
	
	private void onDrop(MouseEvent ev)
	{
		if(dragging)
		{
			dragging = false;

			Point framePoint = toFramePoint((Component)ev.getSource(), ev.getPoint());
			Component component = frame.findComponentAt(framePoint);
			
			// Releasing away from the current target sends it dragExit before the transfer is
			// attempted.
			if(currentTarget != null && !currentTarget.equals(component))
			{
				com.torberel.client.DragDropHandler trg = (com.torberel.client.DragDropHandler)targets.get(currentTarget);
				if(trg != null)
					trg.dragExit(new DropTargetEvent(trg.getDropTarget().getDropTargetContext()));				
			}
			
			// The drop point passed on is relative to the component found under the pointer.
			com.torberel.client.DragDropHandler target = (com.torberel.client.DragDropHandler)targets.get(component);
			if(target != null && component != null)
				target.handleTransfer(toComponentPoint(framePoint, component), dragData);

			Object src = ev.getSource();
			if(src instanceof DragAndDrop.DnDSource)
				((DragAndDrop.DnDSource)src).clearDraggedGroup(ev.getPoint());
			
			frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			if(frame instanceof ImageMain)
				ImageMain.instance.getToolPanel().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			currentTarget = null;
			dragData = null;
		}		
	}
	
	/**
	 * Offers ACTION_MOVE as both the drop action and the source actions.
	 */
	private DropTargetDragEvent createDragEvent(DropTargetContext context, Point point)
	{
		int action = DnDConstants.ACTION_MOVE;
		return new DropTargetDragEvent(context, point, action, action);		
	}		

	private DropTargetDropEvent createDropEvent(DropTargetContext context, Point point)
	{
		int action = DnDConstants.ACTION_MOVE;
		return new DropTargetDropEvent(context, point, action, action);		
	}		

	public void mouseDragged(MouseEvent ev)
	{
		onDrag(ev);
	}

	public void mouseReleased(MouseEvent ev)
	{
		onDrop(ev);
	}

	public void mousePressed(MouseEvent ev) {}
	public void mouseClicked(MouseEvent ev) {}

	public void mouseMoved(MouseEvent ev) {}
	public void mouseEntered(MouseEvent ev) {}
	public void mouseExited(MouseEvent ev) {}
}
