/*
 * Hosts the composite designer: a Swing panel that lays out a toolbar, a tools column, a layer
 * property panel and a scrollable canvas around one DigitalTemplatePanel. It routes its own
 * widgets' actions, document edits, focus, mouse and item events back into that composite. Edits
 * reach the composite through its selected layers, and most edit paths end in saveCanvasToDisk,
 * which writes the composite's XML and pushes the same Document onto a bounded undo stack that
 * undo and redo reload from. saveIfNeeded and savePsd each run a long job while a second thread
 * repaints a wait dialog until a flag, guarded by this object's lock, is cleared. setComposite
 * must run before most editing methods, and the backup.xml it takes lets Don't Save and Save As
 * restore the last saved file.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.ImportDialog;
import com.torberel.client.ComponentUtils;
import com.torberel.ui.WaitDialog;
import com.torberel.ui.FileChooser;
import com.torberel.ui.ColorChooser;
import com.torberel.ui.RepeatingButton;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.FileUtils;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageScaler;
import com.torberel.utils.IconLoader;
import com.torberel.utils.HotKeyEventQueue;
import com.torberel.utils.CropMask;
import com.torberel.utils.AppSettings;
import com.torberel.utils.Lab;
import com.torberel.utils.ImageItem;
import com.torberel.utils.PsdExporter;
import com.torberel.client.network.ConnectionManager;
import com.torberel.client.labtemplates.CompositeEditorPanel;
import com.torberel.client.album.flush.prefs.Preferences;
import layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MouseInputListener;
import javax.swing.text.BadLocationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The panel registers itself as the listener for nearly every widget it builds. Events are told
 * apart by action command, component name or the "name" property of a text document, so these
 * strings must match between the builders and the handlers.
 */
public class TemplateEditor extends JPanel implements ActionListener, ChangeListener, MouseInputListener, DocumentListener, ItemListener,FocusListener,ComponentListener {
	
	/**
	 * Holds CompositeUpdated callbacks in registration order; addCompositeListener keeps each one
	 * at most once.
	 */
	private ArrayList listeners = new ArrayList();
	
	/**
	 * Callback fired from updateThumbnail once a save has rendered the composite's new thumbnail
	 * into the project.
	 */
	public static interface CompositeUpdated {
		void onCompositeUpdated(DigitalTemplatePanel composite);
	}
	public void addCompositeListener(CompositeUpdated listener) {
		// contains uses equals, so a listener already present, or one equal to it, is not added a
		// second time and will not be notified twice.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}
	public void removeCompositeListener(CompositeUpdated listener) {
		listeners.remove(listener);
	}
	protected void fireCompositeUpdated(DigitalTemplatePanel comp) {
		// Notifies in registration order on the caller's thread. A callback must not add or remove
		// listeners while it runs, because the ArrayList iterator would then throw
		// ConcurrentModificationException.
		CompositeUpdated listener = null;
		Iterator iter = listeners.iterator();
		while (iter.hasNext()) {
			listener = (CompositeUpdated)iter.next();
			listener.onCompositeUpdated(comp);
		}
	}
	
	/**
	 * Sub-folder of the project directory that getTemplateFolder creates and that saveComposite
	 * puts each saved composite's folder under.
	 */
	public final static String TEMPLATES_DIR = "Templates";

	public final static String COMPOSITE_DESIGNER_TITLE = "Composite Designer";

	public final static String DESCRIPTION_FILE = "description.txt";
	
	/**
	 * Added to the window title by updateTitle and removed from the composite name by savePsd to
	 * build the PSD file name.
	 */
	public final static String COMP_EXTENSION = ".comp";
	
	public final static String PSD_EXTENSION = ".PSD";

	/**
	 * Name of the XML file that createTemplate writes inside each new template folder.
	 */
	public final static String TEMPLATE_FILE = "template.xml";

	/**
	 * Root element that copyTemplate looks up in the serialised composite to rebuild an
	 * independent copy.
	 */
	public final static String DIGITAL_TEMPLATE_TAG = "DigitalTemplate";

	public final static String GROUPS_DIR = "Groups";

	public static final String LOW_RES_IMAGE = "lowRes.jpg";

	public static final String THUMB_IMAGE = "thumb.jpg";

	public static final String IMAGES_DIR = "Images";

	/**
	 * Zoom steps by halving and doubling from 1, so zoomIn and zoomOut reach only 0.25, 0.5, 1, 2
	 * and 4.
	 */
	public static final float MIN_ZOOM = 0.25f;

	public static final float MAX_ZOOM = 4f;
	
	/**
	 * Target period in milliseconds between repaints of the saving and PSD wait dialogs.
	 */
	private static final int PROGRESS_INTERVAL_MS = 250;

	/**
	 * Shared by every editor instance, because it is static.
	 */
	private static ToolSettings toolSettings = new ToolSettings();

	/**
	 * Shared preference store, read by string key and cast to Boolean or Double at each use. A
	 * missing key would make those casts fail.
	 */
	protected static Preferences prefs = new Preferences();
	
	protected LayerListPanel layerList = null;
	
	private JTextField widthField = null;
	private JTextField heightField = null;
	private JTextField xField = null;
	private JTextField yField = null;
	private JButton tintButton = null;
	private JButton borderTintButton = null;
	private JComboBox borderSizeCombo = null;
	/**
	 * Raised while code writes the slider and fields itself, so stateChanged and handleFieldEdit
	 * do not take those writes as user edits.
	 */
	private boolean ignoreSliderEvents = false;
	private JSlider opacitySlider = null;
	/**
	 * The composite being edited, or null. Most handlers check it, but several dereference it
	 * directly and assume one is open.
	 */
	protected DigitalTemplatePanel composite = null;
	
	protected boolean locked = false;
	
	private JTextField opacityField = null;
	private JDialog opacityDialog = null;

	protected EditorView editor = null;

	protected ImageMain imageMain = null;
	
	protected CanvasScroller canvas = null;

	private JToggleButton textToggle = null;
	
	private JToggleButton addLayerToggle = null;
	
	protected JToggleButton lockToggle = null;
	
	protected JToggleButton gridToggle = null;
	
	/**
	 * Cleared around programmatic combo-box selections so itemStateChanged does not apply a border
	 * size the user never picked.
	 */
	private boolean itemEventsEnabled = true;
	
	protected boolean nudgeMode = false;

	/**
	 * Raised while the property fields are filled from a layer; handleFieldEdit returns at once
	 * while it is set.
	 */
	protected boolean ignoreDocumentEvents = false;
	
	/**
	 * TemplateGroup objects built by loadGroups. reloadGroups replaces the list, while loadGroups
	 * itself only appends.
	 */
	protected ArrayList groups = new ArrayList();
	
	protected GroupList groupList = null;
	
	private JWindow overlayWindow = null;
	
	protected JPanel compactToolbar = null;
	
	protected JPanel expandedToolbar = null;
	
	protected TableLayout layout = null;
	
	/**
	 * True shows layer geometry in inches with two decimals; false shows whole pixels. The
	 * "swapunitofmeasure" action flips it.
	 */
	private boolean inchesMode = true;
	
	private JTextField rotationField = new JTextField();
	
	/**
	 * Document snapshots. Index 0 is the base state taken by resetHistory and the last entry is
	 * the current state. pushUndoState trims it to ten entries.
	 */
	private ArrayList undoStack = new ArrayList();
	
	/**
	 * Snapshots removed by undo, in order. A new snapshot pushed by pushUndoState empties it.
	 */
	private ArrayList redoStack = new ArrayList();
	
	/**
	 * Layers captured by saveLayerSelection for restoreLayerSelection to select again.
	 */
	private ArrayList savedLayers = new ArrayList();
	
	/**
	 * Set while a typed rotation is applied, so showLayerProperties does not rewrite the rotation
	 * field the user is typing in.
	 */
	private boolean updatingRotation = false;
	
	private WaitDialog savingDialog = null;
	
	private WaitDialog psdDialog = null;

	/**
	 * Read under this object's lock by the saving progress thread; the thread ends its loop and
	 * disposes its dialog once the flag is false.
	 */
	private boolean savingInProgress = false;
	
	/**
	 * Same role as savingInProgress, for the PSD export's progress thread.
	 */
	private boolean psdInProgress = false;
	
	/**
	 * Current canvas zoom factor. previousZoom keeps the value before the last zoomIn or zoomOut
	 * so showMemoryError can roll back a zoom that ran out of memory.
	 */
	private float zoom = 1f;
	
	private float previousZoom = zoom;
	
	protected JPanel canvasPanel = null;
	
	/**
	 * Kept current by adjustment listeners on the scroll bars. relayoutCanvas uses it to keep the
	 * same point centred after a size change.
	 */
	protected int scrollX = 0;
	
	protected int scrollY = 0;
	
	/**
	 * Scroll-bar maximum recorded at the last relayout. 0 means the last layout had no scroll
	 * bars, so the next one starts scrolled to the top left.
	 */
	private int lastScrollMaxX = 0;
	
	private int lastScrollMaxY = 0;

	/**
	 * True during the save phase, false before the thumbnail phase. showMemoryError reads this and
	 * thumbnailing to pick which out-of-memory message to show.
	 */
	private boolean saving = false;
	
	private boolean thumbnailing = false;
	
	protected JButton navBackButton = null;

	/**
	 * this is the forward navigation to go to the next layout.
	 */
	protected JButton navForwardButton = null;
	
	/**
	 * Makes registerZoomKeys and unregisterZoomKeys safe to call repeatedly: each acts only when
	 * the keys are in the opposite state.
	 */
	private boolean zoomKeysBound = false;
	
	private boolean mouseOverCanvas = false;

	private JDialog effectsDialog = null;
	
	protected boolean layerGuides = false;
	
	protected boolean customGuides = false;
	
	protected boolean snapToGrid = false;

	/**
	 * Cleared at the start of saveIfNeeded and set by showMemoryError, so any out-of-memory during
	 * a save makes saveIfNeeded return false.
	 */
	private boolean memoryError = false;

	protected ShadowSettingsDialog shadowWindow = null;
	
	protected MaskWindow maskWindow = null;
	
	/**
	 * Static, so the most recently opened chooser is the one that applyTintChoice and
	 * applyBorderColorChoice read from.
	 */
	private static ColorChooser colorChooser = null;
	
	/**
	 * Set only by the private constructor. In template mode SaveCanvas skips undo history and
	 * setComposite skips window and layer-list updates.
	 */
	private boolean templateMode = false;
	
	public static int creatingComposite = 0;
	
	/**
	 * Chooses which apply method the shared "OK" action runs: border colour when true, layer tint
	 * when false.
	 */
	private boolean borderColorMode = false;
	
	/**
	 * Its maximum fraction digits are changed during use: 2 for geometry, 0 for rotation. Any
	 * caller must set the digits it needs before formatting.
	 */
	public DecimalFormat numberFormat = new DecimalFormat( "0.00" );
	
	private boolean historyFresh = true;
	
	private boolean historyRestoring = true;
	
	/**
	 * A template designer object is passed in to provide hooks into the gui.
	 * @param editor
	 * @param imageMain
	 */
	public TemplateEditor(EditorView editor, ImageMain imageMain) {
		// The editor must be set first, because registerKeyBindings and layoutComponents both
		// reach the editor's frame.
		this.editor = editor;
		this.imageMain = imageMain;
		
		// Snap-to-grid starts on and both guide kinds start off.
		customGuides = false;
		layerGuides = false;
		snapToGrid = true;
		
		editor.setGridVisible(true);
		// Arrow, zoom and shortcut keys are bound to the editor frame through the global
		// HotKeyEventQueue, not to this panel's own input maps.
		this.registerKeyBindings();
		this.addMouseListener(this);
		this.addComponentListener(this);
		
		this.layoutComponents();
		
		this.validate();
		this.repaint();
		
		// With no project open there are no groups to load yet, so the background load is skipped.
		if (imageMain.getCurrentProject() != null) {
			loadInBackground();
		}
	}
	
	public void loadInBackground() {
		// Groups are loaded off the calling thread. The thread then blocks on the editor's monitor
		// until the editor has a view state, which only ends once another thread sets it and calls
		// notify on the editor. Interrupts are swallowed and the wait repeats.
		Thread loaderThread = new Thread(new Runnable() {
			public void run() {
				try {
				loadGroups();
				
				// wait until the editor has created its view state
				synchronized (editor) {
					while (editor.getViewState() == null) {
						try {
							editor.wait();
						} catch (InterruptedException ex) {
						}
					}
				}
				
				editor.getViewState().initialize();
				} catch (OutOfMemoryError ex) {
					handleOutOfMemory();
				}
			}
		});
		// Runs at the lowest priority so loading groups competes less with the user interface.
		loaderThread.setPriority(Thread.MIN_PRIORITY);
		loaderThread.start();
	}

	private TemplateEditor(ImageMain imageMain, Dimension boundBox) {
		// Builds a stripped editor around a fixed-size canvas with no ruler. editor, toolbars,
		// fields and layerList stay null, so only methods that avoid them work on this instance.
		this.imageMain = imageMain;
		
		this.canvas = new CanvasScroller(this);
		this.canvas.setCanvasSize(boundBox);
		this.canvas.setRulerVisible(false);
		
		// In template mode changes to the composite do not push undo history.
		templateMode = true;
		
		customGuides = false;
		layerGuides = false;
		snapToGrid = true;
	}
	
	public static TemplateEditor createTemplateEditor(ImageMain imageMain, Dimension boundBox) {
		// Public way to reach the private template-mode constructor.
		return new TemplateEditor(imageMain, boundBox);
	}
	
	protected void updateTitle(String description) {
		// Null or empty gives the plain title; "Spring" gives "Composite Designer: Spring.comp".
		String title = COMPOSITE_DESIGNER_TITLE;
		if (description != null && !description.equals("")) {
			title = title + ": " + description + COMP_EXTENSION;
		}
		editor.getFrame().setTitle(title);
	}
	
	protected void layoutComponents() {
		// Width of column 1, the tools column: 115 px on Mac and 100 elsewhere. In the size arrays
		// -1 is TableLayout.FILL.
		int collapsedHeight = AppSettings.isMac ? 115 : 100;
		double[][] sizes = {
				{ 0, collapsedHeight, 7, -1, 0 },
				{ 0, 22, 5, 45, 10, 115, -1, 0 } };
		
		// Row 1 holds a toolbar, rows 3 to 6 the canvas panel, and rows 5 and 6 of column 1 the
		// layers panel.
		this.layout = new TableLayout(sizes);
		this.setLayout(this.layout);
		
		// add the toolbars
		expandedToolbar = createPropertiesBar();
		// createPropertiesBar has already run, which builds compactToolbar as a side effect; the
		// else branch below depends on that.
		this.add(this.createToolsPanel(), "1,1,1,3");

		// When the saved setting is true the full properties bar fills row 1. Otherwise the
		// compact bar is used, column 1 shrinks to zero width and the lock is switched on.
		// toggleToolsPanel switches between the same two states.
		if(AppSettings.isToolsCollapsed()) {
			this.add(expandedToolbar, "3,1");
		} else {
			this.add(compactToolbar, "3,1");
			layout.setColumn(1, 0);
			setLock(true);
		}
		
		// The canvas is built after the toolbars. Its scroll-bar listeners keep scrollX and
		// scrollY current for relayoutCanvas.
		canvas = new CanvasScroller(this);
		canvas.setRulerVisible(false);
		
		final JScrollPane pane = canvas.getScrollPane();
		final JScrollBar horizontalScrollBar = pane.getHorizontalScrollBar();
		final JScrollBar verticalScrollBar = pane.getVerticalScrollBar();
		horizontalScrollBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent evt) {
				scrollX = horizontalScrollBar.getValue();
			}
		});
		verticalScrollBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				scrollY = verticalScrollBar.getValue();
			}
		});
		canvasPanel = new JPanel(new GridBagLayout());
		canvasPanel.setBackground(new Color(240,240,240));
		canvasPanel.add(pane);
		
		this.add(createLayersPanel(), "1,5,1,6");
		this.add(canvasPanel,"3,3,3,6");
		
		// Everything starts disabled; setComposite enables the panel once a composite is set.
		DialogUtils.setEnabledState(this, false);
	}
	
	protected JPanel createPropertiesBar() {
		// The compact bar holds only the navigation buttons and "Show Tools".
		double[][] sizes = {
				{ 10, 0, 25, 15, 25, 30, TableLayout.PREFERRED, TableLayout.FILL },
				{ TableLayout.FILL } };
		
		compactToolbar = new JPanel(new TableLayout(sizes));
		
		ImageIcon backButtonImg =
			IconLoader.load(AppSettings.isMac ? "button_arrow_left_with_border.gif" : "Back16.gif");
		ImageIcon nextButtonImg =
			IconLoader.load(AppSettings.isMac ? "button_arrow_right_with_border.gif" : "Forward16.gif");
		
		navBackButton = new JButton(backButtonImg);
		navBackButton.addActionListener(this);
		// Action commands set here are the keys that actionPerformed dispatches on.
		navBackButton.setActionCommand("previouslayout");
		if (AppSettings.isMac) {
			navBackButton.setBorder(BorderFactory.createEmptyBorder());
		}

		navForwardButton = new JButton(nextButtonImg);
		navForwardButton.addActionListener(this);
		navForwardButton.setActionCommand("nextlayout");
		if (AppSettings.isMac) {
			navForwardButton.setBorder(BorderFactory.createEmptyBorder());
		}
		
		compactToolbar.add(navBackButton, "2,0");
		compactToolbar.add(navForwardButton, "4,0");
		
		JButton showButton = new JButton(" Show Tools ");
		showButton.addActionListener(this);
		showButton.setActionCommand("showtools");
		compactToolbar.add(showButton, "6,0");
		
		// Column indexes in the bar's cell strings below point into this array. Inserting a column
		// shifts every later cell such as "24,0".
		double[][] sizes2 = { 
				{ 10, 0, 25, 15, 25, TableLayout.FILL, 30, TableLayout.FILL, TableLayout.PREFERRED, 3, 30, TableLayout.FILL, TableLayout.PREFERRED, 2, 40, TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, 3, 30, TableLayout.FILL, 75, 2, TableLayout.PREFERRED, TableLayout.FILL },
				{ TableLayout.FILL } };
		JPanel toolbarPanel = new JPanel(new TableLayout(sizes2));
		toolbarPanel.add(navBackButton, "2,0");
		toolbarPanel.add(navForwardButton, "4,0");

		this.textToggle = new JToggleButton(IconLoader.load(AppSettings.isMac ? "text_with_border.gif"
				: "text_icon.gif"));
		if(AppSettings.isMac) {
			textToggle.setSelectedIcon(IconLoader.load("text_pressed_with_border.gif"));
			textToggle.setBorder(BorderFactory.createEmptyBorder());
			textToggle.setOpaque(false);
			textToggle.setFocusPainted(false);
			textToggle.setBorderPainted(false);
		}
		// The text tool only switches the composite's cursor in actionPerformed.
		textToggle.addActionListener(this);
		textToggle.setActionCommand("text");
		textToggle.setPreferredSize(new Dimension(20, 20));
		textToggle.setSize(20, 20);
		toolbarPanel.add(textToggle, "6,0");

		// +++ Tint section +++
		toolbarPanel.add(new JLabel(
			"Tint:"), "8,0,r,c");
		tintButton = new JButton();
		tintButton.setActionCommand("selecttint");
		tintButton.addActionListener(this);
		tintButton.setContentAreaFilled(false);
		tintButton.setOpaque(true);
		tintButton.setBorder(new LineBorder(
			Color.black));
		tintButton.setBackground(Color.darkGray);
		tintButton.setPreferredSize(new Dimension(20, 20));
		tintButton.setSize(20, 20);
		// The button's background holds the current tint, which getTintColor returns and which is
		// passed to the chooser as its starting colour.
		toolbarPanel.add(tintButton, "10,0");
		// --- Tint section ---

		// +++ Opacity section +++
		toolbarPanel.add(new JLabel(
			"<html>Opacity:",
			JLabel.RIGHT), "12,0");
		opacityField = new JTextField(
			"100");
		// Enter in the field opens the slider popup, and the mouse listener opens it on press,
		// unless a frame layer is selected.
		opacityField.addActionListener(this);
		opacityField.setActionCommand("showopacity");
		opacityField.addMouseListener(this);
		toolbarPanel.add(opacityField, "14,0");

		// Range 0 to 100 percent, applied to layers as opacity 0.0 to 1.0 in stateChanged. The
		// slider is not placed on the bar; showOpacityPopup puts it into a popup dialog.
		opacitySlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
		opacitySlider.setPaintTicks(true);
		opacitySlider.setMajorTickSpacing(10);
		opacitySlider.setMinorTickSpacing(1);
		opacitySlider.addChangeListener(this);
		// --- Opacity section ---

		// +++ Effects section +++
		double[][] buttonSizes = {{ TableLayout.PREFERRED }, { TableLayout.FILL }};
		JPanel buttonPanel = new JPanel(new TableLayout(buttonSizes));
		JButton effectsButton = new JButton(IconLoader.load("button_effects.gif"));
		effectsButton.addActionListener(this);
		// Opens or closes the small effects menu that toggles the shadow and mask windows.
		effectsButton.setActionCommand("showeffects");
		if (AppSettings.isMac) {
			effectsButton.setBorder(new EtchedBorder());
			effectsButton.setBorderPainted(false);
			effectsButton.setPressedIcon(IconLoader.load("button_pressed_effects.gif"));
		}
		else {
			effectsButton.setBorder(null);
		}
		effectsButton.setOpaque(false);
		buttonPanel.add(effectsButton, "0,0");
		toolbarPanel.add(buttonPanel, "16,0");
		// --- Effects section ---
		
		// +++ Border color section +++
		toolbarPanel.add(new JLabel(
		"Border Color:"), "18,0,r,c");
		borderTintButton = new JButton();
		borderTintButton.setContentAreaFilled(false);
		borderTintButton.setOpaque(true);
		borderTintButton.setActionCommand("selectbordertint");
		borderTintButton.addActionListener(this);
		borderTintButton.setBorder(new LineBorder(Color.black));
		borderTintButton.setBackground(Color.darkGray);
		borderTintButton.setPreferredSize(new Dimension(20, 20));
		borderTintButton.setSize(20, 20);
		toolbarPanel.add(borderTintButton, "20,0");
		// --- Border color section ---
		
		// +++ Border size section +++
		toolbarPanel.add(new JLabel(
			"<html>Border Size:",
			JLabel.RIGHT), "22,0");
		// Border sizes 0 to 15. itemStateChanged parses the selected string to a float and passes
		// it to setAreasAlpha.
		String[] items = {"0", 
				"1", 
				"2", 
				"3",
				"4",
				"5",
				"6",
				"7",
				"8",
				"9",
				"10",
				"11",
				"12",
				"13",
				"14",
				"15"};
		
		borderSizeCombo = new JComboBox(items);
		borderSizeCombo.addItemListener(this);
		// The component name is how itemStateChanged tells this combo box apart from the
		// effects-menu checkboxes.
		borderSizeCombo.setName("combobordersize");
		toolbarPanel.add(borderSizeCombo, "24,0");
		// --- Border size section ---
		return toolbarPanel;
	}
	
	protected JPanel createToolsPanel() {
		// Three equal 0.33 columns for the lock, nudge and grid toggles, separated by 3 px gaps.
		double[][] sizes = {{3, 0.33, 3, 0.33, 3, 0.33, 3},
		                    {5, 20, 5, TableLayout.FILL, 6}};
		JPanel panel = new JPanel(new TableLayout(sizes));

		panel.setBorder(new EtchedBorder());
		JLabel header = new JLabel("<html><b>Tools", JLabel.CENTER);
		panel.add(header, "1,1,5,1");
		
		// The lock's icon, not its selected state, shows whether moving and swapping images is
		// locked.
		lockToggle = new JToggleButton(IconLoader.load("unlocked.gif"));
		lockToggle.setToolTipText("Move and Swap Images");
		lockToggle.setActionCommand("lock");
		lockToggle.addActionListener(this);
		panel.add(lockToggle, "1,3");
		
		// Reset here because layoutComponents may call setLock(true) after this returns.
		locked = false;
		
		// created and selected, but not placed on the panel
		JToggleButton layerToggle = new JToggleButton(IconLoader.load("move_cursor.gif"));
		layerToggle.setActionCommand("movelayer");
		layerToggle.setToolTipText("Move and Resize Layers");
		layerToggle.addActionListener(this);
		layerToggle.setSelected(true);

		// Sets nudgeMode from its selected state through the "movenudge" action.
		JToggleButton nudgeToggle = new JToggleButton(IconLoader.load("nudge_tool.gif"));
		nudgeToggle.setToolTipText("Nudge Layers");
		nudgeToggle.setActionCommand("movenudge");
		nudgeToggle.addActionListener(this);
		panel.add(nudgeToggle, "3,3");
		
		// Starts unselected, so the setters for guides, ruler and snap-to-grid all come out false
		// until grid options are enabled.
		gridToggle = new JToggleButton(IconLoader.load("grid_tool.gif"));
		gridToggle.setToolTipText("Enable Grid Options");
		gridToggle.setActionCommand("movegridoptions");
		gridToggle.setSelected(false);
		gridToggle.addActionListener(this);
		panel.add(gridToggle,"5,3");
		return panel;
	}
	
	protected JPanel createLayersPanel() {
		
		// Two 0.5 columns inside 3 px margins. The FILL row at index 10 holds the layer list.
		double[][] sizes = {{3,0.5,0.5,3}, // columns
                			{TableLayout.PREFERRED, 
			                 TableLayout.PREFERRED, 
			                 3, 
			                 TableLayout.PREFERRED, 
			                 5, TableLayout.PREFERRED, 
			                 TableLayout.PREFERRED, 
			                 15, 20, 5, 
			                 TableLayout.FILL, // large list box
			                 3}}, // rows
			                 
			  layoutScrollerSizes = {
			                 {TableLayout.PREFERRED, 12, 
			                	 0.5, 2, 
			                	 13, 0.5, 1},
			                 {0, 2, 18, 2, 18}
			                 };
		JPanel jLayerScrollerPanel =  new JPanel(new TableLayout(sizes));
		JLabel layersLabel = new JLabel("<html><b>Layers", JLabel.CENTER);
		jLayerScrollerPanel.add(layersLabel, "1,1,2,1");
		jLayerScrollerPanel.setBorder(new EtchedBorder());
		
		JPanel layoutScrollerPanel =  new JPanel(new TableLayout(layoutScrollerSizes));
		
		Font font = new Font("Ariel", Font.PLAIN, 10);
		
		// Switches the geometry fields between inches and pixels through the "swapunitofmeasure"
		// action.
		JButton pixelButton = new JButton("<html><font size=2>In Inches");
		pixelButton.addActionListener(this);
		pixelButton.setActionCommand("swapunitofmeasure");
		layoutScrollerPanel.add(pixelButton, "1,0,6,0");
		layoutScrollerPanel.add(new JLabel("<html><font size=2>Inches", JLabel.CENTER), "1,0,5,0");

		layoutScrollerPanel.add(new JLabel("<html><font size=2>X:", JLabel.RIGHT), "1,2");
		xField = new JTextField("0");
		xField.setFont(font);
		xField.getDocument().addDocumentListener(this);
		// Each field is tagged three ways: a document "name" property ("x", "y", "w", "h",
		// "rotation") read by handleFieldEdit, a component name read by the focus handlers, and an
		// action command read by actionPerformed when Enter is pressed.
		xField.getDocument().putProperty("name", "x");
		xField.addFocusListener(this);
		xField.addActionListener(this);
		xField.setActionCommand("sizex");
		xField.setName("sizex");
		layoutScrollerPanel.add(xField, "2,2");
		
		layoutScrollerPanel.add(new JLabel("<html><font size=2>Y:", JLabel.RIGHT), "1,4");
		yField = new JTextField("0");
		yField.setFont(font);
		yField.getDocument().addDocumentListener(this);
		yField.getDocument().putProperty("name", "y");
		yField.addFocusListener(this);
		yField.addActionListener(this);
		yField.setActionCommand("sizey");
		yField.setName("sizey");
		layoutScrollerPanel.add(yField, "2,4");

		layoutScrollerPanel.add(new JLabel("<html><font size=2>W:", JLabel.RIGHT), "4,2");
		widthField = new JTextField("2");
		widthField.setFont(font);
		widthField.getDocument().addDocumentListener(this);
		widthField.getDocument().putProperty("name", "w");
		widthField.addFocusListener(this);
		widthField.addActionListener(this);
		widthField.setActionCommand("sizew");
		widthField.setName("sizew");
		layoutScrollerPanel.add(widthField, "5,2");		
		
		layoutScrollerPanel.add(new JLabel("<html><font size=2>H:", JLabel.RIGHT), "4,4");
		heightField = new JTextField("2");
		heightField.setFont(font);
		heightField.getDocument().addDocumentListener(this);
		heightField.getDocument().putProperty("name", "h");
		heightField.addFocusListener(this);
		heightField.addActionListener(this);
		heightField.setActionCommand("sizeh");
		heightField.setName("sizeh");
		layoutScrollerPanel.add(heightField, "5,4");
		
		jLayerScrollerPanel.add(layoutScrollerPanel, "1,3,2,3");
		
		double[][] pnlTiltSizes = {{25,3,-1,3,25}, {0.5, 0.5}};
		JPanel jTiltPanel = new JPanel(new TableLayout(pnlTiltSizes ));
		JLabel tiltLabel = new JLabel("<html><html><font size=2>Tilt", JLabel.CENTER);
		jTiltPanel.add(tiltLabel, "0,0,4,0");
		
		// The tilt buttons fire rotateimageleft and rotateimageright repeatedly while held. Their
		// names let mousePressed and mouseReleased mark a rotation in progress on the composite.
		RepeatingButton tiltLeft = new RepeatingButton(IconLoader.load("RotateCropSetLeft.gif"),50L);
		tiltLeft.addActionListener(this);
		tiltLeft.setActionCommand("rotateimageleft");
		tiltLeft.setName("rotateimageleft");
		tiltLeft.addMouseListener(this);
		jTiltPanel.add(tiltLeft, "0,1");

		// Has no action command, so Enter does nothing special; each keystroke goes through
		// handleFieldEdit.
		rotationField.setText("0");
		rotationField.getDocument().addDocumentListener(this);
		rotationField.getDocument().putProperty("name", "rotation");
		rotationField.setFont(font);
		rotationField.setHorizontalAlignment(JTextField.CENTER);
		rotationField.addFocusListener(this);
		rotationField.setName("rotation");
		jTiltPanel.add(rotationField, "2,1");

		RepeatingButton tiltRight = new RepeatingButton(IconLoader.load("RotateCropSetRight.gif"),50L);
		tiltRight.addActionListener(this);
		tiltRight.setActionCommand("rotateimageright");
		tiltRight.setName("rotateimageright");
		tiltRight.addMouseListener(this);
		jTiltPanel.add(tiltRight, "4,1");

		jLayerScrollerPanel.add(jTiltPanel, "1,6,2,6");


		double[][] addrmpnlSize = {
				{ 0.5, 40, 10, 40, 0.5 },
				{ TableLayout.FILL }};
		JPanel jAddRemPanel =  new JPanel(new TableLayout(addrmpnlSize));
		// Toggle for add mode. While selected, a click on the canvas is meant to create a layer,
		// and shift-click adds one at once.
		addLayerToggle = new JToggleButton(IconLoader.load("button_add.gif"));
		addLayerToggle.setBorder(new EtchedBorder());
		addLayerToggle.setBorderPainted(false);
		addLayerToggle.setRolloverEnabled(false);
		addLayerToggle.setOpaque(false);
		addLayerToggle.setFocusPainted(false);
		addLayerToggle.setSelectedIcon(
			IconLoader.load("button_add_pressed.gif"));
		addLayerToggle.addActionListener(this);
		addLayerToggle.setActionCommand("addlayer");
		jAddRemPanel.add(addLayerToggle, "1,0");

		JButton removeLayerButton = new JButton(IconLoader.load("button_delete.gif"));
		removeLayerButton.setBorder(new EtchedBorder());
		removeLayerButton.setBorderPainted(false);
		removeLayerButton.setRolloverEnabled(false);
		removeLayerButton.setOpaque(false);
		removeLayerButton.addActionListener(this);
		removeLayerButton.setActionCommand("removelayer");
		jAddRemPanel.add(removeLayerButton, "3,0");
		
		jLayerScrollerPanel.add(jAddRemPanel, "1,8,2,8");
		// The list is fed by setComposite, which registers it as the composite's layers listener.
		layerList = new LayerListPanel(this);
		jLayerScrollerPanel.add(new JScrollPane(layerList), "1,10,2,10");
		
		return jLayerScrollerPanel;	
	}
	
	public boolean isEditable() {
		// Key actions only act while the editor frame or the shadow settings window is active, so
		// shortcuts typed in other windows of the application are ignored.
		return (ComponentUtils.isActive((Window)editor.getFrame()) ||
			(shadowWindow != null && ComponentUtils.isActive(shadowWindow)));
	}
	
	public JDialog getMaskWindow() {
		return maskWindow;
	}
	
	public JDialog getShadowWindow() {
		return shadowWindow;
	}
	
	protected void registerKeyBindings() {

		// Left and right also require, in studio mode, that the designer tab is the selected tab.
		// Up and down only check isEditable.
		AbstractAction leftAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				ImageEditorPanel creatorPanel = imageMain.getDesignerPanel();
				if((!ImageMain.isStudioMode || imageMain.getTabbedPane().getSelectedComponent().equals(creatorPanel)) &&
						isEditable()) {
					// Arrow keys are bound both with and without Shift to the same action, and the
					// modifiers decide the step: exactly Shift gives a fast nudge.
					moveLeft(e.getModifiers() == ActionEvent.SHIFT_MASK);
				}
			}
		};

		AbstractAction rightAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				ImageEditorPanel creatorPanel = imageMain.getDesignerPanel();
				if((!ImageMain.isStudioMode || imageMain.getTabbedPane().getSelectedComponent().equals(creatorPanel)) &&
						isEditable()) {
					moveRight(e.getModifiers() == ActionEvent.SHIFT_MASK);
				}
			}
		};

		AbstractAction upAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if(isEditable()) {
					moveUp(e.getModifiers() == ActionEvent.SHIFT_MASK);
				}
			}
		};

		AbstractAction downAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if(isEditable()) {
					moveDown(e.getModifiers() == ActionEvent.SHIFT_MASK);
				}
			}
		};

		AbstractAction deselectAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if(isEditable()) {
					clearSelection();
				}
			}
		};
		
		AbstractAction textSizeAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Ctrl+T is bound with CTRL_DOWN_MASK, and the action still checks that the
				// modifiers are exactly CTRL_MASK before prompting.
				if(isEditable() && e.getModifiers() == ActionEvent.CTRL_MASK) {
					changeTextSize();
				}
			}
		};
		
		int shiftMask = InputEvent.SHIFT_DOWN_MASK;
		// The input map turns keystrokes into string keys, and the action map below binds those
		// keys to the actions.
		InputMap inputMap =
			HotKeyEventQueue.getInstance().getInputMap(editor.getFrame());
		inputMap.put(
			KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK),
			"TEMPLATE_A");
		inputMap.put(
			KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "TEMPLATE_RIGHT");
		inputMap.put(
			KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "TEMPLATE_LEFT");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
			"TEMPLATE_UP");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
			"TEMPLATE_DOWN");
		inputMap.put(
			KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, shiftMask), "TEMPLATE_RIGHT");
		inputMap.put(
			KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, shiftMask), "TEMPLATE_LEFT");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, shiftMask),
			"TEMPLATE_UP");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, shiftMask),
			"TEMPLATE_DOWN");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK),
			"TEMPLATE_T");
		
		ActionMap actionMap =
			HotKeyEventQueue.getInstance().getActionMap(editor.getFrame());
		actionMap.put("TEMPLATE_RIGHT", rightAction);
		actionMap.put("TEMPLATE_LEFT", leftAction);
		actionMap.put("TEMPLATE_UP", upAction);
		actionMap.put("TEMPLATE_DOWN", downAction);
		actionMap.put("TEMPLATE_A", deselectAction);
		actionMap.put("TEMPLATE_T", textSizeAction);
		
		registerZoomKeys();
	}
	
	protected void registerZoomKeys() {
		// Binds = and - (plain, Shift or Ctrl) and the keypad + and - to zoom. The flag stops the
		// bindings being added twice.
		if (!zoomKeysBound) {
			AbstractAction zoomInAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					if(isEditable()) {
						zoomIn();
					}
				}
			};

			AbstractAction zoomOutAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					if(isEditable()) {
						zoomOut();
					}
				}
			};
			int shiftMask = InputEvent.SHIFT_DOWN_MASK;
			InputMap inputMap =
				HotKeyEventQueue.getInstance().getInputMap(editor.getFrame());
			
			inputMap.put(
				KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, 0), "TEMPLATE_ZOOM_IN");
			inputMap.put(
				KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0), "TEMPLATE_ZOOM_OUT");
			inputMap.put(
				KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, shiftMask), "TEMPLATE_ZOOM_IN");
			inputMap.put(
				KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, shiftMask), "TEMPLATE_ZOOM_OUT");
			inputMap.put(
				KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, InputEvent.CTRL_MASK), "TEMPLATE_ZOOM_IN");
			inputMap.put(
				KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.CTRL_MASK), "TEMPLATE_ZOOM_OUT");
			inputMap.put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), "TEMPLATE_ZOOM_IN");
			inputMap.put(
				KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), "TEMPLATE_ZOOM_OUT");
			
			ActionMap actionMap =
				HotKeyEventQueue.getInstance().getActionMap(editor.getFrame());
			actionMap.put("TEMPLATE_ZOOM_IN", zoomInAction);
			actionMap.put("TEMPLATE_ZOOM_OUT", zoomOutAction);
			
			zoomKeysBound = true;
		}
	}
	
	protected void unregisterZoomKeys() {
		// Removes exactly the keystrokes registerZoomKeys added, so = and - typed into a geometry
		// field reach the field instead of zooming.
		if (zoomKeysBound) {
			int shiftMask = InputEvent.SHIFT_DOWN_MASK;
			InputMap inputMap =
				HotKeyEventQueue.getInstance().getInputMap(editor.getFrame());
			
			inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, 0));
			inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0));
			inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, shiftMask));
			inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, shiftMask));
			inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, InputEvent.CTRL_MASK));
			inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.CTRL_MASK));
			inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0));
			inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0));
			
			ActionMap actionMap =
				HotKeyEventQueue.getInstance().getActionMap(editor.getFrame());
			actionMap.remove("TEMPLATE_ZOOM_IN");
			actionMap.remove("TEMPLATE_ZOOM_OUT");
			
			zoomKeysBound = false;
		}
	}
	
	public void saveLayerSelection() {
		// A new list each time, so a later save replaces the earlier snapshot. With no composite
		// the snapshot stays empty.
		savedLayers = new ArrayList();
		if (composite == null) {
			return;
		}
		Layer layer = null;
		Iterator iter = composite.getSelectedLayers().iterator();
		while (iter.hasNext()) {
			layer = (Layer)iter.next();
			savedLayers.add(layer);
		}
	}
	
	public void clearSelection() {
		// Calls selectAll on the composite; the Ctrl+A shortcut reaches the composite through this
		// method.
		if (composite == null)
			return;
		composite.selectAll();
		composite.repaint();
	}
	
	public void changeTextSize() {
		if (composite == null)
			return;
		
		// -1 is the "not yet parsed" marker, so the prompt repeats after bad input, and also if
		// the user types -1. Cancel returns without changes.
		float size = -1f;
		while (size == -1f) {
			String sizeString = JOptionPane.showInputDialog(composite, "Please enter the text size:");
			
			if(sizeString == null)
				return;
			try {
				size = Float.parseFloat(sizeString);
			} catch(Exception ex) {
				DialogUtils.showMessage((Component) composite, 
						(Object) "Please enter numbers only!", 
						"Numbers Only", 
						JOptionPane.WARNING_MESSAGE);
			}
		}
		
		ArrayList selectedLayers = composite.getSelectedLayers();
		Iterator iter = selectedLayers.iterator();
		
		while(iter.hasNext()) {
			Layer currentLayer = (Layer) iter.next();
			// Only text layers among the selection change; other selected layers are skipped. The
			// size is set both before and after the style is reset and repositioned.
			if(currentLayer instanceof TextLayer2) {
				((TextLayer2) currentLayer).getTextStyle().setFontSize(size);
				((TextLayer2) currentLayer).getTextStyle().resetAttributes();
				((TextLayer2) currentLayer).getTextStyle().updatePosition();
				((TextLayer2) currentLayer).getTextStyle().setFontSize(size);
			}
		}
		composite.setModified(true);
		composite.repaint();
		// Writes the composite to its file, which also pushes an undo snapshot.
		saveCanvasToDisk();
	}
	
	public void restoreLayerSelection() {
		if (composite == null)
			return;
		
		ArrayList layers = new ArrayList();
		// Null entries are dropped before reselecting. The result is written to disk, so it also
		// becomes an undo step.
		Iterator iter = savedLayers.iterator();
		while (iter.hasNext()) {
			Layer sl = (Layer)iter.next();
			if (sl != null)
				layers.add(sl);
		}
		composite.setSelectedLayers(layers);
		composite.repaint();
		saveCanvasToDisk();
	}
	
	/**
	 * This applies the specific layer location properties.
	 * It's important to note that this can affect the x and y
	 * values for multiple layers at once.
	 * i.e. setting the x value will set all selected layers to
	 * that absolute X. If two layers are selected and x is set,
	 * the two layers' x values will be the same.
	 * @param property
	 */
	private void applyLayerGeometry(String property) {
		// Reads all four fields even though only one property is applied per call, so a bad value
		// in any field stops the update with a message.
		boolean inches = inchesMode;

		// fetch the selected layers
		ArrayList layers = composite.getSelectedLayers();

		// stop if there are no layers selected
		if(layers.size() == 0)
			return;

		double width;
		double height;
		double x;
		double y;
		
		// A blank field or a lone "." reads as 0, so clearing a field while typing does not raise
		// the parse error.
		try {
			String text = widthField.getText().trim();
			if(text.equals("") || text.equals(".")) text = "0.0";
			width = Double.parseDouble(text);

			text = heightField.getText().trim();
			if(text.equals("") || text.equals(".")) text = "0.0";
			height = Double.parseDouble(text);

			text = xField.getText().trim();
			if(text.equals("") || text.equals(".")) text = "0.0";
			x = Double.parseDouble(text);

			text = yField.getText().trim();
			if(text.equals("") || text.equals(".")) text = "0.0";
			y = Double.parseDouble(text);
		} catch(Exception ex) {
			String message = "Please use numbers only for the layer X, Y, width, and height.";
			if(!inches)
				message = "Please use whole numbers for the layer X, Y, width, and height.";
				
			DialogUtils.showMessage((Component) this, 
					(Object) message, 
					"Use whole numbers", 
					JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
			return;
		}
		
		Dimension size = composite.getSize();
		
		// convert inches to pixels
		if(inches) {
			// Pixels per inch from the composite width; the same factor is used for both axes.
			// Example: 2000 px across a 10 in template gives 200, so x = 1.5 in becomes 300 px.
			double inchConstant = size.getWidth() / composite.getTemplateWidth();
			x = x * inchConstant;
			y = y * inchConstant;
			width = width * inchConstant;
			height = height * inchConstant;
		}
		
		// keep the rectangle inside the composite
		double clampedX = x < 0 ? 0 : x;
		double clampedY = y < 0 ? 0 : y;
		// Width and height are capped at the composite size, and the origin is pulled back so the
		// box fits. Example: width 500 and x 1800 on a 2000 px composite gives x = 1500.
		double clampedWidth = width > size.width ? size.width : width;
		double clampedHeight = height > size.height ? size.height : height;
		double fittedX = clampedWidth + clampedX > size.width ? size.width - clampedWidth : clampedX;
		double fittedY = clampedHeight + clampedY > size.height ? size.height - clampedHeight : clampedY;
		
		// The clamped values are divided by the zoom before they become layer bounds.
		double newX = fittedX / zoom;
		double newY = fittedY / zoom;
		double newWidth = clampedWidth / zoom;
		double newHeight = clampedHeight / zoom;

		// Each branch below replaces one coordinate of the layer's current display bounds. A
		// property that matches no branch applies this whole rectangle instead.
		Rectangle2D.Double rect = new Rectangle2D.Double(newX, newY, newWidth, newHeight);

		// With several layers selected they all get the same value for the edited coordinate, as
		// the javadoc describes.
		for(Iterator it = layers.iterator(); it.hasNext(); ) {
			Layer layer = (Layer) it.next();
			Rectangle2D dr = layer.getDisplayBounds();
			if("sizex".equals(property) || "x".equals(property)) {
				rect = new Rectangle2D.Double(newX, dr.getY(), dr.getWidth(), dr.getHeight());
			} else if("sizey".equals(property) || "y".equals(property)) {
				rect = new Rectangle2D.Double(dr.getX(), newY, dr.getWidth(), dr.getHeight());
			} else if("sizew".equals(property) || "w".equals(property)) {
				rect = new Rectangle2D.Double(dr.getX(), dr.getY(), newWidth, dr.getHeight());
			} else if("sizeh".equals(property) || "h".equals(property)) {
				rect = new Rectangle2D.Double(dr.getX(), dr.getY(), dr.getWidth(), newHeight);
			}
				
			layer.setDisplayBounds(rect);
			
			// A rotated layer is dragged onto its own centre through beginDrag and dragToSnap
			// after the bounds change.
			if(layer.getRotation() != 0)
				{ Point c = new Point((int) rect.getCenterX(), (int) rect.getCenterY()); layer.beginDrag(c); layer.dragToSnap(c, true); }
		}
		repaint();
		composite.setModified(true);
	}
	
	private void updateTintButton(Color color) {
		// Fully transparent tints show a transparency icon, scaled to the button, on white, since
		// the background colour alone could not show "no colour".
		if (color.getAlpha() == 0) {
			ImageIcon icon = IconLoader.load("Transparent.gif");
			icon.setImage(icon.getImage().getScaledInstance(tintButton.getWidth(), tintButton.getHeight(), Image.SCALE_SMOOTH));
			tintButton.setContentAreaFilled(true);
			tintButton.setIcon(icon);
			tintButton.setBackground(Color.white);
		} else {
			tintButton.setIcon(null);
			tintButton.setOpaque(true);
			tintButton.setContentAreaFilled(false);
			tintButton.setBackground(color);
			tintButton.setOpaque(true);
			tintButton.setContentAreaFilled(false);
		}
	}
	
	private void openTintChooser() {
		borderColorMode = false;
		// This panel is passed as the chooser's listener. The chooser's "OK" action comes back
		// through actionPerformed and, with borderColorMode false, reaches applyTintChoice.
		colorChooser = new ColorChooser(tintButton, "Choose Layer Color", true, this, this, tintButton.getBackground(), 
				JOptionPane.getFrameForComponent(this), true, true, true);
	}
	
	private void applyTintChoice() {
		Color color = colorChooser.getSelectedColor();
		// Null or unchanged colours do nothing, so the composite is not marked modified.
		if (color == null) {
			return;
		}
		if (color.equals(tintButton.getBackground())) {
			return;
		}

		int prevAlpha = tintButton.getBackground().getAlpha();
		int alpha = color.getAlpha();
		// True only when the alpha crosses zero in either direction, for example from opaque red
		// to fully transparent. Only then are shadows refreshed.
		boolean alphaChange = (prevAlpha == 0 && alpha != 0) ||
				(prevAlpha != 0 && alpha == 0);

		updateTintButton(color);

		ArrayList layers = composite.getSelectedLayers();
		Layer l = null;
		Iterator iter = layers.iterator();
		while (iter.hasNext()) {
			l = (Layer)iter.next();
			l.setColor(color);
			if (alphaChange) {
				ShadowLayer shadow = l.getShadow();
				if (shadow != null) {
					shadow.refreshShadow();
				}
			}
		}
		composite.repaint();
		composite.setModified(true);
	}
	
	private void openBorderColorChooser() {
		borderColorMode = true;
		// Same chooser, with borderColorMode true, so "OK" is routed to applyBorderColorChoice.
		colorChooser = new ColorChooser(borderTintButton, "Choose Border Color", true, this, this, borderTintButton.getBackground(),
				JOptionPane.getFrameForComponent(this), true, false, true);
	}
	
	private void applyBorderColorChoice() {
		Color color = colorChooser.getSelectedColor();
		if (color == null) {
			return;
		}
		if (color.equals(borderTintButton.getBackground())) {
			return;
		}
		
		// Applies to every selected layer, marks the composite modified and writes it to disk,
		// which also records an undo step.
		borderTintButton.setBackground(color);

		ArrayList layers = composite.getSelectedLayers();
		Layer l = null;
		Iterator iter = layers.iterator();
		while (iter.hasNext()) {
			l = (Layer)iter.next();
			l.setAreasColor(color);
		}
		composite.repaint();
		composite.setModified(true);
		saveCanvasToDisk();
	}
	
	public Color getTintColor() {
		return tintButton.getBackground();
	}

	public void reloadGroups() {
		// Clears the list before loading; loadGroups itself only appends.
		groups = new ArrayList();
		loadGroups();
	}
	
	protected void loadGroups() {
		// groupList is rebuilt for the current lab before the folder is read, so it is set even
		// when the Groups folder is missing and listFiles returns null.
		groupList = new GroupList(imageMain.getCurrentLab().getId());
		File groupsDir = new File(AppSettings.getDataDir(), "Groups");
		File[] files = groupsDir.listFiles();
		if (files == null) {
			return;
		}

		ArrayList fileNames = groupList.getFileNames();
		// Sorted so groups load in path order. Entries whose file name groupList already lists are
		// skipped, and a group that fails to load is logged and left out.
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
			if (!fileNames.contains(files[i].getName())) {
				try {
					groups.add(new TemplateGroup(files[i], groupList));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	public GroupList getGroupList() {
		return groupList;
	}
	
	public ArrayList getGroups() {
		return groups;
	}

	public void toggleLock() {
		// Flips locked and swaps the icon. The toggle's selected state is left to Swing.
		if(locked) {
			lockToggle.setIcon(IconLoader.load("unlocked.gif"));
			locked = false;
		} else {
			lockToggle.setIcon(IconLoader.load("lock.gif"));
			locked = true;
		}
	}
	
	public void setLock(boolean lock) {
		// Sets the lock explicitly; used when the tools panel collapses or expands.
		if(!lock) {
			lockToggle.setIcon(IconLoader.load("unlocked.gif"));
			locked = false;
		} else {
			lockToggle.setIcon(IconLoader.load("lock.gif"));
			locked = true;
		}
	}
	
	public boolean isLocked() {
		return locked;
	}
	
	public Window getFrame() {
		// Null in template mode, where no editor exists.
		JFrame frame = null;
		if(editor != null)
			frame = editor.getFrame();
		return frame;
	}
	
	public EditorView getEditor() {
		return editor;
	}
	
	public boolean isNudgeMode() {
		return nudgeMode;
	}

	public ImageMain getImageMain() {
		return imageMain;
	}
	
	public Lab getAppSettings() {
		return getImageMain().getCurrentLab();
	}
	
	private void showOpacityPopup() {
		// Only one popup at a time; a second request while it is open does nothing.
		if (opacityDialog != null) {
			return;
		}
		opacityDialog = new JDialog(editor.getFrame());
		opacityDialog.setSize(100, 40);
		opacityDialog.getContentPane().setLayout(new GridLayout());
		// Adding the slider to the dialog takes it out of any earlier parent; the slider itself
		// keeps its value between popups.
		opacityDialog.getContentPane().add(opacitySlider);
		ComponentUtils.setUndecorated(opacityDialog, true);
		Point p = opacityField.getLocationOnScreen();
		// Placed 20 px below the opacity field.
		p.setLocation(p.x, p.y + 20);
		opacityDialog.setLocation(p);

		// Remembers the starting value so closing the popup marks the composite modified only when
		// the opacity actually changed.
		final int value = opacitySlider.getValue();
		
		opacityDialog.addWindowListener(new WindowAdapter() {
			// Focus leaving the popup disposes it and writes the composite to disk. The null check
			// keeps a second deactivation event from disposing twice.
			public void windowDeactivated(WindowEvent e) {
				if (opacityDialog == null)
					return;
				opacityDialog.dispose();
				opacityDialog = null;
				saveCanvasToDisk();
				
				if (value != opacitySlider.getValue()) {
					composite.setModified(true);
				}
			}	
		});
		opacityDialog.setVisible(true);
	}
	
	public void showLayerProperties(Layer layer) {
		// Each widget write is wrapped in its guard flag so the listeners skip it. Opacity 0.456
		// shows as 46.
		ignoreSliderEvents = true;
		int opacity = Math.round(layer.getOpacity() * 100);
		opacitySlider.setValue(opacity);
		
		itemEventsEnabled = false;
		// The border-size combo shows the layer's area opacity rounded to a whole number.
		borderSizeCombo.setSelectedItem(String.valueOf(Math.round(layer.getAreaOpacity())));
		itemEventsEnabled = true;
		borderTintButton.setBackground(layer.getAreaColor());
		opacityField.setText(String.valueOf(opacity));
		ignoreSliderEvents = false;
		Rectangle2D rect = layer.getDisplayBounds();
		
		// a tilted layer shows its unrotated position
		if(layer.getRotation() != 0) {
			// A tilted layer shows the origin of its unrotated bounds with the size of its display
			// bounds.
			Rectangle2D horizontalRect = layer.getBaseBounds();
			rect.setRect(horizontalRect.getX(),
					horizontalRect.getY(),
					rect.getWidth(),
					rect.getHeight());
		}
		
		ignoreDocumentEvents = true;
		
		numberFormat.setMaximumFractionDigits(2);

		// Inches: pixels ÷ pixels-per-inch ÷ zoom, so 400 px wide at 200 px/in and zoom 1 shows
		// "2". Pixel mode shows rounded whole pixels ÷ zoom.
		if(inchesMode) {
			double s = composite.getSize().getWidth() / composite.getTemplateWidth();
			widthField.setText(numberFormat.format(rect.getWidth()/s/zoom));
			heightField.setText(numberFormat.format(rect.getHeight()/s/zoom));
			xField.setText(numberFormat.format(rect.getX()/s/zoom));
			yField.setText(numberFormat.format(rect.getY()/s/zoom));
		} else {
			widthField.setText(String.valueOf(
				Math.round((float) rect.getWidth()/zoom)));
			heightField.setText(String.valueOf(
				Math.round((float) rect.getHeight()/zoom)));
			xField.setText(String.valueOf(
				Math.round((float) rect.getX()/zoom)));
			yField.setText(String.valueOf(
				Math.round((float) rect.getY()/zoom)));
		}
		// Rotation is shown with no decimals. The field is left alone while a typed rotation is
		// being applied.
		numberFormat.setMaximumFractionDigits(0);
		if (!updatingRotation) {
			rotationField.setText(numberFormat.format(layer.getRotation()));
		}
		ignoreDocumentEvents = false;

		updateTintButton(layer.getColorValue());

		// Open shadow and mask windows follow the layer whose properties are shown.
		if (shadowWindow != null) {
			shadowWindow.loadSettingsFrom(layer);
		}
		if (maskWindow != null) {
			maskWindow.setLayer(layer);
		}
	}
	
	public void clearLayerProperties() {
		// Resets every widget to its neutral value under the same guard flags as
		// showLayerProperties, so no layer is changed.
		ignoreSliderEvents = true;
		opacitySlider.setValue(100);
		opacityField.setText("100");
		ignoreSliderEvents = false;
		
		itemEventsEnabled = false;
		borderSizeCombo.setSelectedItem("0");
		itemEventsEnabled = true;
		borderTintButton.setBackground(Color.black);
		updateTintButton(Color.black);
		ignoreDocumentEvents = true;
		widthField.setText("0");
		heightField.setText("0");
		xField.setText("0");
		yField.setText("0");
		rotationField.setText("0");
		ignoreDocumentEvents = false;
		
		// The side windows are given null so they drop the previous layer.
		if (shadowWindow != null) {
			shadowWindow.loadSettingsFrom((Layer)null);
		}
		if (maskWindow != null) {
			maskWindow.setLayer((Layer)null);
		}
	}

	public void toggleToolsPanel() {
		// Flips and saves the setting first; collapsed is the old value. When it goes from false
		// to true the full bar replaces the compact bar, the tools column gets 100 px and the lock
		// is released. The other way hides the column, shows the compact bar and locks.
		boolean collapsed = AppSettings.isToolsCollapsed();
		AppSettings.setToolsCollapsed(!collapsed);
		AppSettings.save();
		
		if(!collapsed) {
			this.remove(compactToolbar);
			layout.setColumn(1, 100);
			this.add(expandedToolbar, "3,1");
			setLock(false);
			
			if(!compactToolbar.isEnabled()) {
				DialogUtils.setEnabledState(compactToolbar, true);
				DialogUtils.setEnabledState(expandedToolbar, false);
			}
		} else {
			this.remove(expandedToolbar);
			layout.setColumn(1, 0);
			this.add(compactToolbar, "3,1");
			setLock(true);
			
			if(!expandedToolbar.isEnabled()) {
				DialogUtils.setEnabledState(compactToolbar, false);
				DialogUtils.setEnabledState(expandedToolbar, true);
			}
		}

		// The canvas area changes width, so the layout is forced and the canvas is laid out again
		// to reset its size and scroll bars.
		validate();
		layout.layoutContainer(this);
		repaint();
		relayoutCanvas();
	}
	
	public void refreshFieldsFromFirstLayer() {
		// Requires at least one selected layer; the "swapunitofmeasure" handler checks this before
		// calling.
		Layer layer = (Layer)(composite.getSelectedLayers().get(0));

		Rectangle2D rect = layer.getDisplayBounds();
		
		// a tilted layer shows its unrotated position
		if(layer.getRotation() != 0) {
			Rectangle2D horizontalRect = layer.getBaseBounds();
			rect.setRect(horizontalRect.getX(),
					horizontalRect.getY(),
					rect.getWidth(),
					rect.getHeight());
		}
		ignoreDocumentEvents = true;

		// Pixels per inch, despite the local name, used with the zoom exactly as in
		// showLayerProperties.
		double width = composite.getSize().getWidth() / composite.getTemplateWidth();
		numberFormat.setMaximumFractionDigits(2);
		
		if(inchesMode) {
			widthField.setText(numberFormat.format(rect.getWidth()/width/zoom));
			heightField.setText(numberFormat.format(rect.getHeight()/width/zoom));
			xField.setText(numberFormat.format(rect.getX()/width/zoom));
			yField.setText(numberFormat.format(rect.getY()/width/zoom));
		} else {
			widthField.setText(String.valueOf(
				Math.round((float) rect.getWidth()/zoom)));
			heightField.setText(String.valueOf(
				Math.round((float) rect.getHeight()/zoom)));
			xField.setText(String.valueOf(
				Math.round((float) rect.getX()/zoom)));
			yField.setText(String.valueOf(
				Math.round((float) rect.getY()/zoom)));
		}
		
		ignoreDocumentEvents = false;
	}

	public File getTemplateFolder() {
		// Needs an open project. The folder is created when missing, so callers can write into it
		// at once.
		File folder = new File(imageMain.getCurrentProject().getProjectDir(), TEMPLATES_DIR);
		folder.mkdirs();
		return folder;
	}

	public boolean isTextToggled() {
		return textToggle.isSelected();
	}

	public void setTextToggle(boolean state) {
		textToggle.setSelected(state);
	}

	public boolean isAddLayerToggled() {
		return addLayerToggle.isSelected();
	}

	public void setAddMode(boolean state) {
		addLayerToggle.setSelected(state);
		// Turning add mode off restores the default cursor, on the canvas only when it still shows
		// the crosshair.
		if(!state) {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			if(composite != null && composite.getCursor().getType() == Cursor.CROSSHAIR_CURSOR) {
				composite.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			addLayerToggle.setSelected(false);
		} else {
			// Turning it on releases the lock by clicking the toggle, which fires the "lock"
			// action, and shows a crosshair. The composite must be non-null on this branch.
			if (lockToggle.isSelected()) {
				lockToggle.doClick();
			}
			setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
			composite.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
		}
	}
	
	public void saveAsTemplate() {
		if (composite == null) {
			DialogUtils.showMessage((Component) this,
					(Object) "<html>Please open a composite or template that you <p>would like to save as a new template.",
					"Open Something First", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Composites based on a lab template cannot become new templates.
		if (composite.hasLayerId()) {
			DialogUtils.showMessage((Component) composite,
					(Object) "<html>This composite is based on a template provided from <p>your lab, and it cannot be saved as a new template.",
					"Lab's Template", JOptionPane.WARNING_MESSAGE);
			return;
		}
		int maskedLayers = countMaskedLayers();
		// Shadows with unsaved changes count as changes too. Option index 0 is "Cancel"; "Save
		// Now" runs a save without asking again.
		if (composite.isModified() || maskedLayers != 0) {
			String message = "<html>You must save the changes to your current image composite before <p>you can save it as it as a template. Do you want to save your <p>image composite now?";
			Object[] options = {"Cancel", "Save Now"};
			if (JOptionPane.showOptionDialog(composite, message, "Save Composite First", JOptionPane.YES_NO_OPTION,
					JOptionPane.INFORMATION_MESSAGE, null, options, options[1]) == 0) {
				return;
			}
			saveIfNeeded(false);
		}
		String name = "";
		boolean addToGroup = true;
		// The first pass has an empty name and shows the prompt. A non-empty name creates the
		// template on the next pass and returns; an empty name prompts again; Cancel returns null
		// and ends the loop.
		do {
			if (!"".equals(name)) {
				TemplateGroup group = null;
				if (addToGroup) {
					group = editor.getViewState().getSelectedGroup();
				}
				try {
					createTemplate(composite, name, group, true);
				} catch (Exception ex) {
					DialogUtils.showMessage((Component) this,
							(Object) ("<html>There was an error saving the template :<p><p>" + ex.toString()),
							"Error Saving Template", JOptionPane.ERROR_MESSAGE);
				}
				return;
			}
			double[][] sizes = {{TableLayout.PREFERRED}, {TableLayout.PREFERRED, 10, TableLayout.PREFERRED}};
			JPanel panel = new JPanel(new TableLayout(sizes));
			panel.add(new JLabel("Please enter a name for the template"), "0,0");
			JCheckBox box = new JCheckBox("Add template to current group");
			box.setSelected(addToGroup);
			panel.add(box, "0,2");
			// The checkbox is read after the prompt closes, so its state applies to the name just
			// entered.
			name = JOptionPane.showInputDialog(editor.getFrame(), panel, "Enter Name", JOptionPane.QUESTION_MESSAGE);
			addToGroup = box.isSelected();
		} while (name != null);
	}
	
	public File createTemplate(DigitalTemplatePanel source, String description, TemplateGroup group, boolean copyFiles) throws Exception {
		// A new folder named by the current time in milliseconds under the data directory. Any
		// failure below deletes the whole folder and rethrows.
		File templateDir = new File(AppSettings.getDataDir(), String.valueOf(System.currentTimeMillis()));
		try {
			templateDir.mkdirs();
			DigitalTemplatePanel template = source;
			// copyFiles works on an XML copy whose layer files go into the new folder. Otherwise
			// the source panel itself is serialised.
			if (copyFiles) {
				template = copyTemplate(source, templateDir);
			}
			Document doc = template.toXml(false, false);
			File templateFile = new File(templateDir, TEMPLATE_FILE);
			OutputStream out = new FileOutputStream(templateFile);
			try {
				((XmlDocument) doc).write(out);
				// The Document is assumed to be a Crimson XmlDocument, which provides
				// write(OutputStream). The stream is closed even when the write fails.
				out.flush();
			} finally {
				out.close();
			}
			File descriptionFile = new File(templateDir, DESCRIPTION_FILE);
			// The description is set on the source panel, not the copy, and written next to
			// template.xml.
			source.setDescription(description);
			source.writeDescription(descriptionFile);
			// The preview is loaded back from the file just written, rendered at thumbnail size
			// and saved as a JPEG at quality 0.95.
			DigitalTemplatePanel preview = new DigitalTemplatePanel(this, imageMain.getCurrentProject(), templateFile,
					AppSettings.getThumbnailSize(), true);
			preview.setExporting(true);
			BufferedImage image = preview.renderImage();
			ImageScaler.writeJpeg(image, preview.getThumbFile(), 0.95F);
			image.flush();
			TemplateEditor templateEditor;
			// The editor that owns the group list is chosen by mode: the composite's own editor in
			// studio mode, otherwise the designer panel's selection model.
			if (ImageMain.isStudioMode) {
				templateEditor = composite.getEditor();
			} else {
				templateEditor = ImageMain.instance.getDesignerPanel().getSelectionModel();
			}
			templateEditor.groupList.addTemplate(templateDir);
			// The template is added to the chosen group unless that group is the group list
			// itself, which already received it.
			if (group != null && group != templateEditor.groupList) {
				group.addTemplates(new Object[]{new TemplateEntry(templateDir)});
			}
			templateEditor.editor.getViewState().refresh();
			return templateDir;
		} catch (Exception ex) {
			FileUtils.deleteRecursively(templateDir);
			ex.printStackTrace();
			throw ex;
		}
	}
	
	private DigitalTemplatePanel copyTemplate(DigitalTemplatePanel source, File templateDir) throws Exception {
		// Round-tripping through XML gives a panel with no shared state with the source, so
		// copying layer files into the new folder does not touch the source.
		DigitalTemplatePanel copy = DigitalTemplatePanel.fromElement(
				(Element) source.toXml(false, false).getElementsByTagName(DIGITAL_TEMPLATE_TAG).item(0), this, true);
		TemplateFiles.copyLayerFiles(copy, templateDir);
		return copy;
	}
	
	/**
	 * Exports the active composite as a Photoshop (PSD) file.
	 */
	public void savePsd() {
		// Choose folder, locate originals, check overwrite, save the composite, then export on a
		// PsdExporter thread and wait for it to finish.
		try {
			FileChooser fc = new FileChooser(AppSettings.getLastDirectory());
			fc.setDialogTitle("Save In Folder");
			fc.setMessage("Choose a folder to save PSD");
			// Selection mode 1 is passed through to the chooser. Any dialog result other than 0
			// ends the export.
			fc.setFileSelectionMode(1);
			if (fc.showSaveDialog(this) != 0) {
				return;
			}
			File destDir = fc.getSelectedFile();
			// A selected file is replaced by its parent folder.
			if (!destDir.isDirectory()) {
				destDir = destDir.getParentFile();
			}
			// Every image's high-resolution original must be found before exporting; any one that
			// cannot be found stops the export.
			if (!locateHighResImages(composite)) {
				return;
			}
			AppSettings.setLastDirectory(destDir);
			String compFileName = getComposite().getCompositeName();
			// "Spring.comp" gives "Spring", so the output is "Spring.PSD" in the chosen folder.
			String baseName = compFileName.substring(0, compFileName.lastIndexOf(COMP_EXTENSION));
			File checkFile = new File(destDir, baseName + PSD_EXTENSION);
			if (checkFile.exists()) {
				String message =
					"<html>You are attempting to save one or more composites that already exist in the folder<p>" +
					"that you have chosen. If you would like to overwrite these PSD files, click Continue.<p>" +
					"If you would like to cancel this operation, click Cancel.<p>";
				Object[] options = {"Continue", "Cancel"};
				// Option index 1 ("Cancel") stops the export; the default button is Cancel.
				if (JOptionPane.showOptionDialog(ImageMain.instance, message, "Overwrite PSD File(s)?", 
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]) == 1) {
					return;
				}
			}
			String baseName2 = compFileName.substring(0, compFileName.lastIndexOf(COMP_EXTENSION));
			File destFile = new File(destDir, baseName2 + PSD_EXTENSION);
			if (getComposite() == null) {
				return;
			}
			// Marking the composite modified makes saveIfNeeded run a full save, so the exporter
			// reads files that match the screen.
			getComposite().setModified(true);

			if (!saveIfNeeded(false)) {
				return;
			}
			// Both flags are set under the lock that the progress thread and showMemoryError also
			// use.
			synchronized (this) {
				saving = true;
				psdInProgress = true;
			}
			
			Thread progressThread = new Thread() {
				public void run() {
					psdDialog = new WaitDialog(editor.getFrame(), "Saving as PSD", "Please wait...", IconLoader.load("hourglass.gif"));
					if (AppSettings.isMac) {
						psdDialog.setSize(psdDialog.getWidth() + 50, psdDialog.getHeight());
					}
					editor.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
					boolean wait = true;
					// Each pass repaints the dialog, then sleeps whatever is left of 250 ms since
					// the last repaint. If the pass took 40 ms it sleeps 210; if it took longer it
					// does not sleep.
					long lastUpdate = 0;
					while (wait) {
						synchronized (TemplateEditor.this) {
							wait = psdInProgress;
						}
						if (wait) {
							Graphics g = null;
							try {
								g = psdDialog.getGraphics();
								psdDialog.paint(g);
								long nextTime = PROGRESS_INTERVAL_MS;
								if (lastUpdate != 0) {
									nextTime = nextTime - (System.currentTimeMillis() - lastUpdate);
								}
								lastUpdate = System.currentTimeMillis();
								if (nextTime > 0) {
									Thread.sleep(nextTime);
								}
							} catch (InterruptedException ex) {
							} finally {
								if (g != null)
								g.dispose();
							}
						}
					}
					editor.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					psdDialog.dispose();
				}
			};

			progressThread.setPriority(Thread.MIN_PRIORITY);
			progressThread.start();
			
			PsdExporter thread = new PsdExporter(destFile, this);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();

			try {
				// Blocks until the exporter thread ends. Only an interrupt of this wait shows the
				// error below; the finally block then clears the flags so the progress thread
				// exits.
				thread.join();
			} catch (InterruptedException threadException) {
				String title = "Error Saving as PSD";
				String threadMessage = 
						"<html>There was a problem saving this composite as a Photoshop <p>" + 
						"(PSD) file. Please contact Acme Imaging with the following error: <p><p>" + 
						threadException.toString();
				DialogUtils.showMessage((Component)editor.getFrame(), (Object) threadMessage, title, JOptionPane.WARNING_MESSAGE);
				System.gc();
			}
		} catch (IOException ex) {
			DialogUtils.showMessage((Component) this, 
					(Object) ("<html>There was an error saving as PSD :<p><p>" +
					ex.toString()), 
					"Error Saving as PSD", JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
		} finally {
			synchronized (this) {
				saving = false;
				psdInProgress = false;
			}
		}
	}
	
	protected boolean locateHighResImages(DigitalTemplatePanel panel) {
		int option = 0;
		// For each image slot the original is checked in this order: as stored; the same file name
		// in the last folder the user picked; a network download when auto-locate is on; and
		// finally an interactive locate dialog.
		boolean autoLocate = AppSettings.isAutoLocate();
		File lastDir = null;
		Iterator lIter = panel.getLayers().iterator();
		while (lIter.hasNext()) {
			Layer layer = (Layer)lIter.next();
			
			// Text layers have no image files.
			if(layer instanceof TextLayer2) {
				continue;
			}
			Iterator pIter = layer.getImageAreas().iterator();
			while (pIter.hasNext()) {
				ImageSlot ia = (ImageSlot)pIter.next();
				ImageItem item = ia.getPicture();
				if (item == null) {
					continue;
				}
				File file = item.getOriginalFile();
				if (file != null && file.exists()) {
					continue;
				}
				// Once the user has picked a folder, later missing files are first looked for
				// there by name.
				if (lastDir != null && file != null) {
					file = new File(lastDir, file.getName());
				}
				if (file != null && file.exists()) {
					item.setOriginalFile(file);
					item.refreshImage();
					continue;
				}

				if (autoLocate) {
					// With auto-locate on, a failed download ends the whole search with false; the
					// user is not asked.
					File downloaded = downloadRemoteImage(item);
					if (downloaded != null) {
						item.setOriginalFile(downloaded);
						continue;
					}
					return false;
				}

				// option 1 means the user chose to skip locating further images
				if (option != 1) {
					// The dialog runs on the event thread: directly when already there, otherwise
					// through invokeAndWait, so getResult below is read only after the dialog has
					// closed.
					final ImportDialog dialog = new ImportDialog((Frame)getRootPane().getParent(),
						file, item, new LocateImageText(), false);
					new Runnable() {
						public void run() {
							try {
								if (SwingUtilities.isEventDispatchThread()) {
									dialog.run();
								} else {
									SwingUtilities.invokeAndWait(dialog);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
								String message =
									"<html>" +
									ImageMain.productName + " could not locate<p>" +
									"one or more images. Please report the following <p>" +
									"error to Acme Imaging: <p><p>" +
									ex.toString();
								DialogUtils.showMessage((Component) editor.getFrame(),
									(Object) message,
									"Error Exporting to PSD",
									JOptionPane.WARNING_MESSAGE);
							} catch (OutOfMemoryError ex) {
								handleOutOfMemory();
							}
						}
					}.run();
					
					option = dialog.getResult();
					if (dialog.getChosenFolder() != null) {
						lastDir = dialog.getChosenFolder();
					}
					File matchedImage = dialog.getChosenFile();
					// Only result 0 with an existing chosen file counts as found; any other result
					// shows the message and returns false.
					if (option == 0 && matchedImage != null && matchedImage.exists()) {
						item.setOriginalFile(matchedImage);
						item.refreshImage();
						continue;
					}
					DialogUtils.showMessage((Component) this, 
						(Object) ("Because the image's High-Res Original file\n" +
						"could not be found, the save to PSD process\n" +
						"cannot Continue. If you would still like to\n" +
						"save this composite as a PSD, you will have to\n" +
						"locate the missing image."),
						"Can't locate image", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
		}
		return true;
	}
	
	private File downloadRemoteImage(ImageItem item) {
		// Downloads into "Remote Images" under the data directory with the item's file name. On
		// failure it shows a message and returns null.
		File file = new File(AppSettings.getDataDir() + File.separator + "Remote Images", item.getFileName());
		if (!ConnectionManager.copyRemoteFile(item.getOriginalFile(), file)) {
			String msg =
				"<html>An error occurred while reading the image from the networked <p>" +
				"computer. Please make sure " + ImageMain.productName + " is running on the <p>" +
				"networked computer and try again.";
			DialogUtils.showMessage((Component) this.imageMain, 
				(Object) msg,
				"Unable to Read File",
				JOptionPane.ERROR_MESSAGE);
			return null;
		}
		return file;
	}
	
	public void saveComposite() {
		// Asks until a name is valid. Cancel returns with nothing changed.
		String newFileName = "";
		boolean done = false;
		while(!done)
		{
			String input = JOptionPane.showInputDialog(editor.getFrame(), "Please enter a name to save the Composite as.",
					"Enter Name", JOptionPane.QUESTION_MESSAGE);
			if(input == null)
				return;
			newFileName = input.trim();
			if("".equals(newFileName))
			{
				DialogUtils.showMessage((Component) editor.getFrame(), (Object) "Please enter in a name for the new composite.", 
				"Enter Name", JOptionPane.WARNING_MESSAGE);
				continue;
			}
			if(FileUtils.containsIllegalCharacters(newFileName))
			{
				DialogUtils.showMessage((Component) editor.getFrame(), 
						(Object) "<html>Please do not use any of the following characters:<br><br>\\ &nbsp; / &nbsp; : &nbsp; * &nbsp; ? &nbsp; &quot; &nbsp; &lt; &nbsp; &gt; &nbsp; | &nbsp; ~<br><br> in the image name.", 
						"No Special Characters", JOptionPane.WARNING_MESSAGE);
				continue;
			}
			// The name needs at least one word character, so "---" is rejected while "a-b" passes.
			if(!(newFileName.matches(".*\\w.*"))){
				DialogUtils.showMessage((Component) editor.getFrame(), 
						(Object) "<html>The name you have chosen is illegal. Names <p>must contain more then just punctuation.", 
						"Choose Different Name", JOptionPane.WARNING_MESSAGE);
				continue;
			}
			// Everything from the last dot on is dropped: "Spring.v2.jpg" becomes "Spring.v2".
			if(newFileName.indexOf(".")!=-1)
				newFileName=newFileName.substring(0, newFileName.lastIndexOf("."));
			
			// Compared without extension and ignoring case against every project image, so
			// "spring" clashes with an existing "Spring.jpg".
			Set set = imageMain.getCurrentProject().getImageKeys();
			boolean found = false;
			Iterator iter = set.iterator();
			while (iter.hasNext()) {
				String imageFileName = 
					imageMain.getCurrentProject().getImageByKey((String)iter.next()).getImageName();
				int index = imageFileName.lastIndexOf('.');
				if (index >= 0) {
					imageFileName = imageFileName.substring(0, index);
				}
				if (newFileName.equalsIgnoreCase(imageFileName)) {
					found = true;
					break;
				}
			}
			if(found) {
				DialogUtils.showMessage((Component) editor.getFrame(), 
						(Object) ("<html>The name you have chosen is already used by another <p>" +
						"image in this project. Please choose a different name"), 
						"Choose Different Name", JOptionPane.WARNING_MESSAGE);
			} else {
				done = true;
			}
		}
		
		// Element shapes are reset before saving; one element that fails is logged and the rest
		// still reset.
		for (Iterator iter = composite.getElements().iterator(); iter.hasNext(); ) {
			ImageSlot elem = (ImageSlot)iter.next();
			try { elem.resetShape(); } catch (Exception ex) { ex.printStackTrace(); }
		}
		
		File oldFolder = null;
		// Unsaved edits must not leak into the composite being saved from. If it is already a
		// project image its file is restored from backup and rewritten; if not, its folder is
		// remembered and deleted after the copy succeeds.
		if (composite.isModified()) {
			if (imageMain.getCurrentProject().getImageKeys().contains(composite.getImageDataId())) {
				// put the last saved state back on disk for the existing composite
				restoreFromBackup();
				try {
					DigitalTemplatePanel tempComp = new DigitalTemplatePanel(this, imageMain.getCurrentProject(), composite.getTemplateFile(), true);
					for (Iterator iter = tempComp.getElements().iterator(); iter.hasNext(); ) {
						ImageSlot elem = (ImageSlot)iter.next();
						elem.resetShape();
					}

					Document doc = tempComp.toXml(true, true);
					OutputStream out = new FileOutputStream(tempComp.getTemplateFile());
					XmlDocument xmlDoc = (XmlDocument)doc;
					try {
						xmlDoc.write(out);
						out.flush();
					} finally {
						out.close();
					}
					tempComp.disposeTemplate();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			else {
				oldFolder = composite.getDirectory();
			}
		}

		try {
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// The copy gets a new time-based id and a folder of that name under Templates, then
			// its XML and layer files are written there.
			String id = String.valueOf(System.currentTimeMillis());
			composite.setId(id);
			composite.setDirectory(new File(getTemplateFolder(), id));
			composite.getDirectory().mkdirs();
			composite.setModified(true);
			composite.setDescription(newFileName);
			composite.saveDescription();
			Document doc = composite.toXml(true, true);
			OutputStream out = new FileOutputStream(composite.getTemplateFile());
			XmlDocument xmlDoc = (XmlDocument)doc;
			try {
				xmlDoc.write(out);
				out.flush();
			} finally {
				out.close();
			}
			TemplateFiles.copyLayerFiles(composite, composite.getDirectory(), false);
			// Clearing the image id detaches the copy from the project image of the composite it
			// came from.
			composite.setImageDataId("");
			saveCanvasToDisk();
			if (oldFolder != null) {
				FileUtils.deleteRecursively(oldFolder);
			}
		}
		catch (Exception ex) {
			DialogUtils.showMessage((Component) this, 
				(Object) ("<html>There was an error saving the Composite :<p>" + ex.toString()), 
				"Error Saving Composite", JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
			// On failure the old folder is kept and the title and history stay as they were.
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			return;
		}
		
		updateTitle(newFileName);
		for (Iterator iter = composite.getLayers().iterator(); iter.hasNext(); ) {
			((Layer)iter.next()).invalidateMask();
		}
		
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		// The composite is still marked modified here, so this runs a full save, including the
		// thumbnail and a new project image. The history then starts again from the saved state.
		saveIfNeeded(false);
		resetHistory();
	}

	public void saveCanvasToDisk() {
		if (composite == null) {
			return;
		}
		// SaveCanvas extends Thread, but run() is called directly, so the write happens on the
		// caller's thread before this returns.
		new SaveCanvas().run();
	}

	private void pushUndoState(Document doc) {
		// Skips a snapshot equal to the current top. A new snapshot clears redo. After the add,
		// the oldest entry is dropped above ten, so the stack never exceeds ten.
		if (undoStack.size() > 0 && doc.equals(undoStack.get(undoStack.size() - 1))) {
			return;
		}
		undoStack.add(doc);
		historyFresh = true;
		redoStack.clear();
		updateUndoButtons();
		// keep memory usage reasonable
		if (undoStack.size() > 10) {
			undoStack.remove(0);
		}
	}
	
	public boolean isTemplateMode() {
		return templateMode;
	}
	
	public void updateThumbnail() throws Exception {
		try {
			if (composite != null) {
				ImageProject project = imageMain.getCurrentProject();
				int thumbSize = AppSettings.getThumbnailSize();
				// The thumbnail is rendered from the file just saved, not from the on-screen
				// panel, at the configured thumbnail size.
				DigitalTemplatePanel tempComp = new DigitalTemplatePanel(this, imageMain.getCurrentProject(), composite.getTemplateFile(), thumbSize, true);
				BufferedImage image = tempComp.renderImage();
				if (image != null) {
					ImageScaler.writeJpeg(image, tempComp.getLowResFile(), 0.95F);
					// No project image for this composite yet means one is created. It is selected
					// when the project had no images and not in studio mode; otherwise the edit
					// panel goes back to the image it was showing.
					ImageItem item = project.getImageByKey(composite.getImageDataId());
					if (item == null) {
						boolean selectNew = project.getAllImagesGroup().getImages().size() == 0 && !ImageMain.isStudioMode;
						ImageItem currentImage = imageMain.getEditPanel().getCurrentImage();
						boolean wasEmpty = false;
						if (project.getAllImagesGroup().getImages().size() == 0) {
							wasEmpty = true;
						}
						createCompositeImage();
						if (selectNew) {
							imageMain.getLightTable().refreshGroup();
							imageMain.getLightTable().selectGroup(project.getAllImagesGroup());
							imageMain.selectItem((Object) project.getImageByKey(composite.getImageDataId()));
							if (wasEmpty) {
								project.fireChangeListeners();
							}
						} else {
							imageMain.getEditPanel().showImage(currentImage);
						}
						project.getImageByKey(composite.getImageDataId()).setImage(image);
					} else {
						// An existing image gets the new render, and its original size becomes the
						// render's size.
						item.setImage(image);
						Dimension dimension = new Dimension(image.getWidth(), image.getHeight());
						item.setOriginalSize(dimension);
						item.setOriginalSize(dimension);
					}
					image.flush();
					// The temporary panel is released on a background thread. Listeners are then
					// told, and the composite counts as unmodified.
					disposeCompositeAsync(tempComp);
					fireCompositeUpdated(composite);
					composite.setModified(false);
					// Reselecting the all-images group refreshes the light table so the new
					// thumbnail shows.
					if (imageMain.getLightTable().getSelectedGroup() == imageMain.getCurrentProject().getAllImagesGroup()) {
						imageMain.getLightTable().selectGroup(imageMain.getLightTable().getSelectedGroup());
					}
					if (imageMain.getEditPanel().getCurrentImage() == item) {
						imageMain.getEditPanel().showImage(item);
					}
				}
			}
		} catch (OutOfMemoryError ex) {
			handleOutOfMemory();
		}
	}
	
	private int countMaskedLayers() {
		// Counts layers whose shadow has unsaved changes. saveIfNeeded treats a non-zero count as
		// a change even when the composite is not marked modified.
		if (composite == null) {
			return 0;
		}
		int count = 0;
		for (Iterator iter = composite.getLayers().iterator(); iter.hasNext(); ) {
			Layer layer = (Layer) iter.next();
			if (layer.getShadow() != null && layer.getShadow().isDirty()) {
				count++;
			}
		}
		return count;
	}
	
	protected ImageItem createCompositeImage() throws Exception, OutOfMemoryError {
		ImageProject project = imageMain.getCurrentProject();
		// Imports the low-res render into the project under the composite's name and links the
		// composite to the new image id.
		ImageItem item = project.importImageQueued(composite.getLowResFile(), composite.getCompositeName(), System.currentTimeMillis(), true);
		composite.setImageDataId(item.getImageDataId());
		item.setComposite(true);
		// A full-frame crop from (0,0) to (1,1) in the image's 0-to-1 crop space.
		item.addCropMask(new CropMask(new Rectangle2D.Double(0.0, 0.0, 1.0, 1.0), 0, 0), false);
		// Rewritten so the saved XML carries the new image id before the item and project are
		// saved.
		new SaveCanvas().run();
		item.saveChanges();
		project.saveProjectAsync();
		project.getAllImagesGroup().notifyListeners();
		return item;
	}
	
	public DigitalTemplatePanel newComposite(String width, String height) {
		// canClose may ask the user to save. Cancel leaves the current composite open and returns
		// null.
		creatingComposite = 1;
		if (!canClose()) {
			return null;
		}
		if (composite != null) {
			composite.clearSelection();
			clearLayerProperties();
		}
		DigitalTemplatePanel oldComposite = composite;
		// The dialog replaces the composite when the user confirms. The composite's identity is
		// compared afterwards to tell whether it did.
		new NewCompositeDialog(this, editor.getFrame(), imageMain.getCurrentProject(), width, height);
		if (oldComposite != composite) {
			disposeCompositeAsync(oldComposite);
			boolean defaultGuides;
			if (!ImageMain.isStudioMode) {
				// Default guides come from the designer preference outside studio mode and from
				// AppSettings inside it.
				defaultGuides = (Boolean) prefs.get("DefaultGuides");
			} else {
				defaultGuides = AppSettings.isDefaultGuides();
			}
			if (defaultGuides) {
				createDefaultGuides();
			}
			saveCanvasToDisk();

			// A new composite restarts layout navigation: back is enabled only when the tool state
			// has entries, and forward is disabled.
			editor.getToolState().resetIndex();
			navBackButton.setEnabled(editor.getToolState().count() != 0);
			navForwardButton.setEnabled(false);
			if (ImageMain.isStudioMode) {
				imageMain.enableProComponents();
			}
		}
		if (composite != null) {
			updateTitle(composite.getDescription());
		}
		return composite;
	}
	
	public void disposeCompositeAsync(final DigitalTemplatePanel oldComposite) {
		// Null is ignored. Disposal runs on its own thread so releasing the old panel does not
		// hold up the caller.
		if (oldComposite == null) {
			return;
		}
		Thread deleteThread = new Thread(
				new Runnable() {
				public void run() {
					try {
						oldComposite.disposeTemplate();
					} catch (OutOfMemoryError ex) {
						handleOutOfMemory();
					}
				}
			}
		);
		deleteThread.setPriority(Thread.NORM_PRIORITY);
		deleteThread.start();
	}
	
	public void setComposite(DigitalTemplatePanel newComposite) {
		// The canvas and open side windows are switched to the new composite before any UI update,
		// so they never show the old one.
		DigitalTemplatePanel oldComposite = this.composite;
		this.composite = newComposite;
		
		canvas.setComposite(this.composite);
		
		if (maskWindow != null) {
			maskWindow.setComposite(composite);
		}
		if (shadowWindow != null) {
			shadowWindow.setEditor(composite);
		}

		// Outside template mode the canvas panel is added back, the title updated, and the file on
		// disk copied to backup.xml. That copy is what Don't Save and Save As restore from.
		if(!templateMode) {
			add(canvasPanel, "3,3,3,6");
			updateTitle(newComposite.getDescription());
			backupComposite();
			relayoutCanvas();
			setEditorEnabled(true);
		}
		
		if(!templateMode) {
			if (composite != null) {
				imageMain.enableProComponents();
				// The layer list listens to the new composite and starts showing all its layers,
				// which all start selected.
				composite.addLayersListener(layerList); layerList.setLayers(composite.getLayers());
				composite.setSelectedLayers(composite.getLayers());
			} else {
				imageMain.disableProComponents();
				imageMain.getDesignerPanel().getSelectionModel().setEditorEnabled(false);
				imageMain.getDesignerPanel().getSelectionModel().setLock(false);
			}
		}

		if (!templateMode) {
			// History restarts with the newly set composite as its base snapshot.
			resetHistory();
		}
		
		// The old composite is disposed after the new one is fully wired in.
		disposeCompositeAsync(oldComposite);
		if (!templateMode) {
			updateNavButtons();
			layerList.revalidate();
			layerList.repaint();
		}
	}
	
	public void setEditorEnabled(boolean enabled) {
		// The enabled state is walked recursively only when it actually changes; the editor's own
		// panel is always updated.
		if (enabled && !isEnabled()) {
			DialogUtils.setEnabledState(this, enabled);
		} else if (!enabled && isEnabled()) {
			DialogUtils.setEnabledState(this, enabled);
		}
		editor.setPanelEnabled(enabled);
	}
	
	protected void resetHistory() {
		// Fresh stacks, with the current XML as base entry 0. Undo stays off until one more
		// snapshot exists. The composite must be non-null; an exception here is only logged.
		undoStack = new ArrayList();
		redoStack = new ArrayList();
		historyFresh = true;
		historyRestoring = true;
		editor.setRedoEnabled(false);
		editor.setUndoEnabled(false);
		try {
			undoStack.add(composite.toXml(true, true));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void openTemplate(File file) {
		// canClose runs first, so the user can save or cancel before the current composite is
		// replaced.
		try {
			if (!canClose()) {
				return;
			}
			editor.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
			DigitalTemplatePanel newComposite;
			try {
				newComposite = buildTemplate(file);
			} catch (Exception ex) {
				ex.printStackTrace();
				DialogUtils.showMessage((Component) this,
						(Object) ("There was an error loading your template:\n\n " + ex.toString()), 
						"Error", JOptionPane.ERROR_MESSAGE);
				editor.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				newComposite = null;
			}
			if (newComposite == null) {
				editor.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				return;
			}

			// A null file turns the pro components and the designer panel's editing off; any real
			// file turns the pro components on.
			if(file==null)
			{
				imageMain.disableProComponents();
				imageMain.getDesignerPanel().getSelectionModel().setEditorEnabled(false);
				imageMain.getDesignerPanel().getSelectionModel().setLock(false);
			} else {
				imageMain.enableProComponents();
			}
			DigitalTemplatePanel newComposite2 = newComposite;
			add(canvasPanel, "3,3,3,6");
			setComposite(newComposite);
			// Properties are cleared only when the new composite was actually installed.
			if (composite == newComposite2) {
				clearLayerProperties();
			}
			editor.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		} catch(OutOfMemoryError ex) {
			handleOutOfMemory();
		}
	}
	
	protected DigitalTemplatePanel buildTemplate(File file) throws Exception {
		// Builds the composite from file at full size; a subclass can override this to build it
		// differently.
		return new DigitalTemplatePanel(this, imageMain.getCurrentProject(), file, true);
	}
	
	public void closeComposite() {
		// The layer list is emptied even when no composite is open.
		layerList.setLayers(new ArrayList());
		if (composite == null)
			return;
		canvas.clear();
		canvas.removeAll();
		canvas.invalidate();
		canvas.validate();
		updateTitle("");
		invalidate();
		validate();
		repaint();
		
		if (isEnabled()) {
			DialogUtils.setEnabledState(this, false);
		}
		// Disposed on a background thread before the field is cleared, so the canvas no longer
		// refers to it.
		disposeCompositeAsync(composite);
		
		composite = null;
		remove(canvasPanel);
		canvas.setComposite((DigitalTemplatePanel)null);
		
		invalidate();
		validate();
		repaint();
	}
	
	private File backupFile() {
		// Lives in the composite's own folder, so it moves with the composite.
		return new File(composite.getDirectory(), "backup.xml");
	}
	
	protected void backupComposite() {
		File existingComposite = composite.getTemplateFile();
		// A composite never saved has no file to back up. An existing backup is deleted first, and
		// a failed copy is only logged.
		if (!existingComposite.exists()) {
			return;
		}
		File backupFile = backupFile();
		FileUtils.deleteFile(backupFile);
		try {
			FileUtils.copyFile(existingComposite, backupFile);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	protected boolean restoreFromBackup() {
		// Puts backup.xml over the template file, keeping the current file as "tmp" until the copy
		// succeeds. Returns false when there is no backup or the rollback also fails.
		File existingComposite = composite.getTemplateFile();
		File backupFile = backupFile();
		if (backupFile == null || !backupFile.exists()) {
			return false;
		}
		File tempFile = new File(existingComposite.getParentFile(), "tmp");
		try {
			FileUtils.copyFile(existingComposite, tempFile); 
			FileUtils.copyFile(backupFile, existingComposite);
			// If the template file is missing after the copy, the "tmp" copy is put back.
			if (existingComposite.exists()) {
				FileUtils.deleteFile(tempFile);
			} else {
				FileUtils.copyFile(tempFile, existingComposite);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			if (!tempFile.exists()) {
				return false;
			}
			try {
				FileUtils.copyFile(tempFile, existingComposite);
			} catch (IOException ex2) {
				ex2.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	public boolean undo() {
		// The base snapshot is never popped. With [A, B, C], undo moves C to redo and reloads B.
		if (undoStack.size() <= 1) {
			return false;
		}
		redoStack.add(undoStack.remove(undoStack.size() - 1));
		editor.setRedoEnabled(true);

		Document doc = (Document)undoStack.get(undoStack.size() - 1);
		historyFresh = false;
		historyRestoring = true;
		try {
			composite.reloadFrom(doc);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		relayoutCanvas();
		refreshAfterUndo();
		composite.setModified(true);
		// Reloading rebuilds layers from XML, so shadows are shown again and the composite counts
		// as modified. The file on disk is not rewritten here.
		composite.setShadowsVisible(true);
		return true;
	}
	
	protected void refreshAfterUndo() {
		// With no layers every property widget is cleared; otherwise the first layer's properties
		// are shown and every layer is selected.
		ArrayList layers = composite.getLayers();
		if (layers.size() == 0) {
			clearLayerProperties();
			return;
		}
		updateUndoButtons();
		showLayerProperties((Layer)layers.get(0));
		composite.setSelectedLayers(layers);
	}
	
	protected void updateUndoButtons() {
		// Undo needs at least two snapshots, since the top is the current state; redo needs one.
		if (redoStack.size() <= 0) {
			editor.setRedoEnabled(false);
		}
		else {
			editor.setRedoEnabled(true);
		}
		if (undoStack.size() <= 1) {
			editor.setUndoEnabled(false);
		}
		else {
			editor.setUndoEnabled(true);
		}
	}
	
	public boolean redo() {
		// Moves the top redo snapshot back onto the undo stack and reloads it, so the undo stack's
		// top is again the current state.
		if (redoStack.size() <= 0) {
			return false;
		}
		historyRestoring = false;
		historyFresh = true;
		Document doc = (Document)redoStack.get(redoStack.size() - 1);
		undoStack.add(redoStack.remove(redoStack.size() - 1));
		try {
			composite.reloadFrom(doc);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		relayoutCanvas();
		refreshAfterUndo();
		composite.setModified(true);
		composite.setShadowsVisible(true);
		return true;
	}

	/**
	 * returning false when you were saving before quitting should halt the quit process til the user says to move on
	 */
	public boolean canClose() {
		// Returns false only when the user chooses Cancel or the save does not complete, which
		// stops whatever close or switch called it.
		return saveIfNeeded(true);
	}
	
	public boolean saveIfNeeded(boolean askUser) {
		// Any out-of-memory during this call sets the flag again and makes the result false.
		memoryError = false;
		
		if (composite == null) {
			return true;
		}

		// Nothing to do when the composite is unmodified and no shadow has unsaved changes.
		System.gc();
		int maskedLayers = countMaskedLayers();
		if (!composite.isModified() && maskedLayers == 0) {
			return true;
		}
		
		if (askUser) {
			String message =
				"<html>Your composite image has been modified. <p>" +
				"Would you like to save it now?";
			Object[] options = {"Cancel", "Don't Save", "Save Now"};
			// Options are Cancel (0), Don't Save (1) and Save Now (2). Closing the dialog returns
			// -1, which matches neither check, so it saves.
			int option = JOptionPane.showOptionDialog(this, message, "Save Composite?",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
			if (option == 0) {
				return false;
			}
			if (option == 1) {
				composite.releaseElements();
				// For Don't Save, a composite already in the project gets its last saved file back
				// from the backup. resetShape is then called on each element of a copy
				// loaded from that file. A composite never added to the project has its whole
				// directory deleted instead.
				if (imageMain.getCurrentProject().getImageKeys().contains(composite.getImageDataId())) {
					restoreFromBackup();
					try {
						DigitalTemplatePanel tempComp = new DigitalTemplatePanel(this, imageMain.getCurrentProject(), composite.getTemplateFile(), true);
						for (Iterator iter = tempComp.getElements().iterator(); iter.hasNext(); ) {
							((ImageSlot)iter.next()).resetShape();
						}
						tempComp.disposeTemplate();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					FileUtils.deleteRecursively(composite.getDirectory());
				}
				closeComposite();
				return true;
			}
		}

		// Alignment is checked outside template mode and not for CompositeEditorPanel. Outside
		// studio mode the preference is tried first; when it is off, the AppSettings flag is still
		// checked.
		if (!templateMode && !(this instanceof CompositeEditorPanel)) {
			if (!ImageMain.isStudioMode && (Boolean) prefs.get("EnableAlignmentVerification")) {
				AlignmentChecker.check(composite);
			} else if (AppSettings.isAlignmentVerification()) {
				AlignmentChecker.check(composite);
			}
		}
		
		boolean complete = true;

		// The panel and frame are painted at once so the screen is current before the long save
		// starts.
		if (!templateMode) {
			Graphics g = getGraphics();
			paint(g);
			g.dispose();
			Graphics g2 = editor.getFrame().getGraphics();
			editor.getFrame().paint(g2);
			g2.dispose();
		}
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		synchronized(this) {
			saving = true;
			savingInProgress = true;
		}
		if (!templateMode) {
			// Same polling loop as savePsd, on a maximum-priority thread, ending when
			// savingInProgress is cleared in the finally block.
			Thread progressThread = new Thread() {
				public void run() {
					savingDialog = new WaitDialog(editor.getFrame(), "Saving", "Please wait...", IconLoader.load("hourglass.gif"));
					savingDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
					boolean wait = true;
					long lastUpdate = 0;
					while (wait) {
						synchronized (TemplateEditor.this) {
							wait = savingInProgress;
						}
						if (wait) {
							Graphics g = null;
							try {
								g = savingDialog.getGraphics();
								savingDialog.paint(g);
								long nextTime = PROGRESS_INTERVAL_MS;
								if (lastUpdate != 0) {
									nextTime = nextTime - (System.currentTimeMillis() - lastUpdate);
								}
								lastUpdate = System.currentTimeMillis();
								if (nextTime > 0) {
									Thread.sleep(nextTime);
								}
							} catch (InterruptedException ex) {
							} finally {
								if (g != null)
								g.dispose();
							}
						}
					}
					savingDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					savingDialog.dispose();
				}
			};

			progressThread.setPriority(Thread.MAX_PRIORITY);
			progressThread.start();
		}
		
		try {
			// Order matters: dirty shadows to disk, first-area shapes reset, text layers checked,
			// mask files written, then the XML and an undo snapshot. The thumbnail is rendered
			// from that XML.
			if (maskedLayers > 0) {
				refreshMasks();
			}
			saveLayers();
			if (!allImagesLoaded()) {
				complete = false;
			}
			renderLayers();	
			saveCanvasToDisk();
			try {
				synchronized(this) {
					// Switches the phase flag so an out-of-memory from here on is reported as a
					// thumbnail failure, not a save failure.
					saving = false;
					thumbnailing = true;
				}
				updateThumbnail();
				// The backup is refreshed only after a good thumbnail, so Don't Save later returns
				// to this saved state.
				backupComposite();
			} catch (Exception ex2) {
				ex2.printStackTrace();
				DialogUtils.showMessage((Component) this, 
						(Object) ("<html>There was an error trying to update this composite's <p>" +
						"thumbnail image. Please note that the composite information  <p>" +
						"was saved successfully, so you should not loose any of <p>" +
						"your modifications. Please try to close " + ImageMain.productName + ", <p>" +
						"re-open this composite image, and then save it again. If <p>" +
						"this continues to be a problem, please report the following <p>" +
						"error to Acme Imaging: <p><p>" + ex2.toString()),
						"Error Updating Thumbnail", JOptionPane.WARNING_MESSAGE);
				// The composite's files are already written, so only the thumbnail step is
				// reported as failed.
				complete = false;
			}
		} catch(Exception ex) {
			System.err.println(ex.getClass() + " " + ex.getMessage());
			ex.printStackTrace();
			complete = false;
		} catch (OutOfMemoryError ex) {
			handleOutOfMemory();
			complete = false;
		} finally {
			// All phase flags are cleared in every outcome; this is what lets the progress thread
			// leave its loop.
			synchronized (this) {
				saving = false;
				thumbnailing = false;
				savingInProgress = false;
			}
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
		if (memoryError) {
			complete = false;
		}
		return complete;
	}
	
	private void refreshMasks() throws Exception {
		int count = 1;
		// Renders each dirty shadow to disk and clears its dirty flag, so countMaskedLayers is 0
		// afterwards.
		for (Iterator iter = composite.getLayers().iterator(); iter.hasNext(); ) {
			Layer layer = (Layer)iter.next();
			if (layer.getShadow() != null && layer.getShadow().isDirty()) {
				layer.getShadow().renderToDisk();
				layer.getShadow().setDirty(false);
			}
			count++;
		}
	}
	
	private boolean allImagesLoaded() throws Exception {
		boolean complete = true;
		// Only text layers are checked: any text layer that is not complete makes the save report
		// incomplete.
		for (Iterator iter = composite.getLayers().iterator(); iter.hasNext(); ) {
			Layer layer = (Layer)iter.next();
			if (layer instanceof TextLayer2 && !((TextLayer2)layer).isComplete()) {
				complete = false;
			}
		}
		return complete;
	}
	
	private void renderLayers() throws Exception {
		// Writes the mask file of every layer except text layers.
		for (Iterator iter = composite.getLayers().iterator(); iter.hasNext(); ) {
			Layer layer = (Layer)iter.next();
			if (!(layer instanceof TextLayer2)) {
				layer.writeMaskFile();
			}
		}
	}
	
	private void saveLayers() throws Exception {
		saveAllLayers(composite);
	}
	
	public void saveAllLayers(DigitalTemplatePanel mtp) throws Exception {
		// Resets the shape of the first image area of every layer except text layers.
		for (Iterator iter = mtp.getLayers().iterator(); iter.hasNext(); ) {
			Layer layer = (Layer)iter.next();
			if (!(layer instanceof TextLayer2)) {
				layer.getFirstArea().resetShape();
			}
		}
	}
	
	public int estimateRenderSteps(DigitalTemplatePanel mtp) throws Exception {
		// Three steps per non-text layer whose first area needs rendering: four layers with two
		// needing render give 6.
		int steps = 0;
		for (Iterator iter = mtp.getLayers().iterator(); iter.hasNext(); ) {
			Layer layer = (Layer)iter.next();
			if (!(layer instanceof TextLayer2) && layer.getFirstArea().shapeArea.needsRender()) {
				steps += 3;
			}
		}
		return steps;
	}
	
	public void applyLayout(File file, boolean swap) {
		// A composite with neither image nor text layers is always swapped, so the new-or-swap
		// prompt is skipped.
		if (!swap && composite != null) {
			swap = !composite.hasImageLayers() && !composite.hasTextLayers();
		}
		editor.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// This local hides the TableLayout field of the same name for the rest of the method.
		DigitalTemplatePanel layout;
		try {
			layout = new DigitalTemplatePanel(this, imageMain.getCurrentProject(), file, true);
		} catch (Exception ex) {
			ex.printStackTrace();
			DialogUtils.showMessage((Component) this,
					(Object) ("<html>There was an error loading your template:<p><p> " + ex.toString()),
					"Error", JOptionPane.ERROR_MESSAGE);
			editor.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			return;
		}
		editor.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		if (composite == null) {
			// Whole sizes are passed without decimals: 8.0 gives "8" and 8.5 gives "8.5".
			newComposite(layout.getTemplateWidth() == (int) layout.getTemplateWidth() ? String.valueOf((int) layout.getTemplateWidth())
					: String.valueOf(layout.getTemplateWidth()),
					layout.getTemplateHeight() == (int) layout.getTemplateHeight() ? String.valueOf((int) layout.getTemplateHeight())
					: String.valueOf(layout.getTemplateHeight()));
			if (composite == null) {
				return;
			}
		} else if (!swap) {
			String message = "<html>Do you want to swap the current template or <p>create a new Composite Image?";
			Object[] options = {"Cancel", "Swap Template", "Create New"};
			// Cancel (0) disposes the loaded layout. Create New (2) opens a new composite first
			// and gives up if none was created. Swap Template (1) applies the layout to the
			// current composite.
			int option = JOptionPane.showOptionDialog(this, message, "New or Swap?",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
			if (option == 0) {
				try {
					layout.disposeTemplate();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return;
			}
			if (option == 2) {
				DigitalTemplatePanel oldComposite = composite;
				newComposite(layout.getTemplateWidth() == (int) layout.getTemplateWidth() ? String.valueOf((int) layout.getTemplateWidth())
						: String.valueOf(layout.getTemplateWidth()),
						layout.getTemplateHeight() == (int) layout.getTemplateHeight() ? String.valueOf((int) layout.getTemplateHeight())
						: String.valueOf(layout.getTemplateHeight()));
				if (oldComposite == composite || composite == null) {
					editor.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					try {
						layout.disposeTemplate();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return;
				}
			}
		}
		// A differing aspect ratio needs the user's consent to stretch the layout.
		if (composite != null && !checkAspectRatio(composite, layout)) {
			editor.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			return;
		}
		editor.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
		File imagesDir = TemplateFiles.getImagesDir(composite);
		File compositeDir = composite.getDirectory();
		try {
			// Shadow and frame files are copied now and masks copied per layer. The composite is
			// written and repainted, then the remaining files are copied on a background thread.
			copyTemplateResources(file.getParentFile(), imagesDir, compositeDir, layout);
			composite.setDescription(XmlUtils.readDescription(file));
			for (Iterator iter = composite.getLayers().iterator(); iter.hasNext(); ) {
				Layer layer = (Layer) iter.next();
				ImageSlot image = layer.getFirstArea();
				if (image != null && image.getMaskFile() != null) {
					TemplateFiles.copyMaskFiles(compositeDir,
							new File(file.getParent() + File.separator + "Masks", image.getMaskFile().getName()),
							image, layer.getShadow());
				}
			}
			saveCanvasToDisk();
			composite.repaint();
			copyTemplateResourcesAsync(file.getParentFile(), imagesDir, compositeDir, layout);
		} catch (Exception ex) {
			ex.printStackTrace();
			DialogUtils.showMessage((Component) this,
					(Object) ("<html>There was an error loading your template:<p><p> " + ex.toString()),
					"Error", JOptionPane.ERROR_MESSAGE);
			editor.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			return;
		}
		editor.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		relayoutCanvas();
	}

	protected void updateNavButtons() {
		// Reflects the tool state's position in the layout history.
		navBackButton.setEnabled(editor.getToolState().hasPrevious());
		navForwardButton.setEnabled(editor.getToolState().hasNext());
	}
	
	public void previousLayout() {
		ImageItem item = imageMain.getCurrentProject().getImageByKey(composite.getImageDataId());
		File file;
		// Both branches step back the same way.
		if (item == null) {
			file = editor.getToolState().previousFile();
		} else {
			file = editor.getToolState().previousFile();
		}
		if (file == null) {
			return;
		}
		DigitalTemplatePanel oldComposite = composite;
		openTemplate(file);
		// If opening failed or the user cancelled, the composite is unchanged and the step back is
		// undone.
		if (oldComposite == composite) {
			editor.getToolState().advance();
		}
	}
	
	public void nextLayout() {
		// No next layout starts a new composite with no preset size.
		File file = editor.getToolState().nextFile();
		if (file == null) {
			newComposite((String) null, (String) null);
			return;
		}
		DigitalTemplatePanel oldComposite = composite;
		openTemplate(file);
		// As in previousLayout, a failed or cancelled open undoes the step forward.
		if (oldComposite == composite) {
			editor.getToolState().retreat();
		}
	}
	
	protected static void copyTemplateResources(File sourceDir, File imagesDir, File compositeDir, DigitalTemplatePanel template) throws IOException {
		// The synchronous pass and copyTemplateResourcesAsync call the same TemplateFiles helpers
		// with their two boolean flags swapped, splitting each copy into two parts. The async pass
		// also copies each layer's image file and layer file.
		for (Iterator iter = template.getLayers().iterator(); iter.hasNext(); ) {
			Layer layer = (Layer) iter.next();
			ImageSlot image = layer.getFirstArea();
			if (layer.getShadow() != null) {
				TemplateFiles.copyHighResFiles(sourceDir, compositeDir, layer.getShadow(), true, false);
			}
			if (image instanceof PlacedImage) {
				TemplateFiles.copyFrameFiles(sourceDir, compositeDir, (PlacedImage) image, true, false);
			}
		}
	}
	
	protected static void copyTemplateResourcesAsync(final File sourceDir, File imagesDir, final File compositeDir, final DigitalTemplatePanel template) throws IOException {
		// Runs at minimum priority. Errors are shown with no parent component, and out-of-memory
		// goes to the template's own editor.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					for (Iterator iter = template.getLayers().iterator(); iter.hasNext(); ) {
						Layer layer = (Layer) iter.next();
						ImageSlot image = layer.getFirstArea();
						if (image != null) {
							TemplateFiles.copyImageFile(sourceDir, compositeDir, image);
						}
						if (layer.getShadow() != null) {
							TemplateFiles.copyHighResFiles(sourceDir, compositeDir, layer.getShadow(), false, true);
						}
						if (image instanceof PlacedImage) {
							TemplateFiles.copyFrameFiles(sourceDir, compositeDir, (PlacedImage) image, false, true);
						}
						TemplateFiles.copyLayerFile(sourceDir, compositeDir, layer);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					DialogUtils.showMessage((Component) null,
							(Object) ("<html>There was an error copying the high-resolutions files <p>necessary to print this template at the lab. Please <p>try to recreate this composite image, and if you <p>continue to have this problem please report the <p>following error to Acme Imaging: <p><p>"
							+ ex), "Error Copying Files", JOptionPane.ERROR_MESSAGE);
				} catch (OutOfMemoryError ex) {
					template.getEditor().handleOutOfMemory();
				}
			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	public void editCrop(ImageItem item, CropMask crop, ImageSlot image) {
		// The instanceof test passes for any non-null editor, so the only case skipped is a null
		// editor, as in template mode.
		if (editor instanceof EditorView) {
			editor.addPhoto(item, crop, image);
		}
	}
	
	private boolean checkAspectRatio(DigitalTemplatePanel current, DigitalTemplatePanel layout) {
		// Exact ratio equality: 8×10 and 16×20 both give 0.8 and pass; 8×10 against 10×8 prompts.
		if (current.getTemplateWidth() / current.getTemplateHeight() == layout.getTemplateWidth() / layout.getTemplateHeight()) {
			return true;
		}
		String message = "<html>The layout you have selected has a different aspect ratio <p>than the image composite you are designing. Do you want to <p>make the layout fit the composite, or cancel?";
		Object[] options = {"Cancel", "Make Template Fit"};
		// Only "Make Template Fit" (index 1) continues; Cancel or closing the dialog returns
		// false.
		return JOptionPane.showOptionDialog(this, message, "Different Aspect Ratios", JOptionPane.YES_NO_OPTION,
				JOptionPane.INFORMATION_MESSAGE, null, options, options[1]) == 1;
	}
	
	public static ToolSettings getToolSettings() {
		return toolSettings;
	}
	
	public CanvasScroller getCanvas() {
		return canvas;
	}
	
	public JPanel getCanvasPanel() {
		return canvasPanel;
	}
	
	public DigitalTemplatePanel getComposite() {
		return composite;
	}
	
	public Preferences getPreferences() {
		return prefs;
	}
	
	public boolean hasTextFocus() {
		// True while any property field has focus; the arrow-key nudges do nothing then, so the
		// keys edit the text.
		if(heightField.hasFocus() || widthField.hasFocus() ||
			xField.hasFocus() || yField.hasFocus() ||
			rotationField.hasFocus() || opacityField.hasFocus())
			return true;
		else
			return false;
	}
	
	public void focusEditor() {
		this.requestFocusInWindow();
	}

	public void mouseMoved(MouseEvent e) {
	}
	
	public void mouseDragged(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		if (composite == null)
			return;
		String name = null;
		Object src = e.getSource();
		if (src instanceof Component) {
			name = ((Component)src).getName();
		}
		// Any press on this panel or its registered widgets first moves focus to the panel.
		focusEditor();
		// A press on the opacity field opens the slider popup, unless a frame layer is selected,
		// since frame layers cannot take opacity.
		if(e.getSource().equals(opacityField)) {
			boolean frameLayerSelected = false;
			ArrayList selectedLayers = composite.getSelectedLayers();
			
			for(int i = 0; i < selectedLayers.size(); i++) {
				if(selectedLayers.get(i) instanceof FrameLayer) {
					DialogUtils.showMessage((Component) editor.getFrame(), 
							(Object) "<html>The opacity cannot be set for a frame layer. <p>", 
							"Error", JOptionPane.WARNING_MESSAGE);
					frameLayerSelected = true;
					break;
				}
			}
			
			if(!frameLayerSelected) {
				showOpacityPopup();
			}
			return;
		}
		// Presses on the tilt buttons only mark a rotation in progress on the composite;
		// mouseReleased clears the mark.
		if (!"rotateimageright".equals(name) 
				&& !"rotateimageleft".equals(name)) {
			if(composite != null) {
				Point p = e.getPoint();
				Point panelLocation = canvasPanel.getLocation();
				Point spLocation = canvas.getScrollPane().getLocation();
				Dimension dim = canvas.getPreferredSize();
				// in add mode only clicks inside the canvas are passed on
				if(!isAddLayerToggled() || p.x - spLocation.x - panelLocation.x >= 0 && p.y - spLocation.y - panelLocation.y >= 0
						&& dim.getWidth() - p.x - panelLocation.x >= 0.0
						&& dim.getHeight() - p.y - panelLocation.y >= 0.0) {
					// The composite receives a copy of the event with fixed coordinates
					// -1000,-1000 and a click count of 1, not the original position.
					MouseEvent ev = new MouseEvent((Component)e.getSource(), e.getID(), e.getWhen(), 
							e.getModifiers(), -1000, -1000, 1, false);
					composite.mousePressed(ev);
				}
			}
		} else if (composite != null) {
			composite.setSelectedFlag(true);
		}
	}
	
	public void mouseReleased(MouseEvent e) {
		String name = null;
		Object src = e.getSource();
		if (src instanceof Component) {
			name = ((Component)src).getName();
		}
		// Releasing a tilt button ends the rotation and marks the composite modified, since
		// repeated clicks have already rotated it.
		if (("rotateimageright".equals(name) 
				|| "rotateimageleft".equals(name)) && composite != null) {
			composite.setSelectedFlag(false);
			composite.setModified(true);
		}
	}

	public void mouseClicked(MouseEvent e) {
		if (composite == null)
			return;
		// Any click on the panel itself, outside the canvas, leaves add mode.
		if(isAddLayerToggled()) {
			setAddMode(false);
		}
	}
	
	public void mouseEntered(MouseEvent e) {
		// Moving the mouse onto the panel closes the effects menu.
		closeEffectsMenu();
		mouseOverCanvas = true;
	}
	
	public void mouseExited(MouseEvent e) {
		mouseOverCanvas = false;
	}
	
	public boolean isMouseOverCanvas() {
		return mouseOverCanvas;
	}

	public void focusGained(FocusEvent e) {
		// Only handled while AppSettings.isToolsCollapsed() is true. Zoom keys are dropped so -
		// and = can be typed, and geometry fields select their text for quick overwrite.
		if(e.getComponent() != null && AppSettings.isToolsCollapsed()) {
			String componentName = e.getComponent().getName();
			
			if(componentName == null) return;

			if(componentName.equals("sizeh") || componentName.equals("sizew") ||
				componentName.equals("sizex") || componentName.equals("sizey")) {
				unregisterZoomKeys();
				JTextField field = (JTextField) e.getComponent();
				String text = field.getText();
				
				if(text != null && !"".equals(text) && field.isVisible()) {
					field.selectAll();
				}
			} else if (componentName.equals("rotation")) {
				unregisterZoomKeys();
			}
		}
	}

	public void focusLost(FocusEvent e) {
		// Zoom keys come back on leaving a geometry or rotation field; registerZoomKeys does
		// nothing if they are already bound. A composite must be open for the geometry branch.
		String componentName = e.getComponent().getName();
		
		if(componentName == null) return;
		
		if(componentName.equals("sizeh") || componentName.equals("sizew") ||
			componentName.equals("sizex") || componentName.equals("sizey")) {
			registerZoomKeys();
			// After typing geometry, the first image area of each non-text selected layer
			// recomputes its shape.
			Iterator iter = composite.getSelectedLayers().iterator();
			while (iter.hasNext()) {
				Object layer = iter.next();
				if (!(layer instanceof TextLayer2))
					((Layer)layer).getFirstArea().updateShape();
			}
			repaint();
			return;
		}
		if (componentName.equals("rotation")) {
			registerZoomKeys();
		}
	}

	public void insertUpdate(DocumentEvent e) {
		handleFieldEdit(e);
	}

	public void removeUpdate(DocumentEvent e) {
		handleFieldEdit(e);
	}

	public void changedUpdate(DocumentEvent e) {
		handleFieldEdit(e);
	}
	
	private void handleFieldEdit(DocumentEvent e) {
		// Every keystroke in a tagged field applies at once, so a partial value such as "1." is
		// applied before the user finishes.
		if(ignoreDocumentEvents) {
			return;
		}
		String property = (String)e.getDocument().getProperty("name");
		
		// Documents without a "name" property are ignored.
		if (property == null || ignoreSliderEvents) {
			return;
		}
		String newValue;
		try {
			newValue = e.getDocument().getText(0, e.getDocument().getLength());
		} catch (BadLocationException ex) {
			DialogUtils.showMessage((Component) editor.getFrame(), 
					(Object) ("<html>There was a problem saving your preferences. <p>" + 
					"Please notify Acme Imaging of the following error : <p><p>" + ex),
					"Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if(property.equals("opacity")) {
			int opacityValue;
			try {
				// Bad opacity text shows a warning; a good value only moves the slider while its
				// popup is open.
				opacityValue = Integer.parseInt(newValue);
			} catch(Exception ex) {
				DialogUtils.showMessage((Component) editor.getFrame(), (Object) "Please use whole numbers only.", "Bad value", JOptionPane.WARNING_MESSAGE);
				return;
			}
			if(opacityDialog != null && opacitySlider != null) {
				opacitySlider.setValue(opacityValue);
			}
		} else if (property.equals("x") || property.equals("y") ||
				property.equals("w") || property.equals("h")) {
			// Geometry edits pass the short property names, which applyLayerGeometry accepts
			// alongside the action commands.
			applyLayerGeometry(property);
		} else if (property.equals("rotation")) {
			if (ignoreDocumentEvents) {
				return;
			}
			// The flag stops showLayerProperties from rewriting this field while it is typed in.
			// Non-numeric text such as a lone "-" is ignored without a message.
			updatingRotation = true;
			try {
				int angle = Integer.parseInt(newValue);
				composite.nudgeSelectedY(angle);
			} catch (NumberFormatException ex) {
				return;
			} finally {
				updatingRotation = false;
			}
		}
	}

	public void deleteSelectedLayers() {
		if (composite != null) {
			composite.deleteSelected();
		}
	}
	
	public void moveLeft(boolean fast) {
		// Nudges do nothing while a property field has focus, so arrow keys move the caret
		// instead.
		if (composite != null && !hasTextFocus()) {
			composite.nudgeLeft(fast);
		}
	}
	
	public void moveRight(boolean fast) {
		if (composite != null && !hasTextFocus()) {
			composite.nudgeRight(fast);
		}
	}
	
	public void moveUp(boolean fast) {
		if(composite != null && !hasTextFocus()) {
			composite.nudgeUp(fast);
		}
	}
		
	public void moveDown(boolean fast) {
		if (composite != null && !hasTextFocus()) {
			composite.nudgeDown(fast);
		}
	}

	public void toggleCustomGuides(boolean value) {
		// The passed value is stored in AppSettings. The effective flag is the grid toggle ANDed
		// with the "CustomGuides" preference, not the passed value.
		AppSettings.setShowCustomGuides(value);
		AppSettings.save();
		setCustomGuides(gridToggle.isSelected() &&
			((Boolean) prefs.get("CustomGuides")).booleanValue());
	}
	
	public void setCustomGuides(boolean value) {
		customGuides = value;
	}
	
	public void toggleLayerGuides(boolean value) {
		// Same pattern as toggleCustomGuides, with the "LayerGuides" preference.
		AppSettings.setShowLayerGuides(value);
		AppSettings.save();
		setLayerGuides(gridToggle.isSelected() &&
			((Boolean) prefs.get("LayerGuides")).booleanValue());
	}
	
	public void setLayerGuides(boolean value) {
		layerGuides = value;
	}
	
	public void toggleSnapToGrid(boolean value) {
		// Same pattern, with the "SnapToGrid" preference.
		AppSettings.setSnapToGrid(value);
		AppSettings.save();
		setSnapToGrid(gridToggle.isSelected() &&
			((Boolean) prefs.get("SnapToGrid")).booleanValue());
	}
	
	public void setSnapToGrid(boolean value) {
		// In studio mode the value is also written to AppSettings and saved.
		if (ImageMain.isStudioMode) {
			snapToGrid = value;
			AppSettings.setSnapToGrid(snapToGrid);
			AppSettings.save();
		} else {
			snapToGrid = value;
		}
	}
	
	public boolean isCustomGuides() {
		return customGuides;
	}
	
	public boolean isLayerGuides() {
		return layerGuides;
	}
	
	public boolean isSnapToGrid() {
		return snapToGrid;
	}
	
	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();

		// Commands from every button, field and the colour chooser arrive here; a null command is
		// ignored.
		if (action == null) {
			return;
		}
		
		if(action.equals("addlayer")) {
			// shift-click adds a layer directly
			if(e.getModifiers() == (InputEvent.BUTTON1_MASK + ActionEvent.SHIFT_MASK)) {
				// Shift-click needs modifiers exactly BUTTON1_MASK + SHIFT_MASK (16 + 1 = 17). It
				// adds a white rectangle at (0.25, 0.25) sized 0.5 × 0.5 and leaves add mode.
				if (composite != null) {
					composite.addRectLayer(new Rectangle2D.Double(0.25, 0.25, 0.5, 0.5), Color.white);
				}
				setAddMode(false);
			} else {
				setAddMode(addLayerToggle.isSelected());
			}
		} else if (action.equals("sizex") ||
			action.equals("sizey") ||
			action.equals("sizew") ||
			action.equals("sizeh")) {
			// Enter in a geometry field applies that field using its action command.
			applyLayerGeometry(action);
		} else if(action.equals("removelayer")) {
			deleteSelectedLayers();
		} else if (action.equals("lock")) {
			toggleLock();
		} else if(action.equals("selecttint")) {
			openTintChooser();
		} else if (action.equals("showopacity")) {
			showOpacityPopup();
		} else 	if (action.equals("text")) {
			if (composite != null) {
				// The text toggle only switches the composite's cursor between text and default.
				if (((JToggleButton)e.getSource()).isSelected()) {
					composite.setCursor(new Cursor(Cursor.TEXT_CURSOR));
				}
				else {
					composite.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			}
		} else if (action.equals("previouslayout")) {
			previousLayout();
		} else if (action.equals("nextlayout")) {
			nextLayout();
		} else if (action.equals("selectbordertint")) {
			openBorderColorChooser();
		} else if (action.equals("selecttint")) {
			openTintChooser();
		} else if (action.equals("rotateimageright")) {
			if (composite != null) {
				// Each repeat of a held tilt button rotates the selection one step, +1 right and
				// -1 left.
				composite.nudgeSelectedX(1);
			}
		} else if (action.equals("rotateimageleft")) {
			if (composite != null) {
				composite.nudgeSelectedX(-1);
			}
		} else if (action.equals("movenudge")) {
			// Nudge mode follows the toggle's selected state, and the composite is repainted to
			// match. A composite must be open.
			nudgeMode = ((JToggleButton)e.getSource()).isSelected();
			composite.repaint();
		} else if (action.equals("movegridoptions")) {
			applyGuideOptions();
		} else if (action.equals("showeffects")) {
			if (effectsDialog != null) {
				closeEffectsMenu();
			} else {
				showEffectsMenu((Component)e.getSource());
			}
		} else if (action.endsWith("showtools")) {
			toggleToolsPanel();
		} else if (action.equals("cancel")) {
		} else if (action.equals("OK")) {
			// "OK" comes from the shared colour chooser, and borderColorMode says which chooser
			// opened it.
			if (borderColorMode) {
				applyBorderColorChoice();
			} else {
				applyTintChoice();
			}
		} else if (action.equals("swapunitofmeasure")) {
			// Flips the unit and redraws the fields in it from the first selected layer. A
			// composite must be open.
			inchesMode = !inchesMode;
			// The fields are rewritten from the first selected layer in the newly selected unit.
			if (composite.getSelectedLayers().size() > 0) {
				refreshFieldsFromFirstLayer();
			}
		}
	}

	public void applyGuideOptions() {
		boolean guideSelected = gridToggle.isSelected();
		// These locals hide the layerGuides and customGuides fields, which this method does not
		// change; the flags go straight to the editor.
		boolean ruler = (Boolean) prefs.get("Ruler");
		boolean layerGuides = (Boolean) prefs.get("LayerGuides");
		boolean customGuides = (Boolean) prefs.get("CustomGuides");
		
		editor.applyFlags(guideSelected, ruler, layerGuides, customGuides);
		
		this.invalidate();
		this.validate();
		this.repaint();
	}

	public void createDefaultGuides() {
		boolean inchesSelected = (Boolean) prefs.get("InchesSelected");
		// The "Value" preference times the composite's pixel size. With inches selected it is
		// divided by the template size: 0.5 × 2000 / 10 gives 100 px. Otherwise 0.05 × 2000 gives
		// 100 px.
		double within = (Double) prefs.get("Value");
		
		double dx = within * composite.getWidth();
		double dy = within * composite.getHeight();
		
		if(inchesSelected) {
			dx = dx / composite.getTemplateWidth();
			dy = dy / composite.getTemplateHeight();
		}
		
		addGuides(dx, dy, 0);
		
		// A bleed margin of -1 skips the bleed guides. Otherwise the margin is always converted
		// per inch, so 0.125 × 2000 / 10 = 25 px, and these guides get type 1 instead of 0.
		if(imageMain.getCurrentLab().getBleedMargin() != -1.0f) {
			double dx2 = imageMain.getCurrentLab().getBleedMargin() * composite.getWidth();
			double dy2 = imageMain.getCurrentLab().getBleedMargin() * composite.getHeight();
			
			addGuides(dx2 / composite.getTemplateWidth(), 
					dy2 / composite.getTemplateHeight(), 1);
		}
		
		invalidate();
		validate();
		repaint();
	}
	
	// adds a vertical (1) and horizontal (0) guide at each edge of the composite
	protected void addGuides(double dx, double dy, int type) {
		// Positions are truncated to int. dx = 100 on a 2000 px composite puts vertical guides at
		// 100 and 1900.
		composite.addGuideLine(new GuideLine(composite, 1, 
				(int) dx, type));
		composite.addGuideLine(new GuideLine(composite, 0, 
				(int) dy, type));
		
		composite.addGuideLine(new GuideLine(composite, 1, 
				(int) (composite.getWidth() - dx), type));
		composite.addGuideLine(new GuideLine(composite, 0, 
				(int) (composite.getHeight() - dy), type));
	}

	public void showEffectsMenu(Component source) {
		// The menu is an undecorated dialog. Its checkboxes are named so itemStateChanged opens or
		// closes the matching window, and they start checked when that window is visible.
		effectsDialog = new JDialog(editor.getFrame());
		ComponentUtils.setUndecorated(effectsDialog, true);
		JPanel menu = new JPanel(new GridLayout(0, 1));
		JCheckBox checkbox = new JCheckBox("Shadows...");
		checkbox.setName("shadowwindow");
		boolean selected = false;
		if (shadowWindow != null && shadowWindow.isVisible()) {
			selected = true;
		}
		checkbox.setSelected(selected);
		checkbox.addItemListener(this);
		checkbox.setFocusable(false);
		menu.add(checkbox);
		checkbox = new JCheckBox("Masks...");
		checkbox.setName("maskwindow");
		selected = false;
		if (maskWindow != null && maskWindow.isVisible()) {
			selected = true;
		}
		checkbox.setSelected(selected);
		checkbox.addItemListener(this);
		checkbox.setFocusable(false);
		menu.add(checkbox);

		menu.setBorder(new EtchedBorder());
		effectsDialog.getContentPane().add(menu);

		// Shown just under the effects button, one pixel higher on the Mac OS version that
		// AppSettings.onMacOs103 flags.
		Point p = source.getLocationOnScreen();
		p.y += source.getHeight();
		if (AppSettings.onMacOs103) {
			p.y--;
		}
		effectsDialog.setResizable(false);
		effectsDialog.pack();
		effectsDialog.setLocation(p.x, p.y);
		effectsDialog.setVisible(true);
	}
	
	public void closeEffectsMenu() {
		if (effectsDialog != null) {
			effectsDialog.dispose();
			effectsDialog = null;
		}
	}
	
	public void toggleShadowWindow(boolean visible) {
		if (visible && composite != null) {
			// The new window is offset below a visible mask window by that window's height plus 5
			// px.
			shadowWindow = new ShadowSettingsDialog(imageMain.getCurrentProject(),
				composite, 
				(maskWindow != null && maskWindow.isVisible()) ? maskWindow.getHeight() + 5 : 0);
			shadowWindow.setVisible(true);		
		} else if (shadowWindow != null) {
			if (maskWindow != null) {
				maskWindow.isVisible();
			}
			// Hiding disposes the window and clears the field; a later show builds a new one.
			shadowWindow.dispose();
			shadowWindow = null;
		}
	}
	
	public void toggleMaskWindow(boolean visible) {
		if (visible && composite != null) {
			if (shadowWindow != null && shadowWindow.isVisible()) {
				// The same stacking as the shadow window: placed below a visible shadow window
				// with a 5 px gap.
				maskWindow = new MaskWindow(composite, 
					shadowWindow.getHeight() + 5);
			} else {
				maskWindow = new MaskWindow(composite, 0);
			}
			maskWindow.setVisible(true);
		} else if (maskWindow != null) {
			if (shadowWindow != null) {
				shadowWindow.isVisible();
			}
			maskWindow.dispose();
			maskWindow = null;
		}
	}

	public void toggleRuler(boolean value) {
		// The value is stored in AppSettings. The ruler shows only if the grid toggle is selected
		// and the "Ruler" preference is on.
		AppSettings.setShowRuler(value);
		AppSettings.save();
		setRulerVisible(gridToggle.isSelected() &&
				((Boolean) prefs.get("Ruler")).booleanValue());
	}

	public void setRulerVisible(boolean state) {
		// A ruler changes the canvas size, so the canvas is laid out again.
		canvas.setRulerVisible(state);
		if (composite != null) {
			composite.repaint();
		}
		relayoutCanvas();
	}

	public void relayoutCanvas() {
		// Old scroll values are taken before any change so the view can be recentred afterwards.
		int oldScrollMaxX = lastScrollMaxX;
		int oldScrollMaxY = lastScrollMaxY;
		int oldScrollX = scrollX;
		int oldScrollY = scrollY;
		
		JScrollPane sp = canvas.getScrollPane();
		Point spLocation = sp.getLocation();
		JScrollBar scrollBarH = sp.getHorizontalScrollBar();
		JScrollBar scrollBarV = sp.getVerticalScrollBar();
		Dimension dim = canvas.getPreferredSize();
		Dimension visibleSize = canvasPanel.getSize();
		Point newLocation = new Point(spLocation);
		Dimension newSize = new Dimension(dim);
		boolean showScrollbars = false;
		// A canvas larger than the visible panel is cut to the panel size and placed at the
		// origin. For example, 3000×2000 in a 1200×900 panel becomes 1200×900.
		if (dim.getWidth() > visibleSize.getWidth()) {
			newLocation.x = 0 ;
			newSize.width = visibleSize.width;
			showScrollbars = true;
		}
		if (dim.getHeight() > visibleSize.getHeight()) {
			newLocation.y = 0;
			newSize.height = visibleSize.height;
			showScrollbars = true;
		}
		// Outside Mac, 25 px is added for scroll bars, but the size never exceeds the panel: 1225
		// becomes 1200.
		if(showScrollbars && !AppSettings.isMac) {
			newSize.height += 25;
			newSize.width += 25;
			newSize.height = newSize.height > visibleSize.height ? visibleSize.height : newSize.height;
			newSize.width = newSize.width > visibleSize.width ? visibleSize.width : newSize.width;
		}
		
		sp.setLocation(newLocation);
		canvas.setCanvasSize(newSize);
		canvas.revalidate();
		this.invalidate();
		this.validate();
		
		// Text layers reposition after the canvas is resized.
		if (composite != null) {
			Iterator lIter = composite.getLayers().iterator();
			while (lIter.hasNext()) {
				Layer imageLayer = (Layer)lIter.next();
				
				if (imageLayer instanceof TextLayer2) {
					((TextLayer2)imageLayer).getTextStyle().updatePosition();
				}
			}
		}
		
		repaint();

		if (!showScrollbars) {
			sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			lastScrollMaxX = 0;
			lastScrollMaxY = 0;
		} else {
			sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			// Integer division: 3000 / 1200 = 2 gives a 20 px unit increment. A canvas smaller
			// than the view would give 0.
			scrollBarH.setUnitIncrement((dim.width / sp.getSize().width) * 10);
			scrollBarV.setUnitIncrement((dim.height / sp.getSize().height) * 10);
			if (oldScrollMaxX == 0) {
				scrollBarH.setValue(0);
				scrollBarV.setValue(0);
			} else {
				// keep the same point centred after the size change
				Dimension viewSize = sp.getSize();
				// The old centre point is scaled by the change in scroll maximum. Example: max
				// 3000 to 6000, view 1200, old scroll 900 gives centre 1500, then 3000, so new
				// scroll 2400.
				Point center = new Point(oldScrollX + (viewSize.width / 2), oldScrollY + (viewSize.height / 2));
				double ratioH = (double)scrollBarH.getMaximum() / oldScrollMaxX;
				double ratioV = (double)scrollBarV.getMaximum() / oldScrollMaxY;
				scrollBarH.setValue((int)((center.x * ratioH) - (viewSize.width / 2)));
				scrollBarV.setValue((int)((center.y * ratioV) - (viewSize.height / 2)));
			}
			// Stored for the next relayout's ratio. The no-scroll-bar branch stores 0, so the next
			// time scroll bars appear the view starts at the top left.
			lastScrollMaxX = scrollBarH.getMaximum();
			lastScrollMaxY = scrollBarV.getMaximum();
		}
	}
	
	public boolean hasScrollbars() {
		return canvas.hasScrollbars();
	}

	public synchronized void zoomIn() {
		// Doubles up to 4 and records the old value so showMemoryError can roll back. Synchronized
		// on the same lock as the save flags.
		if (composite != null && zoom < MAX_ZOOM) {
			previousZoom = zoom;
			zoom = zoom * 2f;
			relayoutCanvas();
			editor.refreshView();
		}
	}

	public synchronized void zoomOut() {
		// Halves down to 0.25, with the same rollback value.
		if (composite != null && zoom > MIN_ZOOM) {
			previousZoom = zoom;
			zoom = zoom / 2f;
			relayoutCanvas();
			editor.refreshView();
		}
	}
	
	public synchronized boolean setZoom(float value) {
		// Needs (int)(8 / value) to be even: 0.25 gives 32, 1 gives 8 and 3 gives 2 (all
		// accepted), while 1.5 gives 5 (rejected). previousZoom is not updated here and the editor
		// view is not refreshed.
		if (composite != null && value >= MIN_ZOOM && value <= MAX_ZOOM && (int)(8f / value) % 2 == 0) {
			this.zoom = value;
			relayoutCanvas();
			return true;
		}
		return false;
	}

	public float getZoom() {
		return zoom;
	}
	
	public void stateChanged(ChangeEvent e) {
		// Every selected layer gets the slider value as opacity (45 becomes 0.45), and the field
		// echoes it. Programmatic moves are skipped through ignoreSliderEvents.
		if(ignoreSliderEvents) {
			return;
		}
		int newValue = ((JSlider) e.getSource()).getValue();
		Iterator itr = composite.getSelectedLayers().iterator();
		while(itr.hasNext()) {
			Layer layer = (Layer)itr.next();
			layer.setOpacity((float)(newValue / 100.0));
		}
		opacityField.setText(String.valueOf(newValue));
		composite.repaint();
	}

	public void itemStateChanged(ItemEvent e) {
		// Disabled while the border combo is set from a layer, so showing a layer does not change
		// its border.
		if(!itemEventsEnabled) {
			return;
		}

		Component src = (Component)e.getSource();
		String name = src.getName();
		Object item = e.getItem();
		if (name != null) {
			if (name.equals("combobordersize")) {
				// A JComboBox selection change fires DESELECTED for the old item and then SELECTED
				// for the new one, and both arrive here. Only the SELECTED event sets the width.
				if (e.getStateChange() != ItemEvent.SELECTED) {
					return;
				}
				float size = Float.parseFloat((String)item);
				Iterator itr = composite.getSelectedLayers().iterator();
				while(itr.hasNext()) {
					Layer layer = (Layer)itr.next();
					layer.setAreasAlpha(size);
				}
				composite.repaint();
				editor.getFrame().validate();
				editor.getFrame().repaint();
				composite.setModified(true);
				saveCanvasToDisk();
				return;
			}
			if (name.equals("shadowwindow")) {
				// The effects-menu checkboxes open or close the matching window.
				toggleShadowWindow(((AbstractButton)src).isSelected());
			} else if (name.equals("maskwindow")) {
				// Masks are refused on the two older Mac OS versions flagged in AppSettings.
				if (!AppSettings.onMacOs102 && !AppSettings.onMacOs103) {
					toggleMaskWindow(((AbstractButton)src).isSelected());
				} else {
					DialogUtils.showMessage((Component) this, 
							(Object) ("<html>Image masks are currently not available for use in Mac OS 10.2.X and" +
							"<p>10.3.X. Please upgrade to 10.4 and this feature will be functional. <p>"),
							"Image Masks Not Available", JOptionPane.WARNING_MESSAGE);
				}
			}
		}
	}

	public void componentResized(ComponentEvent e) {
		// Any resize lays the canvas out again, resetting its size and scroll bars.
		relayoutCanvas();
	}

	public void componentHidden(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {
	}

	public void handleOutOfMemory() {
		// Reports without the closing variant; saveIfNeeded and the background threads call this.
		showMemoryError(false);
	}
	
	public synchronized void showMemoryError(boolean closing) {
		String msg = null;
		String title = null;
		// The message depends on the phase: a failed save keeps the composite marked modified, a
		// failed thumbnail only clears its flag, and a failed zoom restores the previous zoom and
		// lays out again. With none of these, nothing is shown.
		System.gc();
		if (saving) {
			title = "Unable to Save Composite";
			msg = 
					"<html>There is not enough available memory to save the current composite. <p>" +
					"The program will now try to free up more memory, so future attempts may <p>" +
					"work, but it is not guaranteed. <p>";
			composite.setModified(true);
			saving = false;
		} else if (thumbnailing) {
			title = "Error Updating Thumbnail";
			msg =
					"<html>There was not enough memory to update this composite's thumbnail <p>" +
					"image. The program will now try to free up more memory, so future <p>" +
					"attempts may work, but it is not guaranteed. Please note that the <p>" +
					"composite information was saved successfully, so you should not <p>" +
					"loose any of your modifications. <p>";
			thumbnailing = false;
		} else if (zoom != previousZoom) {
			title = "Zoom Operation Failed";
			msg = 
					"<html>There is not enough available memory to perform the requested zoom <p>" +
					"operation. The program will now try to free up more memory, so future <p>" +
					"attempts may work, but it is not guaranteed. <p>";
			zoom = previousZoom;
			relayoutCanvas();
		}
		if (msg != null) {
			String fullMsg;
			if (AppSettings.isMac) {
				fullMsg = msg + 
						"If you wish to allocate more memory to Digital Studio and know how <p>" +
						"to edit a program's Info.plist file, please do so. For assistance on <p>" +
						"this topic please contact our customer support (contact information <p>" +
						"available at http://www.acme-imaging.example). <p>";
			} else {
				fullMsg = msg + 
						"For help with this problem, please go to our support page or contact our " +
						"<p>customer support (contact information available at www.acme-imaging.example).";
			}
			// Both branches show the same message; closing only chooses which showMessage overload
			// is called.
			if (closing) {
				DialogUtils.showMessage(this, fullMsg, title, JOptionPane.WARNING_MESSAGE);
			} else {
				DialogUtils.showMessage((Component)this, (Object) fullMsg, title, JOptionPane.WARNING_MESSAGE);
			}
		}
		System.gc();
		
		// Set in every case, so a save that hit out-of-memory reports failure even when no message
		// was shown.
		memoryError = true;
	}

	public void setCanvasColors(int background, int foreground) {
		canvas.setColors(background, foreground);
	}
	
	/**
	 * Text for the locate dialog's cancel confirmation: option 0 keeps locating and option 1
	 * cancels the PSD export.
	 */
	private class LocateImageText implements ImportDialog.CancelDialogText {
		public static final int CONTINUE_OPTION = 0;
		public static final int CANCEL_OPTION   = 1;

		private LocateImageText() {
		}

		public String getTitle() {
			return "Cancel Renaming?";
		}

		public String getMessage() {
			return "Are you sure you want to cancel?\n" +
				"By cancelling, the High-Res Original image\n" +
				"file will not be located. As a result, the\n" +
				"process of saving this composite to a PSD\n" +
				"file will be cancelled.";
		}
		
		public String[] getOptions() {	
			return new String[] { "Continue locating file", "Cancel" } ;
		}
		
		public int getDefaultOption() {
			return 0;
		}

		public int getCancelOption() {
			return 0;
		}
	}
	
	/**
	 * Subclasses Thread, but every use in this class calls run() directly, so the write happens on
	 * the caller's thread.
	 */
	private class SaveCanvas extends Thread {
		private SaveCanvas() {
		}

		public void run() {
			try {
				// One serialised Document is both pushed as the undo snapshot and written to the
				// file, so the newest snapshot always matches the disk outside template mode.
				Document doc = composite.toXml(true, true);
				if (!templateMode) {
					pushUndoState(doc);
				}
				OutputStream out = new FileOutputStream(composite.getTemplateFile());
				XmlDocument xmlDoc = (XmlDocument)doc;
				try {
					xmlDoc.write(out);
					out.flush();
				} finally {
					out.close();
				}
				// When the parent template name contains a particular marker text, a one-byte file
				// named "jt" is written into the composite folder; a failure there is only logged.
				String templateName = composite.getParentTemplateName();
				if(templateName != null && templateName.indexOf("Jostens Gallery") != -1) {
					try {
						OutputStream markerOut = new FileOutputStream(new File(composite.getDirectory(), "jt"));
						markerOut.write(4);
						markerOut.flush();
						markerOut.close();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			} catch (Exception ex) {
				// A failed write is only logged; out-of-memory goes to handleOutOfMemory, which
				// marks a running save as failed.
				ex.printStackTrace();
			} catch (OutOfMemoryError ex) {
				handleOutOfMemory();
			}
		}
	}
}
