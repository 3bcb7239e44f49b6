/*
 * A dialog that edits drop-shadow settings for the editor's selected layers: on/off, blur radius,
 * opacity, X and Y offset, and color. The constructor builds the controls, loads their values from
 * the first selected layer (or the first layer), shows the dialog and binds the editing shortcuts.
 * SettingsPaneListener sends field edits to applyToAllLayers, the checkbox to onShadowToggled, and
 * color-chooser events to openColorChooser and applyChosenColor. Each of these writes into the
 * layers' ShadowLayer objects and repaints. The loadingSettings flag keeps field values set in
 * code from being pushed back into the layers.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.core.document.common.Checkable;
import com.torberel.core.ui.common.NumericField;
import com.torberel.ui.ColorChooser;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.HotKeyEventQueue;
import com.torberel.utils.IconLoader;

import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import layout.TableLayout;

@SuppressWarnings("serial")
public class ShadowSettingsDialog
        extends JDialog
{
	
	/**
	 * These action commands tell sources apart in SettingsPaneListener.actionPerformed. Each
	 * numeric field and its arrow button share a command.
	 */
	private static final String SHOW_SHADOW_COMMAND = "show-shadow";
	private static final String EDIT_RADIUS_COMMAND = "edit-radius";
	private static final String EDIT_COLORS_COMMAND = "edit-colors";
    private static final String EDIT_OPACITY_COMMAND = "edit-opacity";
    private static final String EDIT_XOFFSET_COMMAND = "edit-xoffset";
    private static final String  EDIT_YOFFSET_COMMAND = "edit-yoffset";

	// Constant values
	private static final boolean DEFAULT_SHOW_SHADOW = false;
	
	/**
	 * These are defaults for non-text layers, and the *_TEXT and unprefixed ones below are for
	 * TextLayer2. loadSettingsFrom picks between them by layer type.
	 */
	private static final int DEFAULT_SHAPE_RADIUS = 18;
	
	private static final int DEFAULT_SHAPE_OPACITY = 70;
	private static final int DEFAULT_X_OFFSET = 5;
	private static final int DEFAULT_Y_OFFSET = 5;
	
	private static final Color DEFAULT_COLOR = Color.BLACK;
	
	private static final boolean DEFAULT_TEXT_SHOW_SHADOW = false;
		
	/**
	 * buildLayout starts the radius field from DEFAULT_SHAPE_RADIUS but the opacity field from
	 * this group's DEFAULT_OPACITY. selectFirstLayer replaces both right after.
	 */
	private static final int DEFAULT_RADIUS = 6;
	
	private static final int DEFAULT_OPACITY = 70;
	private static final int DEFAULT_X_OFFSET_TEXT = 2;
	private static final int DEFAULT_Y_OFFSET_TEXT = 2;
	
	private static final Color DEFAULT_TEXT_COLOR = Color.BLACK;
	
	private DigitalTemplatePanel editor = null;
    private ImageProject appContext = null;
	
	private SettingsPaneListener paneListener = null;
	private Checkable editListener = null;
	
	/**
	 * This is true only while loadSettingsFrom writes the fields, so the document events caused by
	 * those writes are not applied to layers.
	 */
	private boolean loadingSettings = false;
	
	/**
	 * Read once when the class loads, so later changes to the setting are not seen here.
	 */
	private static boolean textShadowsAllowed = AppSettings.isTextShadowAllowed();
	
	private JButton colorButton = null;
	
	private NumericField radiusField = null;
	private NumericField opacityField = null;
	private NumericField xOffsetField = null;
	private NumericField yOffsetField = null;
	
	private JCheckBox showShadowBox = null;
	
	/**
	 * Static, so it is shared by every instance. applyChosenColor reads whichever chooser was
	 * opened last.
	 */
	private static ColorChooser colorChooser = null;
	
	public void setEditor(DigitalTemplatePanel editor) {
		this.editor = editor;
	}
	/**
	 * @return Returns the editor.
	 */
	public final DigitalTemplatePanel getEditor() {
		return editor;
	}
	// Interior classes	
	private class SettingsEditListener
	        implements Checkable
	{
		public boolean isEmpty() {
			return false;
		}
		
		/**
		 * Besides reporting ready, this saves the canvas to disk and marks the editor modified.
		 * onShadowToggled calls it for that effect.
		 */
		public boolean isReady() {
			editor.getEditor().saveCanvasToDisk();
			editor.setModified(true);
			return true;
		}
		public boolean isBusy() {
			return false;	
		}	
	}
	
	/**
	 * count is added to the dialog's starting vertical position in buildLayout.
	 */
	public ShadowSettingsDialog(ImageProject appContext1, DigitalTemplatePanel editor1, int count)
	{
		super(editor1.getEditor().getEditor().getFrame());
		
		appContext = appContext1;
		
		editor = editor1;
		
		// Both listeners must exist before buildLayout, which registers paneListener on every
		// field and button.
		paneListener = new SettingsPaneListener();
		editListener = new SettingsEditListener();
		
		buildLayout(count);
		
		addWindowListener(paneListener);
		
		registerShortcuts();
	}
	// Interior classes
	@SuppressWarnings("serial")
	private class SettingsPaneListener
		extends WindowAdapter
		implements ActionListener, DocumentListener
    {
    	
    	/**
         *  Applies the edited values in response to a pane change.
         */
        public void changedUpdate(DocumentEvent e) {
        	// Unlike insert and remove, an attribute change applies even when the field is empty.
        	applyToAllLayers();
        }

        /**
         *  Applies the edited values in response to a pane change.
         */
        public void insertUpdate(DocumentEvent e) {
        	// An emptied field applies nothing. After every digit is deleted, the layers stay
        	// unchanged until a new digit is typed.
        	if(e.getDocument().getLength() > 0) {
        		applyToAllLayers();
        	}                    
        }

        /**
         *  Applies the edited values in response to a pane change.
         */
        public void removeUpdate(DocumentEvent e) {
        	if(e.getDocument().getLength() > 0) {
        		applyToAllLayers();
        	}
        }
        
        /**
         * Closing the window calls the editor's toggleMaskWindow with false.
         */
        public void windowClosing(WindowEvent e) {
        	ShadowSettingsDialog.this.editor.getEditor().toggleMaskWindow(false);
        }
        
    	public void actionPerformed(ActionEvent e) {
    		String com = e.getActionCommand();
    		if(com.equals(SHOW_SHADOW_COMMAND)) onShadowToggled(showShadowBox.isSelected());
    		else if(com.equals(EDIT_RADIUS_COMMAND)) radiusField.showSlider();
            else if(com.equals(EDIT_OPACITY_COMMAND)) opacityField.showSlider();
            else if(com.equals(EDIT_XOFFSET_COMMAND)) xOffsetField.showSlider();
            else if(com.equals(EDIT_YOFFSET_COMMAND)) yOffsetField.showSlider();
            // This is a separate if, so the color command and "OK" are checked apart from the
            // chain above. "OK" is not set on any control this dialog builds.
            if(com.equals(EDIT_COLORS_COMMAND)) openColorChooser();
            else if(com.equals("OK")) applyChosenColor();
    	}
    }
	
	/**
	 * Builds a bounded NumericField with step and page sizes and places it at TableLayout position
	 * con ("col,row"). It wires the document listener so each edit is applied to the layers as it
	 * is typed.
	 */
	NumericField createSpinner(
		int minVal, int maxVal, int initVal, int incStep, int pageStep,
		String com, Container c, String con
	)
	{
		NumericField spinner = new NumericField(
			initVal, minVal, maxVal, incStep, pageStep
		);
		spinner.setHorizontalAlignment(JTextField.CENTER);
		spinner.getDocument().addDocumentListener(paneListener);
		spinner.setActionCommand(com);
		c.add(spinner, con);
		return spinner;
	}
	
	/**
	 * Builds a NumericField from the initial value alone, and wires and places it like
	 * createSpinner.
	 */
	NumericField createPlainSpinner(
		int initVal, int minVal, int maxVal, String com,
		Container c, String con
	)
	{
		NumericField spinner = new NumericField(initVal);
		spinner.setHorizontalAlignment(JTextField.CENTER);
		spinner.getDocument().addDocumentListener(paneListener);
		spinner.setActionCommand(com);
		c.add(spinner, con);
		return spinner;
	}
	
	private void buildLayout(int count) {
		setTitle("Shadow Settings");
		
		// In the first array (columns) and the second (rows), numbers above 1 are pixels, 0.5 is
		// half the leftover space, -1 fills, and -2 uses the preferred size. A constraint like
		// "1,1,7,1" spans columns 1 to 7 of row 1.
		double[][] size = { {  5, 0.5, -2,   3,  30,15, 10, 45, 3, 30,15,0.5, 5 },
                			{  5, -2,  8, -2, 8, -2, 8,-2, -1,5} };
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new TableLayout(size));
		
		showShadowBox = new JCheckBox("<html><font size=2>Show drop shadow");
		showShadowBox.addActionListener(paneListener);
		showShadowBox.setActionCommand(SHOW_SHADOW_COMMAND);
		mainPanel.add(showShadowBox, "1,1,7,1");
		
		mainPanel.add(new JLabel(IconLoader.load("blur_radius.gif"), JLabel.RIGHT), "2,3");
		radiusField = createSpinner(1, 100, DEFAULT_SHAPE_RADIUS,
				1, 5, EDIT_RADIUS_COMMAND, mainPanel, "4,3");
		// The arrow button shares the field's command, so clicking it opens that field's slider.
		JButton radiusButton = new JButton(IconLoader.load("small_down_arrow.gif"));
		radiusButton.setActionCommand(EDIT_RADIUS_COMMAND);
        radiusButton.addActionListener(paneListener);
		mainPanel.add(radiusButton, "5,3");

		mainPanel.add(new JLabel(IconLoader.load("opacity.gif"), JLabel.RIGHT), "2,5");
		opacityField = createSpinner(0, 100, DEFAULT_OPACITY,1,10,EDIT_OPACITY_COMMAND, mainPanel, "4,5");
        JButton opacityButton = new JButton(IconLoader.load("small_down_arrow.gif"));
        opacityButton.setActionCommand(EDIT_OPACITY_COMMAND);
        opacityButton.addActionListener(paneListener);
        mainPanel.add(opacityButton, "5,5");

		mainPanel.add(new JLabel("<html><font size=2>Offset X:"), "7,3");
		xOffsetField = createSpinner(-100, 100, DEFAULT_X_OFFSET,1,10,EDIT_XOFFSET_COMMAND, mainPanel, "9,3");
        JButton xOffsetButton = new JButton(IconLoader.load("small_down_arrow.gif"));
        xOffsetButton.setActionCommand(EDIT_XOFFSET_COMMAND);
        xOffsetButton.addActionListener(paneListener);
        mainPanel.add(xOffsetButton, "10,3");
		
		mainPanel.add(new JLabel("<html><font size=2>Offset Y:"), "7,5");
		yOffsetField = createSpinner(-100, 100, DEFAULT_Y_OFFSET,1,10,EDIT_YOFFSET_COMMAND, mainPanel, "9,5");
        JButton yOffsetButton = new JButton(IconLoader.load("small_down_arrow.gif"));
        yOffsetButton.setActionCommand(EDIT_YOFFSET_COMMAND);
        yOffsetButton.addActionListener(paneListener);
		mainPanel.add(yOffsetButton, "10,5");
		
		JLabel colorLabel = new JLabel("<html><font size=2>Color:", JLabel.RIGHT);
		mainPanel.add(colorLabel, "2,7,5,7");
				
		// The button's background holds the current shadow color, which applyShadow and
		// applyChosenColor read back.
		colorButton = new JButton();
		colorButton.setOpaque(true);
		colorButton.setContentAreaFilled(false);
		colorButton.setBorder(new LineBorder(Color.black));
		colorButton.addActionListener(paneListener);
		colorButton.setActionCommand(EDIT_COLORS_COMMAND);
		mainPanel.add(colorButton, "6,7,7,7");
		
		
		
		
		mainPanel.setBorder(new EtchedBorder());
		
		// This must run after every control is created, because loadSettingsFrom writes into all
		// of them.
		selectFirstLayer();		
		
		getContentPane().add(mainPanel);
		
		// pack must come first, since the position below uses the packed width.
		pack();

        EditorView ev = editor.getEditor().getEditor();
        Point dpt = ev.getFrame().getLocation();


        // Places the dialog 40 px in from the frame's right edge, and 80 px below its top (140
        // with a tall toolbar) plus count. For a frame at x=100 that is 1000 wide, a 300-wide
        // dialog goes to x=760.
        if(ImageMain.hasTallToolbar)
            setLocation(
				(int)(dpt.getX() + ev.getFrame().getWidth() - (getWidth()+40)),
				(int)(dpt.getY() + 80+60 + count ));
        else
            setLocation(
				(int)(dpt.getX() + ev.getFrame().getWidth() - (getWidth()+40)),
				(int)(dpt.getY() + 80 + count ));
		setVisible(true);
		setResizable(false);
	}
	
	/**
	 * Moves the dialog only when its y differs from the base row. The target leaves out count, so
	 * a dialog first placed with a nonzero count is moved back to the base row.
	 */
	public void repositionDialog() {
		EditorView ev = editor.getEditor().getEditor();
		Point dpt = ev.getFrame().getLocation();

		if(ImageMain.hasTallToolbar) {
			if(this.getLocation().y != (int)(dpt.getY() + 80+60) ) {
                setLocation(
                    (int)(dpt.getX() + ev.getFrame().getWidth() - (getWidth()+40)),
                    (int)(dpt.getY() + 80+60));
			}
		} else {
			if(this.getLocation().y != (int)(dpt.getY() + 80) ) {
                setLocation(
                    (int)(dpt.getX() + ev.getFrame().getWidth() - (getWidth()+40)),
                    (int)(dpt.getY() + 80));
			}
		}
		
	}
	
	/**
	 * Binds Ctrl+Z, Ctrl+Y, Ctrl+C, Ctrl+V and Delete to editor undo, redo, save selection,
	 * restore selection and delete layers. Each action looks at the mask window, or the shadow
	 * window when the mask window is missing or has no focus. It acts only if the focused
	 * component's root pane sits in a TemplateFilePanel or a ShadowSettingsDialog.
	 */
	private void registerShortcuts() {
		final TemplateEditor cEditor = editor.getEditor();
		
		AbstractAction actionZ =  new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                JDialog d = null;
                // Modifiers must equal Ctrl exactly, so Ctrl+Shift+Z does nothing. The C, V and
                // Delete actions below do not check modifiers at all.
                if(e.getModifiers() == InputEvent.CTRL_MASK)
                {
                    if((d = cEditor.getMaskWindow()) == null ||
                       d.getFocusOwner() == null)
                        d = cEditor.getShadowWindow();
                    if(d!=null && d.getFocusOwner()!=null)
                    {
                        // The root pane's parent is the top-level container that holds the focused
                        // component, which is what the type test below checks.
                        JComponent co = ((JComponent)d.getFocusOwner()).getRootPane();
                        Container p = co.getParent();
                        if(p instanceof TemplateFilePanel || p instanceof ShadowSettingsDialog)
                            cEditor.undo();
                    }
                }
            }
        };

        AbstractAction actionY =  new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                JDialog d = null;
                if(e.getModifiers() == InputEvent.CTRL_MASK)
                {
                    if((d = cEditor.getMaskWindow()) == null ||
                       d.getFocusOwner() == null)
                        d = cEditor.getShadowWindow();
                    if(d!=null && d.getFocusOwner()!=null)
                    {
                        JComponent co = ((JComponent)d.getFocusOwner()).getRootPane();
                        Container p = co.getParent();
                        if(p instanceof TemplateFilePanel || p instanceof ShadowSettingsDialog)
                            cEditor.redo();
                    }
                }
            }
        };

        AbstractAction actionC =  new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                JDialog d = null;
                {
                    if((d = cEditor.getMaskWindow()) == null ||
                       d.getFocusOwner() == null)
                        d = cEditor.getShadowWindow();
                    if(d!=null && d.getFocusOwner()!=null)
                    {
                        JComponent co = ((JComponent)d.getFocusOwner()).getRootPane();
                        Container p = co.getParent();
                        if(p instanceof TemplateFilePanel || p instanceof ShadowSettingsDialog)
                            cEditor.saveLayerSelection();
                    }
                }
            }
        };

        AbstractAction actionV =  new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                JDialog d = null;
                {
                    if((d = cEditor.getMaskWindow()) == null ||
                       d.getFocusOwner() == null)
                        d = cEditor.getShadowWindow();
                    if(d!=null && d.getFocusOwner()!=null)
                    {
                        JComponent co = ((JComponent)d.getFocusOwner()).getRootPane();
                        Container p = co.getParent();
                        if(p instanceof TemplateFilePanel || p instanceof ShadowSettingsDialog)
                            cEditor.restoreLayerSelection();
                    }
                }
            }
        };

        AbstractAction actionD =  new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                JDialog d = null;
                {
                    if((d = cEditor.getMaskWindow()) == null ||
                       d.getFocusOwner() == null)
                        d = cEditor.getShadowWindow();
                    if(d!=null && d.getFocusOwner()!=null)
                    {
                        JComponent co = ((JComponent)d.getFocusOwner()).getRootPane();
                        Container p = co.getParent();
                        if(p instanceof TemplateFilePanel || p instanceof ShadowSettingsDialog)
                            cEditor.deleteSelectedLayers();
                    }
                }
            }
        };




		// The bindings go into the HotKeyEventQueue maps kept for this dialog, not the dialog's
		// own component maps.
		InputMap im = HotKeyEventQueue.getInstance().getInputMap(this);
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Event.CTRL_MASK), "TEMPLATE_Z");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Event.CTRL_MASK), "TEMPLATE_Y");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK), "TEMPLATE_C");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, Event.CTRL_MASK), "TEMPLATE_V");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "TEMPLATE_DELETE");
	
		ActionMap am = HotKeyEventQueue.getInstance().getActionMap(this);
        am.put("TEMPLATE_Z",actionZ);
        am.put("TEMPLATE_Y",actionY);
        am.put("TEMPLATE_C",actionC);
        am.put("TEMPLATE_V",actionV);
        am.put("TEMPLATE_DELETE",actionD);

	}
	
	/**
	 * Checking the box builds a new shadow from the current fields for every selected layer and
	 * replaces any shadow it had. Unchecking removes the shadow. Either way the editor repaints,
	 * and isReady saves and marks the editor modified.
	 */
	private void onShadowToggled(boolean isSelected) {
        boolean hasAnyTextLayers = false;
		if(isSelected) {
			for(Layer l : (ArrayList<Layer>) editor.getSelectedLayers()) {
				l = applyShadow(l);
                if(l instanceof TextLayer2 && textShadowsAllowed)
                    hasAnyTextLayers = true;
            }
			// The warning appears only when a text layer got a shadow, text shadows are allowed,
			// and the project's file version is below 1.3.
			if(hasAnyTextLayers && (appContext.getFileVersion() < 1.3)) {
				String msg ="<html>PLEASE NOTE: Previous version of this program<p>" +
		        "(before v4.0) do not support drop shadows on<p>" +
		        "text layers. If you continue to save this<p>" +
		        "composite with a drop shadow on the text you<p>" +
		        "will not be able to open this composite in any<p>" +
		        "older versions of the software. If you wish to<p>" +
		        "remove the shadow please press \"Ok\" below,<p>" +
		        "remove the shadow from the text, and resave<p>" +
		        "the composite.";
				String choices[] = {"Ok"};
				Object[] objs = DialogUtils.showMessageWithCheckBox(
						ShadowSettingsDialog.this, msg, "Warning about opening with v3.x",
						JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
						null, choices, choices[0],
						"Don't show this to me again");
				// objs[1] is read as the checkbox's Boolean, and ticking it stores the opposite in
				// the show-open-warning setting.
				AppSettings.setShowOpenWarning(!((Boolean)objs[1]).booleanValue());
			}
		} else {
			for(Layer l : (ArrayList<Layer>) editor.getSelectedLayers()) {
				l = removeShadow(l);
			}	
		}
		editor.repaint();
		editListener.isReady();
	}
	
	/**
	 * Text layers get a BlurredShadow of the text outline, and other layers get a ShadowLayer of
	 * their first area's shape. Both use unit world bounds. Values are parsed from the field text,
	 * so an opacity of "70" becomes 0.7. Any user mask file on the first area is passed on, and
	 * the shadow is attached before it is refreshed.
	 */
	private Layer applyShadow(Layer l) {
		ShadowLayer s = null;
		Rectangle2D.Double worldBounds = new Rectangle2D.Double(0.0, 0.0, 1.0, 1.0);
        if(l instanceof TextLayer2)
        {
            Shape shape = ((TextLayer2)l).getTextShape();
            s = new BlurredShadow(worldBounds,shape, (TextLayer2)l);
        }
        else
        {
		    Shape shape = l.getFirstArea().getShape();
		    s = new ShadowLayer(worldBounds, shape, l);
        }
		s.setShadowColor(colorButton.getBackground());
		s.setRadius(Integer.parseInt(radiusField.getText()));
		s.setOpacity(Float.parseFloat(opacityField.getText())/100f);
		s.setOffsetX(Integer.parseInt(xOffsetField.getText()));
		s.setOffsetY(Integer.parseInt(yOffsetField.getText()));
        ImageSlot pg = l.getFirstArea();
        if(pg!=null)
        {
            File f = pg.getUserMaskFile();
            if(f!=null)
                s.setUserMaskFile(f);
        }
		l.setShadow(s);
		s.refreshShadow();
		return l;
	}
	
	private Layer removeShadow(Layer l) {
		l.setShadow((ShadowLayer)null);
		return l;
	}
	
	/**
	 * Applies each of the settings to each of the selected
	 * layers in the page.
	 */
	private void applyToAllLayers() {
		// Does nothing during loadSettingsFrom or with an empty selection, so nothing repaints
		// then.
		if(!loadingSettings && editor.getSelectedLayers().size() > 0) {
			for(Layer l : (ArrayList<Layer>) editor.getSelectedLayers()) {
				applySettingsTo(l);
			}
			editor.repaint();
		}
	}
	
	/**
	 * Applies the set of settings to the given layer
	 * @param l
	 */
	private void applySettingsTo(Layer l ) {
		// Only layers that already have a shadow change, and color is not touched here because
		// applyChosenColor handles it. An opacity value of 70 is stored as 0.7.
		if(l.hasShadow()) {
			ShadowLayer s = l.getShadow();
			s.setRadius(radiusField.getValue());
			s.setOffsetX(xOffsetField.getValue());	
			s.setOffsetY(yOffsetField.getValue());
			s.setOpacity((float)(opacityField.getValue()/100.0));
			s.refreshShadow();
		}
	}
	
	
	
	
	/**
	 * Uses the first selected layer, otherwise the first layer, otherwise null, which loads the
	 * non-text defaults.
	 */
	private void selectFirstLayer() {
		Layer l = null;
		if(editor.getSelectedLayers().size() != 0) {
			l = (Layer)editor.getSelectedLayers().get(0);
		} else if(editor.getLayers().size() != 0) {
			l = (Layer)editor.getLayers().get(0);
		}
		loadSettingsFrom(l);
	}
	
	public void loadSettingsFrom(Layer l) {
		// A null layer is not a TextLayer2, so it gets the shape defaults.
		boolean isTextLayer = (l instanceof TextLayer2);
		
		// Check/set the defaults for the fields.
		boolean showShadow = (isTextLayer) ? DEFAULT_TEXT_SHOW_SHADOW : DEFAULT_SHOW_SHADOW;
		int radius = (isTextLayer) ? DEFAULT_RADIUS : DEFAULT_SHAPE_RADIUS;
		int opacity = (isTextLayer) ? DEFAULT_OPACITY : DEFAULT_SHAPE_OPACITY;
		int xOffset = (isTextLayer) ? DEFAULT_X_OFFSET_TEXT : DEFAULT_X_OFFSET;
		int yOffset = (isTextLayer) ? DEFAULT_Y_OFFSET_TEXT : DEFAULT_Y_OFFSET;
		Color color = (isTextLayer) ? DEFAULT_TEXT_COLOR : DEFAULT_COLOR;
		
		// If it exists, load the actual values
		if(l != null) {
			if(l.getShadow() != null) {
				ShadowLayer s = l.getShadow();
				showShadow = true;
				radius = s.getRadiusPixels();
				// The cast truncates, so an opacity of 0.7 shows as 70 and 0.555 shows as 55.
				opacity = (int)(s.getOpacity()*100f);
				xOffset = s.getOffsetXPixels();
				yOffset = s.getOffsetYPixels();
				color = s.getShadowColor();
			}
		}
		
		// Set the field values.
		showShadowBox.setSelected(showShadow);
		// The finally block clears the flag even if a setValue throws, so later edits are not
		// ignored forever.
		loadingSettings = true;
		try {
			radiusField.setValue(radius);
			opacityField.setValue(opacity);
			xOffsetField.setValue(xOffset);
			yOffsetField.setValue(yOffset);
		} finally {
			loadingSettings = false;
		}
		colorButton.setOpaque(true);
		colorButton.setContentAreaFilled(false);
		// The background is the value applyShadow and applyChosenColor read as the chosen color.
		colorButton.setBackground(color);
		colorButton.setOpaque(true);
		colorButton.setContentAreaFilled(false);
	}

	private void openColorChooser() {		
		// The chooser starts from the button's current color and receives paneListener. It is kept
		// in the static field for applyChosenColor.
		colorChooser = new ColorChooser(colorButton, "Choose Shadow Color", true, paneListener, paneListener, 
				colorButton.getBackground(),
				JOptionPane.getFrameForComponent(ShadowSettingsDialog.this),
				true, false, true);
	}
	
	
	/**
	 *  Callback for the color chooser that applies a user-selected color to
	 *  the current shadow.
	 */
	private void applyChosenColor() {
		Color c = colorChooser.getSelectedColor();
		
		// A cancelled (null) or unchanged color returns before any layer changes or repaint
		// happen.
		if(c == null) {
			return;	
		}
		
		if(c.equals(colorButton.getBackground())) {
			return;
		}
		
		colorButton.setBackground(c);
		// Only selected layers that already have a shadow are recolored. Layers without one keep
		// none, and they pick up the button color when a shadow is next applied.
		for(Layer l : (ArrayList<Layer>) editor.getSelectedLayers()){
			ShadowLayer s = l.getShadow();
			if(s != null) {
				s.setShadowColor(c);
				s.refreshShadow();
			}
		}
		editor.repaint();
		
	}
}
