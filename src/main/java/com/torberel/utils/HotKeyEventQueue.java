package com.torberel.utils;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.FlushAlbumWindow;
import com.torberel.client.album.flush.DigitalTemplatePanel;
import com.torberel.client.album.flush.ShadowSettingsDialog;
import com.torberel.client.LightTablePanel;
import com.torberel.client.CropMaskPanel;
import com.torberel.client.LabOrder;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * The standalone custom extension to <code>java.awt.EventQueue</code> that intercepts dispatched events to
 * process hot keys.
 */
public class HotKeyEventQueue extends EventQueue {
   private static final boolean DEBUG = false;

   private static final HotKeyEventQueue INSTANCE = new HotKeyEventQueue();

   /**
    * Holds a <code>Map</code> of key-value pairs. The key is a <code>Window</code> and the value is a
    * <code>WindowHotKeys</code> instance, which encapsulates the <code>InputMap</code> and <code>ActionMap</code> which
    * are registered for the <code>Window</code>.
    */
   private Map windowKeysByWindow = new HashMap();

   private AbstractAction selectAllAction = new AbstractAction() {
      /**
       * {@inheritDoc}
       */
      public void actionPerformed(ActionEvent evt) {
         if (evt.getSource() instanceof ImageMain) {
            // Select all panels in light table
            if (ImageMain.instance.getTabbedPane().getSelectedComponent().equals(((ImageMain) evt.getSource()).getLightTable())) {
               ((ImageMain) evt.getSource()).getLightTable().refreshLightTable();
            }
         }
         else if (evt.getSource() instanceof FlushAlbumWindow) {
            // Select all photos in flush subpanel
            ((FlushAlbumWindow) evt.getSource()).getSelectionModel().clearSelection();
         }
         else if (evt.getSource() instanceof ShadowSettingsDialog) {
            // Select all photos in flush subpanel
            ((ShadowSettingsDialog) evt.getSource()).getEditor().selectAll();
         }

      }
   };

   private AbstractAction deleteAction = new AbstractAction() {
      /**
       * {@inheritDoc}
       */
      public void actionPerformed(ActionEvent evt) {
         if (evt.getSource() instanceof ImageMain) {
            // If the selected tab is the edit panel, trash the current photo
            Component activeComponent = ImageMain.instance.getTabbedPane().getSelectedComponent();

            CropMaskPanel editPanel = ((ImageMain) evt.getSource()).getEditPanel();
            LightTablePanel lightTablePanel = ((ImageMain) evt.getSource()).getLightTable();

            if (activeComponent.equals(editPanel) && (ImageMain.extendedMode || !editPanel.getCurrentImage().isLocked())) {
               ImageItem photo = editPanel.getCurrentImage();
               ArrayList orders = ImageMain.instance.getCurrentProject().getOrders();
               // Only ask for confirmation when the photo is in no order and not temporary
               boolean isOrdered = false;
               for (Iterator i = orders.iterator(); i.hasNext() && !isOrdered; ) {
                  LabOrder order = (LabOrder) i.next();
                  isOrdered = order.hasOrderedSizes(photo);
               }
               int option = 0;
               if (!isOrdered && !photo.isTemporary()) {
                  option = JOptionPane.showConfirmDialog(ImageMain.instance, "Delete this Image?", "Select an Option", JOptionPane.YES_NO_OPTION);
               }
               if (option == JOptionPane.YES_OPTION) {
                  editPanel.deleteCurrentImage();
               }
            }
            else if (activeComponent.equals(lightTablePanel)) {
               ImageItem[] photoIds = lightTablePanel.getLightTable().getSelectedPhotos();

               if (photoIds != null && photoIds.length > 0) {
                  int option = 0;
                  String prompt = "Delete this image?";
                  if (photoIds.length > 1) {
                     prompt = "Delete these images?";
                  }
                  option = JOptionPane.showConfirmDialog(ImageMain.instance, prompt, "Select an Option", JOptionPane.YES_NO_OPTION);
                  if (option == JOptionPane.YES_OPTION) {
                     lightTablePanel.trashSelected();
                  }
               }
            }
         }

      }
   };

   private AbstractAction scrollAction = new AbstractAction() {
      /**
       * {@inheritDoc}
       */
      public void actionPerformed(ActionEvent evt) {
         if (ImageMain.extendedMode) {
            if (evt.getSource() instanceof ImageMain) {
               if (ImageMain.instance.getTabbedPane().getSelectedComponent().equals(((ImageMain) evt.getSource()).getEditPanel())) {
                  // Move to the previous or next image in the edit panel
                  if (evt.getActionCommand().equals("SCROLL_IMAGE_LEFT") || evt.getActionCommand().equals("SCROLL_IMAGE_PGDOWN")) {
                     ((ImageMain) evt.getSource()).getEditPanel().getImageNavigator().navigate(-1);
                  }
                  else if (evt.getActionCommand().equals("SCROLL_IMAGE_RIGHT") || evt.getActionCommand().equals("SCROLL_IMAGE_PGUP")) {
                     ((ImageMain) evt.getSource()).getEditPanel().getImageNavigator().navigate(1);
                  }
                  ImageMain.instance.getTabbedPane().setSelectedComponent(((ImageMain) evt.getSource()).getEditPanel());
               }
               else if (ImageMain.instance.getTabbedPane().getSelectedComponent().equals(((ImageMain) evt.getSource()).getDesignerPanel())) {
                  // scroll the active template's components
                  DigitalTemplatePanel composite = ((ImageMain) evt.getSource()).getDesignerPanel().getSelectionModel().getComposite();
                  if (composite != null && composite.hasSelection()) {
                     // The shift modifier is passed on to the selection
                     if (evt.getActionCommand().equals("SCROLL_IMAGE_LEFT")) {
                        composite.selectPrevious(evt.getModifiers() == 1);
                     }
                     else if (evt.getActionCommand().equals("SCROLL_IMAGE_RIGHT")) {
                        composite.selectNext(evt.getModifiers() == 1);
                     }
                  }
               }
               
            }
         }

      }
   };

   static {
      // Pass this to the system event queue.
      Toolkit.getDefaultToolkit().getSystemEventQueue().push(INSTANCE);
   }

   /**
    * Access the singleton <code>HotKeyEventQueue</code> instance.
    * 
    * @return the <code>HotKeyEventQueue</code> instance
    */
   public static HotKeyEventQueue getInstance() {
      return INSTANCE;
   }

   /**
    * Constructs a new instance.
    * 
    * <p>
    * Can not be used, except for the singleton.
    */
   private HotKeyEventQueue() {
      initHotKeys(ImageMain.instance);
   }

   private void initHotKeys(Window window) {
      InputMap inputMap = getInputMap(window);
      ActionMap actionMap = getActionMap(window);

      inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, java.awt.event.InputEvent.CTRL_MASK), "CONTROL_A");
      actionMap.put("CONTROL_A", selectAllAction);
      inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "DELETE_IM");
      actionMap.put("DELETE_IM", deleteAction);
      
      if (ImageMain.extendedMode) {
         inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "SCROLL_IMAGE_LEFT");
         actionMap.put("SCROLL_IMAGE_LEFT", scrollAction);
         inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "SCROLL_IMAGE_RIGHT");
         actionMap.put("SCROLL_IMAGE_RIGHT", scrollAction);
         inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, java.awt.event.InputEvent.SHIFT_DOWN_MASK), "SCROLL_IMAGE_LEFT");
         actionMap.put("SCROLL_IMAGE_LEFT", scrollAction);
         inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, java.awt.event.InputEvent.SHIFT_DOWN_MASK), "SCROLL_IMAGE_RIGHT");
         actionMap.put("SCROLL_IMAGE_RIGHT", scrollAction);
         inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "SCROLL_IMAGE_PGUP");
         actionMap.put("SCROLL_IMAGE_PGUP", scrollAction);
         inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "SCROLL_IMAGE_PGDOWN");
         actionMap.put("SCROLL_IMAGE_PGDOWN", scrollAction);
      }
   }

   /**
    * Get the input map for the given window.
    * 
    * @param window window to access input map of
    * @return input map for the window
    */
   public InputMap getInputMap(Window window) {
      return getWindowHotKeys(window).getInputMap();
   }

   /**
    * Get the action map for the given window.
    * 
    * @param window window to access action map of
    * @return action map for the window
    */
   public ActionMap getActionMap(Window window) {
      return getWindowHotKeys(window).getActionMap();
   }

   /**
    * Get <code>WindowHotKeys</code> for the specified <code>Window</code>.
    * 
    * @param window <code>Window</code> to locate
    * @return <code>WindowHotKeys</code> for the specified <code>Window</code>
    */
   private WindowHotKeys getWindowHotKeys(Window window) {
      WindowHotKeys windowHotKeys = (WindowHotKeys) windowKeysByWindow.get(window);

      if (windowHotKeys == null) {
         windowHotKeys = createWindowHotKeys(window);
      }
      return windowHotKeys;
   }

   /**
    * Create <code>WindowHotKeys</code> for the specified <code>Window</code>.
    * 
    * @param window <code>Window</code> to create <code>WindowHotKeys</code> for
    * @return <code>WindowHotKeys</code> for the window
    */
   private WindowHotKeys createWindowHotKeys(final Window window) {
      // Local variables
      WindowHotKeys hotKeys;

      hotKeys = new WindowHotKeys(window, new InputMap(), new ActionMap());

      windowKeysByWindow.put(window, hotKeys);

      // Monitor the window, we remove the reference when it is closed
      window.addWindowListener(new WindowAdapter() {

         /**
          * {@inheritDoc}
          */
         public void windowClosing(WindowEvent windowEvent) {
            getWindowKeysMap(HotKeyEventQueue.this).remove(window);
         }

         /**
          * {@inheritDoc}
          */
         public void windowClosed(WindowEvent windowEvent) {
            getWindowKeysMap(HotKeyEventQueue.this).remove(window);
         }
      });

      return hotKeys;
   }

   /**
    * Locate the <code>Window</code> which owns the specified component.
    * 
    * @param component component to find <code>Window</code> for
    * @return <code>Window</code> for the component, else <code>null</code> if no window owns the component
    */
   private Window findWindow(Component component) {
      // Local variables
      Component currentComponent = null;
      Component owner = null;

      currentComponent = component;
      if (currentComponent instanceof Dialog) {
         owner = ((Dialog) currentComponent).getOwner();
      }
      else {
         owner = currentComponent.getParent();
      }

      // Iterate through the owners to find the top-level component
      while (owner != null) {
         currentComponent = owner;
         if (currentComponent instanceof Dialog) {
            owner = ((Dialog) currentComponent).getOwner();
         }
         else {
            owner = currentComponent.getParent();
         }
      }
      if (currentComponent instanceof Window) {
         return (Window) currentComponent;
      }
      else {
         return null;
      }
   }

   /**
    * {@inheritDoc}
    */
   protected void dispatchEvent(AWTEvent event) {
      if (event instanceof KeyEvent) {
         // If it's a key event, see if we have a hot key for it 
         KeyEvent keyEvent = (KeyEvent) event;
         KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(keyEvent);
         Window window = null;
         Component component = (Component) keyEvent.getSource();

         // Find the window for the component
         if (!(component instanceof Window)) {
            window = findWindow(component);
         }
         else {
            window = (Window) component;
         }

         // Get the action that is registered to the key stroke
         InputMap inputMap = getInputMap(window);
         ActionMap actionMap = getActionMap(window);
         Action action = null;
         String command = null;

         command = (String) inputMap.get(keyStroke);

         // If we have a command find and execute the action
         if (command != null) {
            // Look up the action for the command
            action = actionMap.get(command);

            if (action != null && action.isEnabled()) {
               // If the action exists, call it
               action.actionPerformed(new ActionEvent(window, keyEvent.getID(), command, keyEvent.getModifiers()));
            }
         }
      }

      // Allow the event to be dispatched as normal
      try {
         super.dispatchEvent(event);
      }
      catch (NullPointerException e) {
         // Ignore null pointer exceptions raised from ImagePainter
         if (e.getStackTrace().length > 0 && e.getStackTrace()[0].getClassName().endsWith("ImagePainter")) {
            return;
         }
         else {
            throw e;
         }
      }
   }

   /**
    * Internal helper to access the <code>windowKeysByWindow</code> variable of the enclosing class.
    * 
    * @param instance instance of <code>HotKeyEventQueue</code> to access
    * @return the value of <code>windowKeysByWindow</code>
    */
   static Map getWindowKeysMap(HotKeyEventQueue instance) {
      return instance.windowKeysByWindow;
   }

   /**
    * Helper class for holding the <code>InputMap</code> and <code>ActionMap</code> for a particular <code>Window</code>.
    */
   private class WindowHotKeys {
      /** Window which the key bindings are for. */
      private Window window = null;

      /** Input map with the key bindings. */
      private InputMap inputMap = null;

      /** Action map with the commands. */
      private ActionMap actionMap = null;

      /**
       * Constructs a new instance.
       * 
       * @param window window which the key bindings have been created for
       * @param inputMap input map with the key bindings
       * @param actionMap action map with the commands
       */
      public WindowHotKeys(Window window, InputMap inputMap, ActionMap actionMap) {
         this.window = window;
         this.inputMap = inputMap;
         this.actionMap = actionMap;
      }

      /**
       * Access the window which the key bindings are for.
       * 
       * @return the window which the key bindings are for
       */
      public Window getWindow() {
         return this.window;
      }

      /**
       * Access the input map with the key bindings.
       * 
       * @return the input map with the key bindings
       */
      public InputMap getInputMap() {
         return this.inputMap;
      }

      /**
       * Access the action map with the commands.
       * 
       * @return the action map with the commands
       */
      public ActionMap getActionMap() {
         return this.actionMap;
      }
   }
}
