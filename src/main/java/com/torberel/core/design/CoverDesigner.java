/*
 * Presents a design for editing in its own window: the template editor fills the central row, a
 * light-table panel sits beneath it, and a Cancel / Save & Close pair sits in the bottom row.
 * loadProject or loadProjectQuietly builds a DigitalTemplatePanel from a FolioDesign, keeps it as
 * currentProject and hands it to the editor as its composite. Button clicks reach
 * WindowPaneListener, which calls finish to save (canvas plus a JPEG thumbnail), close the
 * composite and dispose the window, and only then forwards the command to the UiListener given at
 * construction. showEditor and restoreLayout swap the editor and lower panel for the crop editor
 * and back, so they are used in pairs.
 */
package com.torberel.core.design;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.album.LightTablePanel;
import com.torberel.client.album.flush.TemplateEditor;
import com.torberel.client.album.flush.CropEditor;
import com.torberel.client.album.flush.DigitalTemplatePanel;
import com.torberel.client.album.flush.EditorWindow;
import com.torberel.client.album.flush.Layer;
import com.torberel.client.album.flush.ImageSlot;
import com.torberel.client.album.flush.TextLayer2;
import com.torberel.client.labtemplates.TemplatesPanel;
import com.torberel.client.labtemplates.SavedCompositesPanel;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.UiListener;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ImageScaler;
import layout.TableLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;

public class CoverDesigner extends EditorWindow
{
	private static final long serialVersionUID = 0L;
	
	private ImageProject client = null;
	private UiListener actionListener = null;
	private WindowPaneListener listener;
	/**
	 * Current command strings. WindowPaneListener compares each click against these fields, so
	 * they must match the buttons' action commands.
	 */
	private String saveCommand = null;
	private String backCommand = null;
	
    private JButton saveButton = null;
	private JButton cancelButton = null;
    /**
     * Template being edited. Either load method sets it, and it stays null when the design
     * produced none. finish reads it and skips saving while it is null.
     */
    private DigitalTemplatePanel currentProject = null;
	private static final String SAVE_LABEL = "Save & Close";
    private static final String CANCEL_LABEL = "Cancel";

    
    /**
	 * @param client
	 * @param listener
	 */
	public CoverDesigner(ImageProject client, UiListener listener)
	{
		// The window is owned by the application's main instance. initialize then builds the
		// layout, which adds this.editor, so that field must already be non-null when the
		// constructor runs; adding a null component throws.
		super(ImageMain.instance);
		initialize(client, listener);
	}

	private void initialize(ImageProject client, UiListener listener)
	{
		this.client = client;
		this.actionListener = listener;
		saveCommand = "editor-save";
		backCommand = "editor-back";
		buildLayout();
	}

	public void setUpWindow()
	{
		// The icon is copied from the main window unless AppSettings.isFiveVersion is set.
		if (!AppSettings.isFiveVersion)
			setIconImage(imageMain.getIconImage());
		cropEditor = new CropEditor(this, imageMain);
		// The close box does not close the window by itself, so closing has to go through finish
		// or handleBack.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		editor = new TemplateEditor(this, imageMain);
	}
    
	protected ImageProject getClient()
	{
		return this.client;
	}
	
	final protected TemplateEditor getEditor()
	{
		return this.editor;
	}

	protected boolean isReady()
	{
		return true;
	}
    
	public void onVisible(boolean visible)
	{
	}

	public void buildLayout()
	{
		// Grid columns are a 10-pixel margin, the fill column and another margin. Rows are a
		// margin, two zero-height rows, the fill row for the editor (row 3), a margin, the light
		// table (220 pixels when isFiveVersion, else 210) and the 70-pixel button row (row 6).
		// Constraints below read "column,row".
		final double prefWidth = 10;
		final int prefLightTableHeight = AppSettings.isFiveVersion ? 220 : 210;
		final double prefButtonHeight = 70;
		
		double editorLayoutRows[][] =
		{
          { prefWidth, TableLayout.FILL, prefWidth },
          { prefWidth, 0, 0, TableLayout.FILL, prefWidth, prefLightTableHeight, prefButtonHeight }
		};
		
		setLayout(new TableLayout(editorLayoutRows));
        add(this.editor, "1,3");
		getEditor().setSnapToGrid(AppSettings.isSnapToGrid());
        // leftPanel is kept in a field because showEditor removes it and restoreLayout adds the
        // same instance back.
        add(leftPanel = createLeftPanel(), "1,5");
        add(createButtonPanel(), "1,6");
	}
    
	public JPanel createLeftPanel()
	{
		// -1.0 is TableLayout.FILL, so the single cell takes the whole panel. Only the light table
		// is placed in it, though the templates and saved-composites panels are also created and
		// assigned before setupTabs() is invoked.
		double[][] sizes = { { -1.0 }, { -1.0 } };
		JPanel topRegion = new JPanel( new TableLayout( sizes ) );
		this.lightTablePanel = new LightTablePanel(this);
		this.labTemplatesPanel = new TemplatesPanel(this.editor, this.imageMain.getCurrentProject());
		this.savedCompositesPanel = new SavedCompositesPanel();
		setupTabs();
		topRegion.add(this.lightTablePanel, "0,0");
		return topRegion;
	}

    /**
     * @return JPanel
     */
    private JPanel createButtonPanel()
    {
		// The listener is kept in a field and handed to the FormPanel that hosts the buttons.
		this.listener = new WindowPaneListener();
		FormPanel buttonPane = new FormPanel(this.listener);
		if (buttonPane != null)
		{
			buttonPane.setupLayout();
			// Rows 0 and 4 each take half of the spare height, which centres the buttons
			// vertically. Cancel sits in row 1 and Save in row 3, both in the single
			// preferred-width column, separated by a row of FormPanel.rowHeight.
			buttonPane.setRowSize(0, 0.5);
			buttonPane.setRowSize(1, TableLayout.PREFERRED);
			buttonPane.setRowSize(2, FormPanel.rowHeight);
			buttonPane.setRowSize(3, TableLayout.PREFERRED);
			buttonPane.setRowSize(4, 0.5);
			buttonPane.setColumnSize(0, FormPanel.margin);
			buttonPane.setColumnSize(1, TableLayout.PREFERRED);
			buttonPane.setColumnSize(2, FormPanel.margin);
			// Each button is created with the command string current at this point; later changes
			// reach it only through setSaveCommand or setBackCommand.
			this.cancelButton = buttonPane.addButton(CANCEL_LABEL, this.backCommand, "1,1,c,c", 1);
			this.saveButton = buttonPane.addButton(SAVE_LABEL, this.saveCommand, "3,1,c,c", 1);
		}
        return buttonPane;
    }

    /**
     * Sets the alternative save command to be performed when
     * the save button is clicked
     * @param saveCommand
     */
    public void setSaveCommand(String saveCommand)
    {
        // A null argument is ignored. The button is updated along with the field because the
        // listener matches clicks against the field; changing only one of them would leave Save
        // clicks unrecognised.
        if (saveCommand != null)
        {
            this.saveCommand = saveCommand;
            if (this.saveButton != null)
            {
                this.saveButton.setActionCommand(saveCommand);
            }
        }
    }
    
    
    /**
     * Sets the command to be performed when
     * the back button is clicked;
     * @param backCommand
     */
    public void setBackCommand(String backCommand)
    {
        // Follows the same rule as setSaveCommand: null is ignored, and the field and the Cancel
        // button are kept in step. The new string is also what handleBack sends.
        if (backCommand != null)
        {
            this.backCommand = backCommand;
            if (this.cancelButton != null)
            {
                this.cancelButton.setActionCommand(backCommand);
            }
        }
    }
    

	public void onOpen()
	{
	}

	public void onClose() 
	{
	}

	public void stateChanged(ChangeEvent e)
	{
		// Assumes the event comes from a JTabbedPane. Find on the light table is enabled only
		// while the selected tab is a LightTablePanel.
		JTabbedPane tabbed = (JTabbedPane) e.getSource();
		Component activeTab = tabbed.getSelectedComponent();
		
		if (activeTab instanceof LightTablePanel)
		{
			this.lightTablePanel.setFindEnabled(true);
		}
		else
		{
			this.lightTablePanel.setFindEnabled(false);
		}
	}

	public void onEnable(boolean enable)
	{
	}

	public void onFocus(boolean gain)
	{
	}

	public void onSelect(boolean selected)
	{
	}
	
	public void showEditor(ImageItem imageItem, CropMask maskData, ImageSlot pageImage)
	{
		// The editor and lower panel are taken out so the crop editor, given the photo, mask and
		// slot, can span rows 3 to 5 of column 1. restoreLayout undoes this.
		remove(this.editor);
		remove(this.leftPanel);
		this.cropEditor.addPhoto(imageItem, maskData, pageImage);
		this.add(this.cropEditor, "1,3,1,5");		
		// invalidate, validate and repaint re-run the table layout and redraw after the children
		// change. Without them the swap would not show until the next layout pass.
		invalidate();
		validate();
		repaint();
	}
	
	public void restoreLayout()
	{
		// Puts the same editor and leftPanel instances back into their original cells.
		remove(this.cropEditor);
		add(this.editor, "1,3");		
		add(leftPanel, "1,5");		
		invalidate();
		validate();
		repaint();
	}
	
	public void onReset()
	{
	}
	
	/**
	 * Saving happens while the composite is still open. After that the composite is closed and the
	 * window disposed; a failed save leaves both open and returns false.
	 */
	public boolean finish(boolean save)
    {
        // With a null currentProject nothing is saved and the window still closes. After a save,
        // isModified is true only when saveProject caught an exception.
        if (save)
        {
			saveProject(currentProject, null);
			if (currentProject != null && currentProject.isModified())
				return false;
        }
        
        getEditor().closeComposite();
        
        // indicate no longer in use and close window
        this.dispose();
        this.setVisible(false);
        return true;
	}

    /**
     * handle Cancel click from button; reset display before closing window
     */
    public boolean handleBack()
    {
        finish(false);
		if (this.actionListener != null)
		{
			// The event has this window as source, id 0 and the current back command. The method
			// returns true in every case.
			this.actionListener.actionPerformed(new ActionEvent(this, 0, this.backCommand));
		}
		return true;
    }
    
	public void saveSettings()
	{
		// Only refreshes the main window's zoom menu.
		this.imageMain.updateZoomMenu();
	}

	public void onRefresh()
	{
		
	}
	
    /**
     * @param design
     * @return boolean
     */
    public boolean loadProject(FolioDesign design)
    {
        boolean result = false;
        
        try
        {
            // the editor sizes its canvas from the laid out window
            addNotify();
            validate();
            // createCopyTemplate is used here, while loadProjectQuietly uses createSheetTemplate.
            // Any exception is printed and reported as false. A null template also gives false and
            // leaves currentProject null.
            currentProject = design.createCopyTemplate(getEditor(), getClient());
            if (currentProject != null)
            {
            	getEditor().setComposite(currentProject);
                result = true;
            }
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        	result = false;
        }
        
        return result;
    }
    
    /**
     * @param design
     * @return boolean
     */
    public boolean loadProjectQuietly(FolioDesign design)
    {
    	boolean result = false;
        
        try
        {
            // Unlike loadProject, this does not lay out the window first; it builds a sheet
            // template against the editor as it stands.
            currentProject = design.createSheetTemplate(getEditor(), getClient());
            if (currentProject != null)
            {
            	getEditor().setComposite(currentProject);
                result = true;
            }
        }
        catch (Exception ex)
        {
        	ex.printStackTrace(System.err);
        	result = false;
        }
        
        return result;
    }

	/**
	 * This writes the canvas, renders the full image to the thumbnail file at JPEG quality 0.95,
	 * and then clears the modified flag. Any exception is shown to the user and sets the flag.
	 */
	public ImageItem saveProject(DigitalTemplatePanel currentProject, DesignBase design)
	{
		ImageItem viewItem = null;
		if (currentProject != null)
		{
			try
			{
				// The canvas is written before rendering. If that write throws, no thumbnail is
				// written and the project is flagged modified.
				getEditor().saveCanvasToDisk();
				
				ArrayList<Layer> layers = (ArrayList<Layer>) currentProject.getLayers();
                for (Layer layer : layers)
                {
                    if (layer instanceof TextLayer2)
                    {
                    	TextLayer2 textLayer = (TextLayer2) layer;
                        textLayer.isEmptyText();
                    }
                }
                BufferedImage fullImage = currentProject.renderFullImage();
                // A null render skips the thumbnail but still clears the modified flag.
                if (fullImage != null)
                {
                	//quality
                	ImageScaler.writeJpeg(fullImage, currentProject.getThumbFile(), .95f);
                }
				currentProject.setModified(false);
			}
			catch (Exception ex)
			{
				System.out.println("Exception: " + ex.toString());
				currentProject.setModified(true);
				// The message is HTML, so the exception text appears as a second paragraph under
				// the fixed sentence.
				DialogUtils.showMessage(this, "<html>The design could not be saved.<p>" + ex.getMessage(),
						"Could Not Save", JOptionPane.ERROR_MESSAGE);
			}
		}

		return viewItem;
	}
    
    protected ImageItem renderAndSave(DigitalTemplatePanel currentTemplate) throws IOException
    {
    	// Imports the template's low-resolution file through the client's queue under the
    	// composite name, timestamped with the current time. The returned item's data id is stored
    	// on the template and the item is flagged as a composite before the editor is notified.
    	// IOException is passed to the caller.
    	ImageItem viewItem = getClient().importImageQueued(currentTemplate.getLowResFile(), currentTemplate.getCompositeName(), System.currentTimeMillis(), true);
    	currentTemplate.setImageDataId(viewItem.getImageDataId());
    	viewItem.setComposite(true);
    	currentTemplate.notifyEditor();
    	return viewItem;
    }
	
	/**
	 * implementation of WindowPane action listener
	 *
	 */
	class WindowPaneListener implements UiListener
	{
		/**
		 * The outer window is captured here. finish is called through it, while the command fields
		 * and actionListener are read directly from the enclosing instance.
		 */
		final CoverDesigner owner;

		WindowPaneListener()
		{
			super();
			owner = CoverDesigner.this;
		}
	
		/**
		 * Only the save and back commands act. The window is finished first, then the event is
		 * forwarded unchanged; a save that failed is not forwarded.
		 */
		public void actionPerformed(ActionEvent e)
		{
			System.out.println("CoverDesigner.WindowPaneListener.actionPerformed()");
		    // Commands are compared with the fields at the moment of the click, so setSaveCommand
		    // and setBackCommand take effect immediately.
		    if (saveCommand.equals(e.getActionCommand()))
		    {
				if (owner.finish(true) && actionListener != null)
				{
					actionListener.actionPerformed(e);
				}
		    }
		    else if (backCommand.equals(e.getActionCommand()))
		    {
		        owner.finish(false);
				if (actionListener != null)
				{
					actionListener.actionPerformed(e);
				}
		    }
            // ignore all other events...
		}

		/**
		 * The document, focus and change callbacks that UiListener requires do nothing here.
		 */
		public void changedUpdate(DocumentEvent e)
		{
		}
	
		public void insertUpdate(DocumentEvent e)
		{
		}
	
		public void removeUpdate(DocumentEvent e)
		{
		}
	
		public void focusGained(FocusEvent e)
		{
		}
	
		public void focusLost(FocusEvent e)
		{
		}
	
		public void stateChanged(ChangeEvent e)
		{
		}
	}
}
