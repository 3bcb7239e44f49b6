/*
 * Shows and edits a composite template as a Swing panel holding an ordered list of layers, a
 * separate list of client-only layers and a set of guide lines. These are painted in that order
 * and written back as a DigitalTemplate XML element. Construction either starts a blank template
 * with one full-size white layer or parses XML through loadTemplate, which reads the header
 * fields, sizes the panel and builds each layer by its LayerType. Mouse, popup-menu and nudge
 * methods change the selection and layer geometry, and most edits set the modified flag and call
 * notifyEditor, which has the editor save the canvas to disk. Drag and drop swaps pictures between
 * image slots, and registered LayersUpdated listeners hear of added, removed and reordered layers.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.ItemTransferable;
import com.torberel.client.DragDropHandler;
import com.torberel.client.ComponentUtils;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.OrderContext;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.CropMask;
import com.torberel.utils.DragAndDrop;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.MouseInputListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The panel is its own drop-handler callback, drag source, drag-source listener, mouse listener
 * and popup-menu action listener, so every kind of input comes back to this one instance and its
 * shared fields.
 */
public class DigitalTemplatePanel extends JPanel implements
	DragDropHandler.AlbumImageDropped,
	DragDropHandler.DnDListener,
	DragGestureListener,
	DragSourceListener,
	DragAndDrop.DnDSource,
	MouseInputListener,
	ActionListener {
	
	/**
	 * Always written as the Version element by toXml, and the threshold below which a loaded
	 * template with text layers triggers the position warning.
	 */
	public static final String TEMPLATE_VERSION = "1.6";
	/**
	 * Screen heights are scaled against this many pixels: toScreenHeight multiplies by the panel
	 * height divided by 470, so on a 940-pixel-high panel a template height of 12 becomes 24.
	 */
	public static final float REFERENCE_SIZE = 470F;
	public static final float BASE_HEIGHT = REFERENCE_SIZE;
	/**
	 * Codes taken by alignSelected and chosen by the Align Layers menu commands.
	 */
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_RIGHT = 1;
	public static final int ALIGN_TOP = 2;
	public static final int ALIGN_BOTTOM = 3;
	public static final String DEFAULT_PRINT_SIZE_KEY = "DefaultPrintSize";
	/**
	 * Distance in pixels within which a click counts as hitting a guide line in guideLineAt.
	 */
	private static final int SNAP_TOLERANCE = 3;
    
	/**
	 * Layers in paint order. Index 0 is painted first and so lies at the bottom, while layerAt and
	 * the other hit tests search from the end, so the last entry is the topmost layer.
	 */
	protected ArrayList layers = new ArrayList();	
	/**
	 * Layers kept for display only. They are painted after the guide lines, written after the
	 * normal layers, and never searched by the hit tests or the selection methods.
	 */
	private ArrayList clientOnlyLayers = new ArrayList();
	/**
	 * Guide lines without duplicates, kept so by addGuideLine; besides being drawn they are snap
	 * targets in getSnapBounds.
	 */
	private Collection guideLines = new ArrayList();
	
	private String description = null;
	protected String templateId = null;
    private File directory = null;	
    protected String parentTemplateName = null;
	
	protected double templateWidth = 0d;
	protected double templateHeight = 0d;
    private OrderContext defaultPrintSize = null;
    protected String layerId = "";
    protected ImageProject context = null;
    /**
     * Side length of a square that replaces the editor canvas size in computePreferredSize; -1
     * means no override.
     */
    private int sizeOverride = -1;
    /**
     * Set by most edits and read through isModified; the file-loading constructors clear it once
     * loading is done.
     */
    protected boolean modified = false;
    /**
     * Overwritten by every constructor, either with TEMPLATE_VERSION or with the Version element
     * read in loadTemplate.
     */
    private String version = "1.0";
    private String imageDataId = "";
    
    /**
     * Identity kept across saves: read from OrigTempID, falling back to the template's own ID when
     * that element is blank.
     */
    protected String origTemplateId = null;
    
    /**
     * Current selection in the order layers were selected. The first entry is the reference for
     * alignSelected, and the last is the starting point for selectNext and selectPrevious.
     */
    private ArrayList selectedLayers = new ArrayList();
    /**
     * Guide line being dragged. Setting it through setActiveGuideLine clears the layer selection,
     * and selecting layers clears it again.
     */
    private GuideLine activeGuideLine = null;
	/**
	 * Slot highlighted under an ongoing drag. It is cleared when the drag exits, when it ends, and
	 * when the pointer leaves every slot.
	 */
	private ImageSlot hoveredElement = null;        
	
	protected TemplateEditor editor = null;
	/**
	 * Slot a drag from this panel started in, recorded by getPayloadsAt. A drop onto another slot
	 * gives it that slot's old picture; a drop outside any slot empties it.
	 */
	private ImageSlot dragSourceElement = null;

	/**
	 * Layer and slot under the pointer when the popup menu was built, read later by the Remove
	 * Layer, Remove Image and Allow Image commands.
	 */
	private Layer menuLayer = null;
    private ImageSlot menuElement = null;
    
    private boolean mouseInside = false;   
    
    private ArrayList layersListeners = new ArrayList();
    
    /**
     * canDragStart becomes true again only when the last drag has both ended (dragFinished, set in
     * dragDropEnd) and been handled by onImagesDropped (dragAllowed), so a new drag cannot begin
     * while either step is still pending.
     */
    private boolean canDragStart = true;
    private boolean dragFinished = true;
    private boolean dragAllowed = true;
    
    private boolean exporting = false;
    /**
     * True while renderImage or renderFullImage runs; reset in their finally blocks.
     */
    private boolean rendering = false;
    
    /**
     * Set by a press that is not a popup trigger and cleared on release; mouseDragged ignores
     * motion while it is false.
     */
    private boolean mouseDown = false;
    
    //CONSTRUCTORS
    
    public DigitalTemplatePanel(ImageProject context, TemplateEditor editor) {
    	// Starts a new template. Its ID is the current time in milliseconds, and a folder named by
    	// that ID is created at once under the editor's template folder.
    	this.context = context;
    	this.editor = editor;
    	templateId = String.valueOf(System.currentTimeMillis());
    	this.directory = new File(editor.getTemplateFolder(), templateId);	
        version = TEMPLATE_VERSION;
    	directory.mkdirs();
    	initUi();
        // A single white layer covering the whole canvas acts as the background, with its border
        // width set to 0; bounds are fractions of the canvas, so 0,0,1,1 covers all of it.
        addRectLayer(new  Rectangle2D.Double(0, 0, 1, 1), Color.white);
        ((Layer) layers.get(0)).getFirstArea().setBorderWidth(0);
    }
    
    public DigitalTemplatePanel(TemplateEditor editor, ImageProject context,
    		File file) throws Exception {
    	// Client-only layers are loaded unless the application runs as the template designer.
    	this(editor, context, file, !ImageMain.isTemplateDesigner);
    }
    
    public DigitalTemplatePanel(TemplateEditor editor, ImageProject context, 
    		File file, boolean clientOnly) throws Exception {
    	
		this.context = context;
    	this.editor = editor;
    	// Files named by the layers are later resolved against the XML file's folder through
    	// resolveFile.
    	this.directory = file.getParentFile();
    	this.version = TEMPLATE_VERSION;
    	initUi();
    	Document dom = XmlUtils.parseXml(file);
    	NodeList nodes = dom.getElementsByTagName("DigitalTemplate");
    	// Only the first DigitalTemplate element in the file is used.
    	Element element = (Element) nodes.item(0); 	
    	loadTemplate(element, false, clientOnly);
    	// Cleared after loading, so a template that has just been opened counts as unchanged.
    	this.modified = false;
    }
    
    public DigitalTemplatePanel(TemplateEditor editor,
            ImageProject context, File file, int size) throws Exception {
    	
    	this(editor, context, file, size, !ImageMain.isTemplateDesigner);
    }
    
    public DigitalTemplatePanel(TemplateEditor editor,
    		ImageProject context, File file, int size, boolean clientOnly) throws Exception {
    	
		this.context = context;
    	this.editor = editor;
    	this.directory = file.getParentFile();
    	// With a forced size, computePreferredSize fits the template into a size-by-size square
    	// instead of the editor canvas.
    	this.sizeOverride = size;
    	this.version = TEMPLATE_VERSION;
    	initUi();
    	Document dom = XmlUtils.parseXml(file);
    	NodeList nodes = dom.getElementsByTagName("DigitalTemplate");
    	Element element = (Element) nodes.item(0); 	
    	loadTemplate(element, false, clientOnly);
    	this.modified = false;
    }
    
    public DigitalTemplatePanel(TemplateEditor editor,
    		ImageProject context, Element element) throws Exception {
    	this(editor, context, element, !ImageMain.isTemplateDesigner);
    }
    
    public DigitalTemplatePanel(TemplateEditor editor,
    		ImageProject context, Element element, boolean clientOnly) throws Exception {
    	
		this.context = context;
    	this.editor = editor;
    	this.version = TEMPLATE_VERSION;
    	initUi();
    	// No directory is set here, so until setDirectory is called resolveFile uses file names
    	// exactly as given.
    	loadTemplate(element, false, clientOnly);
    }
    
    /**
     * Skips initUi, so this panel gets no mouse, drag-and-drop or tooltip wiring, and its layers
     * are built with useCanvasSize set.
     */
    private DigitalTemplatePanel(Element element, TemplateEditor editor, boolean clientOnly) throws Exception {
    	this.editor = editor;
    	this.context = ImageMain.instance.getCurrentProject();
    	loadTemplate(element, true, clientOnly);
    }
    
    private DigitalTemplatePanel(Element element, TemplateEditor editor, 
			double width, double height, boolean clientOnly) throws Exception {
		
    	this.editor = editor;
    	this.context = ImageMain.instance.getCurrentProject();
    	loadTemplate(element, true, clientOnly);
    	// The explicit size is applied after loading and replaces the TemplateWidth and
    	// TemplateHeight read from the element.
    	setTemplateWidth(width);
    	setTemplateHeight(height);
    }
    
    public static DigitalTemplatePanel fromElement(Element element, 
    		TemplateEditor editor, boolean clientOnly) throws Exception {
    	
    	DigitalTemplatePanel panel = new DigitalTemplatePanel(element, editor, clientOnly);
    	return panel;
    }
    
	public static DigitalTemplatePanel fromFile(File file, TemplateEditor editor,
			double width, double height, int size) throws Exception {
		
		// Always loaded without client-only layers, whatever the designer mode.
		DigitalTemplatePanel panel = new DigitalTemplatePanel(editor,
				ImageMain.instance.getCurrentProject(), file, false);
		// The pixel size is the template size times the size factor; an 8 by 10 template at 50
		// gives a 400 by 500 panel.
		panel.setSize(new Dimension((int) Math.round(width*size), (int) Math.round(height*size)));
		// Once the template size is set, the bottom layer's base bounds are reset to cover the
		// whole template, 0,0,1,1 in fractions.
		panel.setTemplateWidth(width);
		panel.setTemplateHeight(height);
		((Layer) panel.getLayers().get(0)).setBaseBounds(new Rectangle2D.Double(0, 0, 1, 1));
		return panel;
	}
	
	public static DigitalTemplatePanel fromElementSized(Element element, 
			TemplateEditor editor, double width, double height) throws Exception {
		
		return new DigitalTemplatePanel(element, editor, width, height, false);
	}
	
	public static DigitalTemplatePanel createBlank(ImageProject context, 
			TemplateEditor editor, double width, double height, int size) throws Exception {
		
		DigitalTemplatePanel panel = new DigitalTemplatePanel(context, editor);
		// Sized as in fromFile, with the default white background layer stretched over the whole
		// template.
		panel.setSize(new Dimension((int) Math.round(width*size), (int) Math.round(height*size)));
		panel.setTemplateWidth(width);
		panel.setTemplateHeight(height);
		((Layer) panel.getLayers().get(0)).setBaseBounds(new Rectangle2D.Double(0, 0, 1, 1));
		return panel;
	}
	
	
	//LAYER LISTENERS
	
	public void addLayersListener(LayersUpdated listener) {
		this.layersListeners.add(listener);
	}
	
	public void removeLayersListener(LayersUpdated listener) {
		this.layersListeners.remove(listener);
	}
	
	/**
	 * Listeners are called in registration order on the calling thread; the remaining fire methods
	 * work the same way.
	 */
	public void fireLayerAdded(Layer layer) {
		for (Iterator iter = layersListeners.iterator(); iter.hasNext();) {
			LayersUpdated l = (LayersUpdated) iter.next();
			l.onLayerAdded(layer);
		}
	}
	
	public void fireLayerRemoved(Layer layer) {
		for (Iterator iter = layersListeners.iterator(); iter.hasNext();) {
			LayersUpdated l = (LayersUpdated) iter.next();
			l.onLayerRemoved(layer);
		}
	}
	
	public void fireLayersReordered(ArrayList layers) {
		for (Iterator iter = layersListeners.iterator(); iter.hasNext();) {
			LayersUpdated l = (LayersUpdated) iter.next();
			l.onLayersReordered(layers);
		}
	}
	
	public void fireLayersReplaced(ArrayList layers) {
		for (Iterator iter = layersListeners.iterator(); iter.hasNext();) {
			LayersUpdated l = (LayersUpdated) iter.next();
			l.onLayersReplaced(layers);
		}
	}
	
	/**
	 * Unlike the other fire methods, this one skips null entries in the listener list.
	 */
	public void fireSelectionChanged(ArrayList layers) {
		for (Iterator iter = layersListeners.iterator(); iter.hasNext();) {
			LayersUpdated l = (LayersUpdated) iter.next();
			if (l != null) {
				l.onSelectionChanged(layers);
			}
		}
	}
	
	
	//MESC INITIALIZATION METHODS
	
	protected void initUi() {
		// Registration with the shared ToolTipManager is what makes Swing ask this panel for
		// getToolTipText.
		setBackground(Color.white);		
		setupDragAndDrop();		
		addMouseListener(this);
		addMouseMotionListener(this);
		ToolTipManager.sharedInstance().registerComponent(this);
	}
	
	private void loadTemplate(Element element, boolean useCanvasSize, boolean clientOnly) throws Exception {
    	// Reads the header fields by tag name through XmlUtils, then sizes the panel, builds the
    	// normal layers, optionally the client-only layers, and finally the guide lines.
    	templateId = XmlUtils.getElementText(element, "ID");
    	description = XmlUtils.getElementText(element, "Description");
    	imageDataId = XmlUtils.getElementText(element, "ImageDataID");
    	version = XmlUtils.getElementText(element, "Version");
        // A missing or non-numeric width or height makes parseDouble throw, which aborts the whole
        // load.
        templateWidth = Double.parseDouble(XmlUtils.getElementText(element, "TemplateWidth"));
    	templateHeight = Double.parseDouble(XmlUtils.getElementText(element, "TemplateHeight"));
    	layerId = XmlUtils.getElementText(element, "LID");
    	
    	origTemplateId = XmlUtils.getElementText(element, "OrigTempID");
    	if (origTemplateId == null || origTemplateId.equals(""))
    		origTemplateId = XmlUtils.getElementText(element, "ID");
    	
    	parentTemplateName = XmlUtils.getElementText(element, "ParentTemplateName");
    	String defaultPrintSizeKey = XmlUtils.getElementText(element, DEFAULT_PRINT_SIZE_KEY);
    	// The default print size is looked up in the project's lab only when the element carries
    	// the key.
    	if (defaultPrintSizeKey != null)
    		defaultPrintSize = context.getLab().findSizeById(defaultPrintSizeKey);
    	// The panel is sized from the width-to-height ratio before any layer is built.
    	setSize(computePreferredSize());
    	
    	loadLayers(element, useCanvasSize, false);
    	// Client-only layers and the text-position warning only apply when clientOnly is set.
    	if (clientOnly) {
    		loadLayers(element, useCanvasSize, true);
    		showTextPositionWarning();
    	}
    	
    	loadGuideLines(element);
    }
	
	private void showTextPositionWarning() {
		// getVersionNumber falls back to 1.0 when the version is missing, so such templates are
		// also checked for text layers.
		if (getVersionNumber() < 1.6) {
			boolean hasText = false;
			for (Object oLayer : getLayers())
				if (oLayer instanceof TextLayer2) {
					hasText = true;
					break;
				}
				
			if (hasText) {
				JOptionPane.showMessageDialog(getEditor(), "<html>Please review the position of your text layers." +
						"<br><br>The latest version of the Composite Designer improved the accuracy " +
						"<br>of the text layer positioning, however the new position may be slighly " +
						"<br>different than the old position. Please update the text layers as " +
						"<br>needed and then save the composite.", 
						"Review Text Layer Positions", JOptionPane.INFORMATION_MESSAGE);
				// Raising the in-memory version means getVersionNumber reports the current number
				// from now on; toXml writes TEMPLATE_VERSION in any case.
				version = TEMPLATE_VERSION;
				
			}
		}
		
	}

	private void loadLayers(Element element, boolean useCanvasSize, boolean clientOnly) throws Exception {
		// getElementsByTagName searches all descendants, not only direct children, so matching
		// elements anywhere below the given node are loaded.
		NodeList layerNodes = element.getElementsByTagName(clientOnly ? "ClientOnlyLayer" : "Layer");
    	loadLayerNodes(layerNodes, useCanvasSize, clientOnly);
	}
	
	private void loadLayers(Document document, boolean useCanvasSize, boolean clientOnly) throws Exception {
		NodeList layerNodes = document.getElementsByTagName(clientOnly ? "ClientOnlyLayer" : "Layer");
    	loadLayerNodes(layerNodes, useCanvasSize, clientOnly);
	}
	
	private void loadGuideLines(Element element) {
		NodeList guideNodes = element.getElementsByTagName("GuideLine");    	
    	// Each GuideLine element is rebuilt by GuideLine.load; addGuideLine ignores null results
    	// and lines that are already present.
    	int len = guideNodes.getLength();
    	for (int i = 0; i < len; i++) {
    		Node node = guideNodes.item(i);
    		if (node instanceof Element) {
    			addGuideLine(GuideLine.load((Element)node, this));
    		}
    	}
	}
	
	private void loadLayerNodes(NodeList layerNodes, boolean useCanvasSize, boolean clientOnly) throws Exception {
    	int len = layerNodes.getLength();
    	for (int i = 0; i<len; i++) {
    		Node node = layerNodes.item(i);
    		if(node instanceof Element) {
    			loadLayer((Element)node, useCanvasSize, clientOnly);
    		}
    	}
	}
	
	/**
	 * An unknown or missing LayerType becomes a plain Layer.
	 */
	private Layer createLayer(Element element, boolean useCanvasSize, boolean clientOnly) throws Exception {
		Layer l = null;
    	String layerType = XmlUtils.getElementText(element, "LayerType");
    	// The constant is compared first, so a null LayerType falls through to the plain Layer
    	// case without throwing.
    	if ("type-frame".equals(layerType)) {
    		l = new FrameLayer(this, context, element, useCanvasSize, clientOnly);
    	} else if ("type-text".equals(layerType)) {
    		l = new TextLayer2(this, context, element, useCanvasSize, clientOnly);
    	} else {
    		l = new Layer(this, context, element, useCanvasSize, clientOnly);
    	}
    	
    	return l;
	}
	
	public void loadLayer(Element element, boolean useCanvasSize, boolean clientOnly) throws Exception {
    	Layer l = createLayer(element, useCanvasSize, clientOnly);
    	// Client-only layers are not added as mouse-motion listeners, unlike normal layers.
    	if (clientOnly) {
    		clientOnlyLayers.add(l);
    	} else {
    		layers.add(l);
    		addMouseMotionListener(l);
    	}
	}
	
	public void addRectLayer(Rectangle2D rect, Color color) {
		// New layers take the next index, which matches their position at the top of the paint
		// order.
		Layer layer = new Layer(this, layers.size(), rect, context, color);
		addLayer(layer);
	}
	
	private void addLayerAt(MouseEvent e) {
		// Creates a layer one pixel in size at the click, expressed as fractions of the canvas.
		// For a 500 by 400 canvas, a click at 250,100 gives bounds 0.5,0.25 with a size of 0.002
		// by 0.0025.
		Dimension canvas = computePreferredSize();
		double cWidth = 1d / canvas.getWidth();
		double cHeight = 1d / canvas.getHeight();
		double tX = 0d;
		double tY = 0d;
		tX = e.getX() / canvas.getWidth();
		tY = e.getY() / canvas.getHeight();
		
		Rectangle2D.Double bounds = new Rectangle2D.Double(tX, tY, cWidth, cHeight);
		Layer layer = new Layer(this, layers.size(), bounds, context, Color.white);
		insertLayerQuiet(layer, false);
		selectLayer(layer);
		// The layer enters drag mode with handle 4 before any motion arrives; mouseReleased
		// removes it again if it ends up smaller than 2 by 2 pixels.
		layer.beginDrag(e.getPoint());
		layer.setHandle(4);
		repaint();
	}
	
	public void addLayer(Layer layer) {
		insertLayerQuiet(layer, true);
	}
	
	public void insertLayerQuiet(Layer layer, boolean notifyEditor) {
		insertLayer(layer, true, true);
	}
	
	public void insertLayer(Layer layer, boolean notifyEditor, boolean notifyListeners) {
		// Each layer in layers is also registered as a mouse-motion listener on the panel;
		// removeLayerImpl undoes that registration.
		layers.add(layer);
		addMouseMotionListener(layer);
		if (notifyListeners)
			fireLayerAdded(layer);
		
		modified = true;
		// notifyEditor makes the editor save the canvas to disk, so every notified insert causes a
		// write.
		if (notifyEditor)
			notifyEditor();
	}
	
	public void appendLayer(Layer layer) {
		// Adds the layer at the top and informs listeners, but registers no mouse-motion listener,
		// does not set the modified flag and does not save.
		layers.add(layer);
		fireLayerAdded(layer);
	}
	
	public void addTextLayerAt(Point p) {
		// Places a text box 100 by 14 pixels with its top-left corner at p, converted to fractions
		// of the current panel size; on a 500 by 350 panel that is 0.2 by 0.04.
		Dimension d = this.getSize();
		double tX = p.getX()/d.getWidth();
		double tY = p.getY()/d.getHeight();
		double w = 100d/d.getWidth();
		double h = 14d/d.getHeight();
		Rectangle2D.Double rect = new Rectangle2D.Double(tX, tY, w, h);
		TextLayer2 layer = new TextLayer2(this, layers.size(), rect, context, Color.white, true);
		// The layer is added only while the text tool is on, and the tool is switched off
		// afterwards either way, so each click adds at most one text layer.
		if (editor.isTextToggled())
			addLayer(layer);
		
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		editor.setTextToggle(false);
	}
	
	public void removeLayer(Layer layer) {
		removeLayerImpl(layer, true);
	}
	
	public void removeLayerImpl(Layer layer, boolean notify) {
		// Besides dropping the layer, this releases the picture in its first slot, marks the
		// template modified, saves through notifyEditor and repaints the editor's frame when there
		// is one.
		layers.remove(layer);
		removeMouseMotionListener(layer);
		if (notify)
			fireLayerRemoved(layer);
		repaint();
		ImageSlot area = layer.getFirstArea();
		if (area != null)
			area.releasePicture();
		
		modified = true;
		notifyEditor();
		
		EditorView editorView = editor.getEditor();
		if (editorView != null)
			editorView.getFrame().repaint();        
	}
	
	public void removeLayerSilently(Layer layer) {
		// Drops the layer, informs listeners and releases its first slot's picture, but keeps its
		// mouse-motion registration, leaves the modified flag alone and does not save.
		layers.remove(layer);
		fireLayerRemoved(layer);
		repaint();
		ImageSlot area = layer.getFirstArea();
		if (area != null)
			area.releasePicture();
	}
	
	public void moveLayer(Layer layer, int offset) {
		// Moves the layer by offset within the paint order; a target outside 0 to size-1 does
		// nothing. With four layers, moving index 2 by +1 puts it at index 3, the top, while
		// moving index 3 by +1 is ignored.
		int pos = this.layers.indexOf(layer)+offset;
		if (pos >= 0 && pos < this.layers.size()) {
			layers.remove(layer);
			layers.add(pos, layer);
			// Listeners get the whole list through onLayersReplaced rather than a per-layer event.
			fireLayersReplaced(this.layers);
			repaint();
			modified = true;
			notifyEditor();
		}
	}
	
	public void moveLayerQuiet(Layer layer, int offset) {
		// Same move and listener call as moveLayer, without the repaint, the modified flag or the
		// save.
		int pos = this.layers.indexOf(layer)+offset;
		if (pos >= 0 && pos < this.layers.size()) {
			layers.remove(layer);
			layers.add(pos, layer);
			fireLayersReplaced(this.layers);
		}
	}
	
	public void reloadFrom(Document doc) throws Exception {
		// Replaces the whole template from a document. Pictures are released and the old layers
		// disposed first, then all three lists are recreated before loadTemplate, so nothing from
		// the old template remains in them.
		ArrayList areas = getElements();
		for (Iterator iter = areas.iterator(); iter.hasNext();) {
			ImageSlot area = (ImageSlot) iter.next();
			area.releasePicture();
		}
		
		if (layers != null) {			
			for (Iterator iter = layers.iterator(); iter.hasNext();) {
				Layer layer = (Layer) iter.next();
				layer.dispose();
			}
		}
		
		layers = new ArrayList();
		clientOnlyLayers = new ArrayList();
		guideLines = new ArrayList();
		NodeList nodes = doc.getElementsByTagName("DigitalTemplate");
		// Loaded with clientOnly set, so client-only layers come back and the text-position
		// warning can appear.
		loadTemplate((Element) nodes.item(0), false, true);
		
		// Each image slot of the new plain layers gets attachCropSet once every layer exists.
		areas = getElements();
		for (Iterator iter = areas.iterator(); iter.hasNext();) {
			ImageSlot area = (ImageSlot) iter.next();
			area.attachCropSet();
		}
		
		// The selection still referred to the discarded layer objects, so it is emptied.
		selectedLayers.clear();
		repaint();
	}
	
    public int[][] getSnapBounds(Layer current) {
		// Returns one row per other layer and per guide line, each row holding x1, y1, x2, y2 in
		// panel pixels, rounded from the layer's rotated bounds. The array has one row fewer than
		// layers plus guides because current is skipped, so with three layers and one guide,
		// passing one of those layers yields three rows; with fewer than two entries in total it
		// returns null.
		int[][] bounds = null;
		int len = layers.size()+guideLines.size();
		if (len > 1) {
			bounds = new int[len-1][4];			
			int i = 0;
			for (Iterator iter = layers.iterator(); iter.hasNext();) {
				Layer layer = (Layer) iter.next();				
				if (layer == current) continue;
				Rectangle2D r = layer.getRotatedBounds();
				bounds[i][0] = Math.round((float) r.getX());
				bounds[i][1] = Math.round((float) r.getY());
				bounds[i][2] = Math.round((float) r.getMaxX());
				bounds[i][3] = Math.round((float) r.getMaxY());				
				i++;
			}
			Dimension canvasSize = getSize();
			for (Iterator iter = guideLines.iterator(); iter.hasNext();) {
				GuideLine guide = (GuideLine) iter.next();
				// orientation 0 spans the full width, otherwise the full height
				if (guide.getOrientation() == 0) {
					bounds[i][0] = 0;
					bounds[i][1] = guide.getPosition();
					bounds[i][2] = canvasSize.width;
					bounds[i][3] = guide.getPosition();
				} else {
					bounds[i][0] = guide.getPosition();
					bounds[i][1] = 0;
					bounds[i][2] = guide.getPosition();
					bounds[i][3] = canvasSize.height;
				}
				i++;
			}
		}
		return bounds;
	}
	
    public void addGuideLine(GuideLine line) {
    	if (line != null) {
    		if (!guideLines.contains(line)) {
    			guideLines.add(line);
    		}
    	}
    }
    
    public boolean removeGuideLine(GuideLine line) {
    	// The active guide is dropped first when it is the one being removed; the result tells
    	// whether the line was present.
    	if (activeGuideLine == line) {
    		activeGuideLine = null;
    	}
    	return guideLines.remove(line);
    }
    
    public Collection getGuideLines() {
    	return this.guideLines;
    }
    
    public GuideLine guideLineAt(Point p) {
		// Returns the first guide within SNAP_TOLERANCE pixels of p. Orientation 0 is compared
		// with the y coordinate and 1 with x, so a horizontal guide at 100 matches clicks with y
		// from 97 to 103; guides with any other orientation value never match.
		GuideLine result = null;
		int x = (int) p.getX();
		int y = (int) p.getY();
		for (Iterator iter = guideLines.iterator(); iter.hasNext();) {
			GuideLine line = (GuideLine) iter.next();
			if ((line.getOrientation() == 0 &&
				Math.abs(line.getPosition()-y) <= SNAP_TOLERANCE) ||
				(line.getOrientation() == 1 &&
				Math.abs(line.getPosition()-x) <= SNAP_TOLERANCE)) {
				result = line;
				break;
			}
		}
		return result;
	}
    
    public void setActiveGuideLine(GuideLine line) {
    	activeGuideLine = line;
    	clearSelection();
    }
    
    public GuideLine getActiveGuideLine() {
    	return activeGuideLine;
    }
    
    public float toScreenHeight(float templateHeight) {
    	return (float) (templateHeight*this.getSize().getHeight()/REFERENCE_SIZE);
    }
    
    public float toTemplateHeight(float screenHeight) {
    	// Inverse of toScreenHeight: on a 940-pixel-high panel, 24 screen pixels become 12.
    	return (float) (screenHeight*REFERENCE_SIZE/this.getSize().getHeight());
    }
    
    public float toTemplateScale(float screenHeight) {
    	// Uses the template's height rather than the panel's: with a template height of 10, a
    	// value of 47 becomes 1.
    	return (float) (screenHeight*this.getTemplateHeight()/REFERENCE_SIZE);
    }
    
	public void alignSelected(int align) {
		// Needs at least two selected layers. The first selected layer is the reference and stays
		// put; every other layer keeps its size and moves along one axis only. For ALIGN_RIGHT
		// with a reference at x 100 and width 200, a layer 50 wide moves to x 250, so both right
		// edges sit at 300.
		if (selectedLayers.size() > 1) {
			Layer base = (Layer) selectedLayers.get(0);
			Rectangle2D baseRect = base.getDisplayBounds();
			for (Iterator iter = selectedLayers.iterator(); iter.hasNext();) {
				Layer layer = (Layer) iter.next();
				if (layer == base) continue;
				Rectangle2D rect = layer.getDisplayBounds();
				Rectangle2D.Double newBounds = null;
				switch (align) {
				case ALIGN_LEFT:
					newBounds = new Rectangle2D.Double(baseRect.getX(), 
							rect.getY(), rect.getWidth(), rect.getHeight());
					break;
				case ALIGN_RIGHT:
					newBounds = new Rectangle2D.Double(
							baseRect.getX()+baseRect.getWidth()-rect.getWidth(), 
							rect.getY(), rect.getWidth(), rect.getHeight());
					break;
				case ALIGN_TOP:
					newBounds = new Rectangle2D.Double(
							rect.getX(), baseRect.getY(), rect.getWidth(), rect.getHeight());
					break;
				case ALIGN_BOTTOM:
					newBounds = new Rectangle2D.Double(
							rect.getX(), baseRect.getY()+baseRect.getHeight()-rect.getHeight(), 
							rect.getWidth(), rect.getHeight());
					break;
				}
				layer.setDisplayBounds(newBounds);
			}
			
			// Lays the panel out again before repainting, after the bounds have changed.
			invalidate();
			validate();
			repaint();
		}				
	}
	
	protected void setupDragAndDrop() {
		// The drop handler is tied both to the panel's DropTarget and to this panel as its album
		// listener. Drag gestures of either the copy or the move kind are reported to
		// dragGestureRecognized.
		DragDropHandler dropHandler = new TemplateDropHandler(this);
		setDropTarget(new DropTarget(this, dropHandler));
		dropHandler.setDropTarget(getDropTarget());
		dropHandler.setAlbumListener(this);
		
		DragSource dragSource = DragSource.getDefaultDragSource();
		dragSource.createDefaultDragGestureRecognizer(this, 
				DnDConstants.ACTION_COPY_OR_MOVE, this);		
	}
	
	
	//PAINT METHODS
	
	public void repaint() {
		super.repaint();        
	}
	
	public void paint(Graphics g) {
		// Paints the Swing background first, then the normal layers with optional layer guides,
		// then the guide lines, then the client-only layers, so client-only layers cover the guide
		// lines.
		super.paint(g);              
		
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		// Clipped to the visible rectangle, so drawing outside the visible part of the panel is
		// cut off.
		g2.setClip(getVisibleRect());
		paintLayers(layers, g2, editor.isLayerGuides());
		paintGuideLines(g2);
		paintLayers(clientOnlyLayers, g2, false);
		g2.dispose();
		g2 = null;
	}
	
	private void paintLayers(List layers, Graphics2D g2, boolean showGuides) {
		// Paints from index 0 upwards, so later layers cover earlier ones, working on an array
		// copy of the list. With showGuides, each layer first gets four lines across the whole
		// panel along the edges of its rotated bounds, green when selected and blue otherwise.
		Dimension canvasSize = this.getSize();
		Object[] layerArray = layers.toArray();
		for (int i = 0, len = layerArray.length; i<len; i++) {
			if (showGuides) {
				if (selectedLayers.contains(layerArray[i])) {
					g2.setColor(Color.green);
				} else {
					g2.setColor(Color.blue);
				}
				Rectangle2D rect = ((Layer) layerArray[i]).getRotatedBounds();
				g2.drawLine(0, Math.round((float) rect.getY()), 
						canvasSize.width, Math.round((float) rect.getY()));
				g2.drawLine(0, Math.round((float) rect.getMaxY()), 
						canvasSize.width, Math.round((float) rect.getMaxY()));
				
				g2.drawLine(Math.round((float) rect.getX()), 0, 
						Math.round((float) rect.getX()), canvasSize.height);
				g2.drawLine(Math.round((float) rect.getMaxX()), 0, 
						Math.round((float) rect.getMaxX()), canvasSize.height);									
			}
			((Layer) layerArray[i]).paint(g2);				
		}	
	}
	
	private void paintGuideLines(Graphics2D g2) {        
		// When custom guides are on, every guide is drawn; the setting comes from the editor in
		// normal mode and from the designer panel's selection model in simple mode. Otherwise,
		// only guides of type 1 are drawn, and only when the current lab's bleed margin is not -1;
		// with neither condition, no guides are drawn.
		if ((!ImageMain.isSimpleMode && editor.isCustomGuides())
				|| (ImageMain.isSimpleMode
						&& ImageMain.instance.getDesignerPanel().getSelectionModel().isCustomGuides())) {
			for (Iterator iter = guideLines.iterator(); iter.hasNext();) {
				GuideLine guide = (GuideLine) iter.next();
				guide.paint(g2);
			}
		} else if (editor.getImageMain().getCurrentLab().getBleedMargin() != -1f) {
			for (Iterator iter = guideLines.iterator(); iter.hasNext();) {
				GuideLine guide = (GuideLine) iter.next();
				if (guide.getType() == 1)
					guide.paint(g2);
			}
		} else {
			return;
		}
	}
	
	//GETTERS AND SETTERS
	
	public int getLayerCount() {
		return layers.size();
	}
	
	public Layer layerAt(Point p) {
		// Searches from the last layer down and returns the first one whose isHit accepts p, so
		// the topmost layer wins; returns null when no layer is hit.
		Layer layer = null;
		Object[] layerArray = layers.toArray();
		for (int i = layerArray.length; i>0; i--) {
            if (((Layer) layerArray[i-1]).isHit(p)) {
            	return ((Layer) layerArray[i-1]);
            }
        }
		return layer;
	}
	
	public boolean hasImageLayers() {
		// Only plain layers count, with frame and text layers skipped, and only when their first
		// slot holds a picture.
		boolean hasImages = false;
		for (Iterator iter = layers.iterator(); iter.hasNext();) {
			Layer layer = (Layer) iter.next();
			if (!(layer instanceof FrameLayer) 
					&& !(layer instanceof TextLayer2) 
					&& layer.getFirstArea().getPicture() != null) {
				hasImages = true;
				break;
			}			
		}
		
		return hasImages;
	}
	
	public boolean hasTextLayers() {
		for (Iterator iter = layers.iterator(); iter.hasNext();) {
			if (iter.next() instanceof TextLayer2)
				return true;
		}
		return false;
	}
	
	public boolean hasClientOnlyLayers() {
		return clientOnlyLayers.size() != 0;
	}
	
	private ImageSlot elementAt(Point p, boolean onlyHighlighted) {
		// Topmost-first search that passes onlyHighlighted on to each layer's findAreaAtFlag.
		ImageSlot element = null;
		Object[] layerArray = layers.toArray();
		for (int i = layerArray.length; i>0; i--) {
			element = ((Layer) layerArray[i-1]).findAreaAtFlag(p, onlyHighlighted);
			if (element != null)
				return element;
		}
		
		return null;
	}
	
	private ImageSlot findElement(Point p) {
		// Topmost-first search for a slot at p. When a layer's slot there is a PlacedImage, the
		// search moves on to the layers below.
		ImageSlot element = null;
		Object[] layerArray = layers.toArray();
		for (int i = layerArray.length; i>0; i--) {
			element = ((Layer) layerArray[i-1]).findAreaAt(p);
			if (element != null &&
					!(element instanceof PlacedImage)) {
				return element;
			}
		}
		
		return null;
	}
	
	private ImageSlot findHitElement(Point p) {
		// Same search using each layer's findAreaNear; used for the Ctrl+Alt+Shift toggle in
		// mousePressed.
		ImageSlot element = null;
		Object[] layerArray = layers.toArray();
		for (int i = layerArray.length; i>0; i--) {
			element = ((Layer) layerArray[i-1]).findAreaNear(p);
			if (element != null 
					&& !(element instanceof PlacedImage)) {
				return element;
			}
		}
		
		return null;
	}
	
	
	//DRAG AND DROP METHODS
	
	public void onDragExit() {
		if (hoveredElement != null) {
			hoveredElement.setHighlighted(false);
			hoveredElement = null;
			repaint();
		}
	}
	
	public void onDragOver(Point pt) {
		// Keeps at most one slot highlighted: the slot under the pointer is lit and the previous
		// one unlit. It repaints on every move over a slot, and once when the pointer leaves all
		// slots.
		ImageSlot element = null;
        element = findElement(pt);
        if (element != null) {
			if (hoveredElement != null && hoveredElement != element)
				hoveredElement.setHighlighted(false);
			hoveredElement = element;
			hoveredElement.setHighlighted(true);
			repaint();
        } else {
        	if (hoveredElement != null) {
        		hoveredElement.setHighlighted(false);
        		hoveredElement = null;
        		repaint();
        	}
        }		
	}
	
	public void dragDropEnd(DragSourceDropEvent event) {
		// Marks the drag as finished; a new drag can start only if onImagesDropped has also reset
		// dragAllowed.
		if (hoveredElement != null) {
			hoveredElement.setHighlighted(false);
			hoveredElement = null;
			repaint();
		}
		dragFinished = true;
		canDragStart = dragFinished && dragAllowed;
	}
	
    public Transferable createTransferable(Point pt) {
    	// Offers nothing unless the editor reports that it is locked and a picture lies under pt.
    	if (!editor.isLocked())
    		return null;
    	
        ImageItem[] items = getPayloadsAt(pt);
        if(items == null) return null;

        return new ItemTransferable(items);
    }
	
	public ImageItem[] getPayloadsAt(Point pt) {
		// Side effect: records the slot as the drag source, which onImagesDropped later uses for
		// the swap. Returns a one-element array, or null when there is no slot or no picture.
		ImageSlot element = findElement(pt);
		if (element == null) return null;
		ImageItem item = element.getPicture();
		if (item == null) return null;
		dragSourceElement = element;
		return new ImageItem[] {item};
	}
	
	public void dragGestureRecognized(DragGestureEvent dge) {
		// Starts a move drag of the picture under the gesture origin. All three flags are lowered
		// before startDrag, so another gesture cannot start a second drag until both dragDropEnd
		// and onImagesDropped have run.
		if (!editor.isLocked())
			return;
		
		if (canDragStart) {
			
			ImageItem[] items = getPayloadsAt(dge.getDragOrigin());
			 if(items == null) return;
			 
			canDragStart = false;
			dragFinished = false;
			dragAllowed = false;

			
			dge.startDrag(DragSource.DefaultMoveDrop, 
			new ItemTransferable(items), this);
		}
	}
	
	public void clearDraggedGroup(Point point) {
	}
	
	public void dragEnter(DragSourceDragEvent dsde) { }
	public void dragExit(DragSourceEvent dse) { }
	public void dragOver(DragSourceDragEvent dsde) {}
	public void dropActionChanged(DragSourceDragEvent dsde) {}
	
	public void onImagesDropped(ArrayList items, Point p) {
		
		// Only the first dropped item is used. A drop onto a slot that is not the drag source and
		// not in a text layer puts the item there; if the drag began in this panel, the source
		// slot receives the target's old picture, or is emptied when there was none. A drop
		// outside every slot empties the source slot.
		if (items == null) return;
		
		final ImageItem item = (ImageItem) items.get(0);
		// Trashed items are refused with a message, and the hover highlight is cleared.
		if (item.isTrashed()) {
			DialogUtils.showMessageDialog(this, 
				"<html>Please take the image out of the trash " +
				"<p>before adding it to a composite.", 
				"Remove From Trash", JOptionPane.WARNING_MESSAGE);
			onDragExit();
			return;
		}
		
		try {
			final ImageSlot dropArea = findElement(p);
			if (dropArea != null) {								
				if (dragSourceElement != dropArea && 
						!(dropArea.getPage() instanceof TextLayer2)) {
					// Copied into a final local because the queued task clears
					// dragSourceElement, and the task needs the value seen at drop time.
					final ImageSlot previousSource = dragSourceElement;
					// The change is queued with invokeLater, so it runs after this callback and
					// its finally block have returned.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							try {
								if (previousSource != null) {
									ImageItem drop = dropArea.getPicture();
									if (drop != null) {
										previousSource.setPicture(drop);
									}
									else {
										previousSource.releasePicture();
									}
								}
								
								dropArea.setPicture(item);
								Layer layer = dropArea.getPage();
								if (layer != null) {
									clearSelection();
									selectLayer(layer);
								}
								
								repaint();
								dragSourceElement = null;
								modified = true;
								notifyEditor();
								editor.getEditor().getFrame().repaint();
							} catch (OutOfMemoryError e) {
								editor.handleOutOfMemory();
							}
						}
					});
				}
				else {
					// A drop onto the source slot itself or onto a text layer changes nothing
					// except forgetting the source.
					dragSourceElement = null;
				}								
			}
			else if (dragSourceElement != null) {
				// The drop landed outside every slot while a drag from this panel was active, so
				// the source slot is emptied.
				dragSourceElement.releasePicture();
				dragSourceElement = null;
				repaint();
				modified = true;
				notifyEditor();
			}
		} finally {
			// Runs on every path through the try, so dragging is always allowed again once a drop
			// has been handled.
			dragAllowed = true;
			canDragStart = dragFinished && dragAllowed;
		}
	}

	public void onAlbumImageDropped(ImageItem item, Point p, String layoutStyle, String captions) {
	}
	
	
	//MISC DATA METHODS
	
	public void reloadTemplate(Document dom) throws Exception {
		// Loads new layers from dom while keeping the pictures. Pictures are collected in layer
		// and slot order, the old slots released, and the pictures handed out in the same order to
		// new slots that hold images. With three pictures and new slots A, B, C and D where only B
		// refuses images, A gets the first, C the second and D the third; surplus pictures are
		// dropped and surplus slots stay empty. Guide lines and the template size stay as they
		// were.
		ArrayList items = collectPayloads();
		
		releaseElements();
		// Old layers stop receiving mouse motion before the lists are replaced.
		for (Iterator iter = layers.iterator(); iter.hasNext();)
			removeMouseMotionListener((Layer) iter.next());
		layers = new ArrayList();
		clientOnlyLayers = new ArrayList();
		loadLayers(dom, false, false);
		loadLayers(dom, false, true);
		
		// Calls ensureFiles for text layers' styles and for plain layers' first slots; frame
		// layers are skipped.
		for (Iterator iter = layers.iterator(); iter.hasNext();) {
			Layer layer = (Layer) iter.next();
			if (layer instanceof TextLayer2) {
				((TextLayer2) layer).getTextStyle().ensureFiles();
			} else if (layer instanceof FrameLayer) {
				continue;
			} else {
				layer.getFirstArea().ensureFiles();
			}			
		}
		
		int size = items.size();
		int item = 0;
		for (Iterator iter = layers.iterator(); iter.hasNext();) {
			Layer layer = (Layer) iter.next();
			if (size > item) {
				ArrayList areas = layer.getImageAreas();
				for (Iterator iterator = areas.iterator(); iterator.hasNext() && size > item;) {
					ImageSlot element = (ImageSlot) iterator.next();
					ImageItem resource = (ImageItem) items.get(item);					
					// Slots that refuse images are passed over without using up a picture.
					if (resource != null && element != null && element.getHoldsImage()) {
						element.setPicture(resource);
						item++;
					}
				}				
			}
		}
		
		// These header values are re-read through XmlUtils.getRootElementText, with OrigTempID
		// again falling back to ID when blank.
		parentTemplateName = XmlUtils.getRootElementText(dom, "ParentTemplateName");
		layerId = XmlUtils.getRootElementText(dom, "LID");
		
		origTemplateId = XmlUtils.getRootElementText(dom, "OrigTempID");
    	if (origTemplateId == null || origTemplateId.equals(""))
    		origTemplateId = XmlUtils.getRootElementText(dom, "ID");
		
		modified = true;
		repaint();
		notifyEditor();
		// Listeners receive the full layer list through onSelectionChanged.
		fireSelectionChanged(layers);
	}
	
	public String getParentTemplateName() {
		return parentTemplateName;
	}
	
	public ArrayList collectPayloads() {
		// Gathers the non-null pictures from every slot of every layer, frame and text layers
		// included, in paint order; reloadTemplate relies on this order.
		ImageItem resource = null;
		ArrayList ids = new ArrayList();
		for (Iterator iter = layers.iterator(); iter.hasNext();) {
			Layer layer = (Layer) iter.next();
			ArrayList areas = layer.getImageAreas();
			for (Iterator iterator = areas.iterator(); iterator.hasNext();) {
				ImageSlot element = (ImageSlot) iterator.next();				
				resource = element.getPicture();
				if (resource != null)
					ids.add(resource);
				
			}
		}
		
		return ids;
	}
	
	public ArrayList getElements() {
		// Only plain layers contribute slots; frame and text layers are skipped.
		ArrayList elements = new ArrayList();
		for (Iterator iter = layers.iterator(); iter.hasNext();) {
			Layer layer = (Layer) iter.next();
			if ((layer instanceof FrameLayer) || (layer instanceof TextLayer2)) {
				continue;
			}
			ArrayList areas = layer.getImageAreas();
			for (Iterator iterator = areas.iterator(); iterator.hasNext();) {
				elements.add((ImageSlot) iterator.next());
			}
		}
		
		return elements;
	}
	
	public void releaseElements() {
		ArrayList areas = getElements();
		for (Iterator iter = areas.iterator(); iter.hasNext();) {
			ImageSlot area = (ImageSlot) iter.next();
			area.releasePicture();
		}
	}
	
	public ArrayList getLayers() {
        return layers;
	}
	
	public List getClientOnlyLayers() {
		return clientOnlyLayers;
	}
	
	public ArrayList getEditableLayers () {        	
    	// Plain layers whose first slot accepts images, in paint order.
    	ArrayList editableLayers = new ArrayList();
    	for (Iterator iter = layers.iterator(); iter.hasNext();) {
			Layer layer = (Layer) iter.next();
			if (!(layer instanceof TextLayer2) 
					&& !(layer instanceof FrameLayer) 
					&& layer.getFirstArea().getHoldsImage()) {
				editableLayers.add(layer);
			}
		}
        return editableLayers;
    }

	public TemplateEditor getEditor() {
		return editor;
	}

	public boolean isModified() {
		return modified;
	}
	
	public ImageProject getContext() {
		return context;
	}

	public void setDefaultPrintSize(OrderContext defaultPrintSize) {
		this.defaultPrintSize = defaultPrintSize;
	}
	
	public OrderContext getDefaultPrintSize() {
		return defaultPrintSize;
	}
	
	public void setDirectory(File directory) {
		this.directory = directory;
	}
	
	public File getDirectory() {
    	return directory;
    }
	
	public String getId() {
		return templateId;
	}
	
	public void setId(String id) {
		templateId = id;
	}
	
	public String getVersion() {
		return version;
	}
	
	public double getVersionNumber() {
		// Any parse failure, a null version included, gives 1.0.
		double value = 1d;
		try {
			value = Double.parseDouble(version);
		} catch (Exception e) { }
		
		return value;
	}

	public double getTemplateWidth() {
		return templateWidth;
	}

	public double getTemplateHeight() {
		return templateHeight;
	}
	
	public void setTemplateWidth(double width) {
		templateWidth = width;
	}
	
	public void setTemplateHeight(double height) {
		templateHeight = height;
	}
	
	public String toString() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
    }
	
	public String getDescription() {
		return this.description;
	}
	
	public String getCompositeName () {
        return description + ".comp";
    }
    
	public String getImageDataId() {
		return imageDataId;
	}
	
	public void setImageDataId(String dataId) {
		this.imageDataId = dataId;        
	}
	
	public void setModified(boolean value) {
		this.modified = value;
	}
	
	public void notifyEditor() {        	
		// Every edit that calls this makes the editor write the canvas at once.
		editor.saveCanvasToDisk();
	}       

	public int getForcedSize() {
		return this.sizeOverride;
	}
	
	public boolean hasLayerId() {
		// True only for a non-null, non-empty layer id.
		return !"".equals(layerId) && layerId != null;
	}
	
	public void setLayerId(String layerId) {
		this.layerId = layerId;
	}
	
	public String getLayerId() {
		return layerId;
	}

	public void selectLayer(Layer layer) {
		// Adds a layer only once, and shows properties only for the first layer of a new
		// selection. The whole selection is then passed to listeners through onLayersReordered,
		// and any active guide is dropped.
		if (!selectedLayers.contains(layer)) {
			if (selectedLayers.size() == 0) {				
				editor.showLayerProperties(layer);
			}
			selectedLayers.add(layer);
			fireLayersReordered(selectedLayers);
			activeGuideLine = null;
		}
	}
	
	public void selectAll() {
		// A copy, so later changes to layers do not change the selection.
		selectedLayers = new ArrayList(layers);
		fireLayersReordered(selectedLayers);
		activeGuideLine = null;
	}
	
	public void setSelectedLayers(ArrayList layers) {
		selectedLayers = new ArrayList(layers);
		fireLayersReordered(selectedLayers);
		activeGuideLine = null;
	}
	
	public void deselectLayer(Layer layer) {
		selectedLayers.remove(layer);
		fireLayersReordered(selectedLayers);
	}
	
	public void clearSelection() {
		selectedLayers.clear();
		fireLayersReordered(selectedLayers);
	}
	
	public void deleteSelected() {
		// Each removal saves on its own through removeLayer. removeLayer never touches
		// selectedLayers, so iterating it here is undisturbed, and it is emptied at the end.
		for (Iterator iter = selectedLayers.iterator(); iter.hasNext();) {
			Layer layer = (Layer) iter.next();
			removeLayer(layer);
		}
		
		selectedLayers.clear();
		editor.clearLayerProperties();
	}
	
	public boolean isSelected(Layer layer) {
		return selectedLayers.contains(layer);
	}
	
    public ArrayList getSelectedLayers() {
		return selectedLayers;
	}

	public boolean hasSelection() {
		return selectedLayers.size() > 0;
	}

	/**
	 * Moves the selection to the next layer; with extend the next layer joins the selection.
	 */
	public void selectNext(boolean extend) {
		stepSelection(1, extend);
	}

	public void selectPrevious(boolean extend) {
		// Passing size minus one steps back by one position thanks to the wrap-around in
		// stepSelection.
		stepSelection(layers.size() - 1, extend);
	}

	private void stepSelection(int step, boolean extend) {
		// Needs at least one selected layer. Steps from the last selected layer with wrap-around:
		// with four layers and the last selected at index 0, selectPrevious gives (0 + 3) % 4,
		// index 3. Without extend, the selection is replaced by the new layer.
		Layer last = (Layer) selectedLayers.get(selectedLayers.size() - 1);
		Layer next = (Layer) layers.get((layers.indexOf(last) + step) % layers.size());
		if (!extend)
			selectedLayers.clear();
		selectLayer(next);
		repaint();
	}
    
    public Dimension getPreferredSize() {
    	return computePreferredSize();
    }
    
	public void nudgeSelectedX(int amt) {
		// Calls rotateBy(amt) on each selected layer. count stays 0, so last ends up as the final
		// selected layer, whose properties are shown; nothing is saved or marked modified here.
		int count = 0; 
		Layer last = null;
		for (Iterator iter = selectedLayers.iterator(); iter.hasNext();) {
			if (count == 0) {				
				last = (Layer) iter.next();
				last.rotateBy(amt);
			} else {				
				((Layer) iter.next()).rotateBy(amt);
			}
		}	
		repaint();
		if (last != null) {			
			editor.showLayerProperties(last);
		}
	}
	
	public void nudgeSelectedY(int amt) {
		// Calls setRotationTo(amt) on each selected layer, shows the last one's properties, then
		// saves and marks the template modified.
		int count = 0;
		Layer last = null;
		for (Iterator iter = selectedLayers.iterator(); iter.hasNext();) {
			if (count == 0) {
				last = (Layer) iter.next();
				last.setRotationTo(amt);
			} else {
				((Layer) iter.next()).setRotationTo(amt);
			}
		}
		repaint();
		if (last != null)
			editor.showLayerProperties(last);
		
		notifyEditor();
		modified = true;
	}
	
	public void setShadowsVisible(boolean value) {
		// Passes value to setDirty on each layer's shadow, where one exists.
		for (Iterator iter = layers.iterator(); iter.hasNext();) {
			Layer layer = (Layer) iter.next();
			ShadowLayer shadow = layer.getShadow();
			if (shadow != null) {
				shadow.setDirty(value);
			}
		}
	}
	
	public void setSelectedFlag(boolean value) {
		// Sets each selected layer's own selected flag; only clearing it repaints and saves.
		for (Iterator iter = selectedLayers.iterator(); iter.hasNext();) {
			Layer layer = (Layer) iter.next();
			layer.setSelected(value);			
		}
		if (!value) {
			repaint();
			notifyEditor();
		}
	}
	
	
	//MISC UTILITIES
	
	private Dimension computePreferredSize() {
    	// Fits the template's width-to-height ratio into the editor canvas, or into the
    	// sizeOverride square, cut by 3 percent of each dimension when the editor shows scroll
    	// bars.
    	Dimension space = editor.getCanvas().getCanvasSize();
    	if (sizeOverride != -1) {
            space.setSize(sizeOverride, sizeOverride);
        }
        
        double aspectRatio = templateWidth / templateHeight;
        double windowRatio = space.getWidth() / space.getHeight();
        double width = 0D;
        double height = 0D;
        width = space.getWidth();
        height = space.getHeight();
        if(editor.hasScrollbars()) {
        	width -= width * 0.03;
        	height -= height * 0.03;
        }
        Dimension result = null;
        // A template relatively wider than the space fills the width, otherwise the height. For a
        // 1000 by 800 canvas and a 12 by 8 template, 1.5 exceeds 1.25, so the result is 1000 by
        // 667; with scroll bars the space is 970 by 776 and the result 970 by 647.
        if(aspectRatio > windowRatio) {
            result = new Dimension((int) Math.round(width), (int) Math.round(width / aspectRatio));            
        } else {
        	result = new Dimension((int) Math.round(height * aspectRatio), (int) Math.round(height));            
        }
        return result;
    }
	
	public File getLowResFile() {
		return new File(directory, "lowRes.jpg");
	}
	
	public File getThumbFile() {
		return new File(directory, "thumb.jpg");
	}
	
	public File resolveFile(String filename) {
        // Tries in order: the name as given when no directory is set; the name as given if that
        // file exists; the bare file name inside directory. On Windows, a name not starting with a
        // slash has its backslashes turned into slashes before its last part is taken. The last
        // candidate is returned even if it does not exist, and a null name gives null once a
        // directory is set.
        if (directory == null) {
            return new File(filename); //use as absolute path
        }
        if(filename == null) return null;
        if (new File(filename).exists())
				return new File(filename);
        
        File layerFile = new File(directory, new File(filename).getName());
        if(layerFile.exists()) {
            return layerFile;
        }
        if (AppSettings.isWindows) {
        	String path = filename;
        	if (!path.startsWith("/")) {
        		path = ComponentUtils.replaceAll(path, "\\", "/");
        		layerFile = new File(directory, new File(path).getName());
        	}
        }
        
        return layerFile;
    }	
	
	public boolean getExporting() {
		return exporting;
	}
	
	public void setExporting(boolean value) {
		this.exporting = value;
	}
	
	public boolean isRendering() {
		return rendering;
	}
	
	public BufferedImage renderImage() throws Exception {		
		// Renders layers and then client-only layers, without guides, into a new RGB image of the
		// panel's size on a white background. Before drawing, it waits until every slot and every
		// shadow has finished scaling, refreshing each shadow's crop first. An out-of-memory error
		// gives a null image and is reported to the editor; other exceptions are rethrown.
		Graphics2D g2 = null;
		BufferedImage image = null;
		try {
			rendering = true;
			for (Iterator iter = layers.iterator(); iter.hasNext();) {
				Layer layer = (Layer) iter.next();
				ArrayList areas = layer.getImageAreas();
				for (Iterator iter2 = areas.iterator(); iter2.hasNext();) {
					ImageSlot area = (ImageSlot) iter2.next();
					if (area != null) {
						area.waitForScaling();
					}
				}
				
				if (layer.getShadow() != null) {
					layer.getShadow().refreshCrop();
					layer.getShadow().waitForScaling();
				}
			}
			Dimension size = getSize();		
			image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
			g2 = image.createGraphics();
			
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			
			g2.setColor(Color.white);
			g2.fillRect(0, 0, size.width, size.height);
			
			// The selection is swapped for an empty list while painting, so isSelected reports
			// false for every layer, and is then put back.
			ArrayList savedSelection = getSelectedLayers();
			selectedLayers = new ArrayList();
			paintLayers(layers, g2, false);
			paintLayers(clientOnlyLayers, g2, false);
			
			selectedLayers = savedSelection;
		} catch (OutOfMemoryError e) {
			image = null;
			editor.handleOutOfMemory();				
		} catch (Exception e) {	
			throw e;
		} finally {
			rendering = false;
			if (g2 != null) {					
				g2.dispose();
			}
		}
		return image;		
	}
	
	public void nudgeLeft(boolean fast) {
		// Moves each selected layer by simulating a drag from the centre of its display bounds,
		// truncated to whole pixels, to a point 1 pixel to the left, or 5 when fast. The last
		// layer moved has its properties shown; nothing is saved.
		Layer last = null;
		for (Iterator iter = selectedLayers.iterator(); iter.hasNext();) {
			Layer layer = (Layer) iter.next();
			Rectangle2D bounds = layer.getDisplayBounds();
			
			Point center = new Point(
					(int) (bounds.getX()+bounds.getWidth()/2),
					(int) (bounds.getY()+bounds.getHeight()/2));
			
			layer.beginDrag(center);
			layer.moveBy(new Point(center.x+((fast) ? -5 : -1), 
					center.y), true, false);
			last = layer;
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
		
		if (last != null)
			editor.showLayerProperties(last);
	}
	
	public void nudgeRight(boolean fast) {
		// Same as nudgeLeft, moving 1 or 5 pixels to the right.
		Layer last = null;
		for (Iterator iter = selectedLayers.iterator(); iter.hasNext();) {
			Layer layer = (Layer) iter.next();
			Rectangle2D bounds = layer.getDisplayBounds();
			
			Point center = new Point(
					(int) (bounds.getX()+bounds.getWidth()/2),
					(int) (bounds.getY()+bounds.getHeight()/2));
			
			layer.beginDrag(center);
			layer.moveBy(new Point(center.x+((fast) ? 5 : 1), 
					center.y), true, false);
			last = layer;
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
		
		if (last != null)
			editor.showLayerProperties(last);
	}
	
	public void nudgeUp(boolean fast) {
		// Same as nudgeLeft, moving 1 or 5 pixels up.
		Layer last = null;
		for (Iterator iter = selectedLayers.iterator(); iter.hasNext();) {
			Layer layer = (Layer) iter.next();
			Rectangle2D bounds = layer.getDisplayBounds();
			
			Point center = new Point(
					(int) (bounds.getX()+bounds.getWidth()/2),
					(int) (bounds.getY()+bounds.getHeight()/2));
			
			layer.beginDrag(center);
			layer.moveBy(new Point(center.x, 
					center.y+((fast) ? -5 : -1)), true, false);
			last = layer;
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
		
		if (last != null)
			editor.showLayerProperties(last);
	}
	
	public void nudgeDown(boolean fast) {
		// Same as nudgeLeft, moving 1 or 5 pixels down.
		Layer last = null;
		for (Iterator iter = selectedLayers.iterator(); iter.hasNext();) {
			Layer layer = (Layer) iter.next();
			Rectangle2D bounds = layer.getDisplayBounds();
			
			Point center = new Point(
					(int) (bounds.getX()+bounds.getWidth()/2),
					(int) (bounds.getY()+bounds.getHeight()/2));
			
			layer.beginDrag(center);
			layer.moveBy(new Point(center.x, 
					center.y+((fast) ? 5 : 1)), true, false);
			last = layer;
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
		
		if (last != null)
			editor.showLayerProperties(last);
	}
	
	public void rotateLayers90() {
		// Applies to all layers, not only the selection: one transpose per layer, after which each
		// first slot's crop is refreshed. rotateLayers180 and rotateLayers270 apply transpose two
		// and three times.
		for (Iterator iter = layers.iterator(); iter.hasNext();) {
			Layer layer = (Layer) iter.next();
			layer.transpose();
			ImageSlot area = layer.getFirstArea();
			if (area != null)
				area.refreshCrop();
		}
		repaint();
		notifyEditor();
		modified = true;
	}
	
	public void rotateLayers180() {
		for (Iterator iter = layers.iterator(); iter.hasNext();) {
			Layer layer = (Layer) iter.next();
			layer.transpose();
			layer.transpose();
			ImageSlot area = layer.getFirstArea();
			if (area != null)
				area.refreshCrop();
		}
		repaint();
		notifyEditor();
		modified = true;
	}
	
	public void rotateLayers270() {
		for (Iterator iter = layers.iterator(); iter.hasNext();) {
			Layer layer = (Layer) iter.next();
			layer.transpose();
			layer.transpose();
			layer.transpose();
			ImageSlot area = layer.getFirstArea();
			if (area != null)
				area.refreshCrop();
		}
		repaint();
		notifyEditor();
		modified = true;
	}
	
	public void flipLayersHorizontally() {
		for (Iterator iter = layers.iterator(); iter.hasNext();) {
			Layer layer = (Layer) iter.next();
			layer.flipHorizontal();
			ImageSlot area = layer.getFirstArea();
			if (area != null)
				area.refreshCrop();
		}
		repaint();
		notifyEditor();
		modified = true;
	}
	
	public void flipLayersVertically() {
		for (Iterator iter = layers.iterator(); iter.hasNext();) {
			Layer layer = (Layer) iter.next();
			layer.flipVertical();
			ImageSlot area = layer.getFirstArea();
			if (area != null)
				area.refreshCrop();
		}
		repaint();
		notifyEditor();
		modified = true;
	}
	
	public void duplicateSelected() {
		// Copies only the first selected layer and adds the copy at the top of the paint order.
		Layer layer = getSelectedLayers().isEmpty() ? null : (Layer) getSelectedLayers().get(0);
		if (layer != null) {
			Layer copy = layer.copy();
			addLayer(copy);
			repaint();
		}
		
	}
	
	public String getToolTipText(MouseEvent e) {
		// Shows the name of the picture in the slot under the pointer; with no slot or no picture
		// there is no tooltip.
		String text = null;
		ImageSlot area = findElement(e.getPoint());
		if (area == null) return null;
		ImageItem item = area.getPicture();
		if (item != null) {
			text = item.getName();
		}
		return text;       
	}
	
	
//MOUSE LISTENER METHODS
	
	public void mousePressed(MouseEvent e) {
		// Handles a press in priority order: popup menu; Ctrl+Alt+Shift toggling whether the slot
		// near the point holds images; add-layer mode; grabbing a movable custom guide; and
		// finally layer selection followed by beginDrag on every selected layer.
		editor.focusEditor();
		if (e.isPopupTrigger()) {
			showPopupMenu(e.getPoint());
			return;
		}
		
		mouseDown = true;
		
		// The toggle returns only when a slot was found; otherwise the press goes on as a normal
		// click.
		if (e.isAltDown() && e.isControlDown() && e.isShiftDown()) {			
			ImageSlot component = findHitElement(e.getPoint());
			if (component != null) {
				component.setHoldsImage(!component.getHoldsImage());
				return;
			}						
		}
		
		if (editor.isAddLayerToggled()) {
			this.clearSelection();
			addLayerAt(e);
			return;
		}
		
		GuideLine guide = guideLineAt(e.getPoint());
		// The guide becomes active even while the editor is locked, but the move cursor is set
		// only when it is not.
		if (guide != null && editor.isCustomGuides() && guide.isMovable()) {
			setActiveGuideLine(guide);
			if (!editor.isLocked()) {
				if ((guide.getOrientation() == 0)) {
					setCursor(new Cursor(Cursor.MOVE_CURSOR));
					editor.getCanvas().setCursor(new Cursor(Cursor.MOVE_CURSOR));
				} else {
					setCursor(new Cursor(Cursor.MOVE_CURSOR));
					editor.getCanvas().setCursor(new Cursor(Cursor.MOVE_CURSOR));
				}
			}
			repaint();
			return;
		}
		activeGuideLine = null;
		Layer l = layerAt(e.getPoint());
		boolean isSelected = isSelected(l);				
		
		// A plain click on an unselected spot clears the selection, but only when the editor has
		// focus or a layer was hit; Shift or Ctrl keeps the selection for multi-select.
		if (!(e.isShiftDown() || e.isControlDown()) && !isSelected 
				&& (getEditor().hasFocus() || l != null)) {
			clearSelection();
		}
		
		if(l != null) {
			int code = l.getHandleAt(e.getPoint());
			// With Shift or Ctrl, a click on the body (handle code 0) of a selected layer
			// deselects it; every other case selects the layer.
			if (e.isShiftDown() && isSelected 
					&& code == 0) {
				deselectLayer(l);
			} else if (e.isControlDown() && isSelected 
					&& code == 0) {
				deselectLayer(l);
			} else {
				selectLayer(l);
			}
		}
		
		// Every selected layer starts dragging from the same point, so they move together.
		if (selectedLayers.size() != 0) {
			Iterator iter = selectedLayers.iterator();
			while (iter.hasNext()) {
				((Layer) iter.next()).beginDrag(e.getPoint());
			}
		} else {
			editor.clearLayerProperties();
		}
		editor.repaint();
		repaint();
	}
	
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			showPopupMenu(e.getPoint());
			return;
		}
		
		mouseDown = false;
		
		// A guide released while the pointer is outside the panel is deleted, so dragging a guide
		// off the panel removes it.
		if (activeGuideLine != null && !isMouseInside()) {
			removeGuideLine(activeGuideLine);
			activeGuideLine = null;
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			editor.getCanvas().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			return;
		}				
		
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		editor.getCanvas().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		boolean changed = false;
		// changed turns true once any selected layer reports movement; hasMoved is not asked again
		// after that, but every layer still gets endDrag.
		for (Iterator iter = selectedLayers.iterator(); iter.hasNext();) {
			Layer layer = (Layer) iter.next();
			if (!changed)
				changed = layer.hasMoved();
			layer.endDrag();
		}		
		repaint();
		// In add-layer mode, a new layer left smaller than 2 by 2 pixels is removed and does not
		// count as a change; the mode is then switched off.
		if (editor.isAddLayerToggled()) {
			if (selectedLayers.size() == 1) {
				Layer layer = (Layer) selectedLayers.get(0);
				Rectangle2D rect = layer.getDisplayBounds();
				if (rect.getWidth() < 2 && rect.getHeight() < 2) {
					selectedLayers.remove(0);
					removeLayer(layer);
					changed = false;
				}
			}
			editor.setAddMode(false);
		}
		// Saves only when some layer actually moved.
		if (changed)
			notifyEditor();
	}
	
	public void mouseClicked(MouseEvent e) {
		// A double click opens the text editor for a text slot, or the crop editor when the slot
		// has both a crop set and a picture. A single click while the text tool is on adds a text
		// layer.
		if (e.getClickCount() > 1) {
			ImageSlot area = findElement(e.getPoint());
			if (area != null) {
				if (area instanceof TextLayer) {
					((TextLayer) area).openEditor();
				} else {
					CropMask cropSet = area.getCropSet();
					ImageItem item = area.getPicture();
					if (cropSet != null && item != null) {
						editor.editCrop(item, cropSet, area);
					}
				}
				return;
			}
			return;
		} else if (editor.isTextToggled()){
			addTextLayerAt(e.getPoint());
			return;
		}
	}
	
	public void mouseEntered(MouseEvent e) {
		editor.closeEffectsMenu();
		mouseInside = true;
	}
	
	public void mouseExited(MouseEvent e) {
		mouseInside = false;
	}

	public void mouseDragged(MouseEvent e) {
		// Dragging here only moves the active guide along its axis, and only when the editor is
		// not locked.
		if (!mouseDown) return;
		if (!editor.isLocked() && activeGuideLine != null) {
			Point p = e.getPoint();
			if (activeGuideLine.getOrientation() == 0) {					
				activeGuideLine.setPosition((int) p.getY());
			} else {
				activeGuideLine.setPosition((int) p.getX());
			}
			invalidate();
			validate();
			repaint();
		}		
	}
	
	public void mouseMoved(MouseEvent e) {
	}
	
	public boolean isMouseInside() {
		return mouseInside;
	}
	
	
	
	//CONTEXT MENU METHODS
	
	private void showPopupMenu(Point p) {
        Layer layer = layerAt(p);
		ImageSlot pic = elementAt(p, false);
        buildContextMenu(layer, pic).show(this, p.x, p.y);
	}

    public JPopupMenu buildContextMenu(Layer layer, ImageSlot pic) {
        // Remembers layer and pic for actionPerformed, because menu commands carry only a command
        // string. Align is enabled only with two or more selected layers. Remove Image appears
        // only when the slot has a picture, Allow Image only for slots that are not a PlacedImage,
        // and Make Client-Only only when preferences allow it and the application is not in trial
        // mode.
        menuLayer = layer;
        menuElement = pic;
        JPopupMenu menu = new JPopupMenu();
        JMenuItem item;
        
        JMenu aMenu = new JMenu("Move Layer");          
        item = new JMenuItem("Up");
        item.addActionListener(this);
        item.setActionCommand("movelayerup");
        aMenu.add(item);
        
        item = new JMenuItem("Down");
        item.addActionListener(this);
        item.setActionCommand("movelayerdown");
        aMenu.add(item);
        
        item = new JMenuItem("To Front");
        item.addActionListener(this);
        item.setActionCommand("movelayerfront");
        aMenu.add(item);
        
        item = new JMenuItem("To Back");
        item.addActionListener(this);
        item.setActionCommand("movelayerback");
        aMenu.add(item);
        menu.add(aMenu);
        
        aMenu = new JMenu("Align Layers");
        item = new JMenuItem("To Left");
        item.addActionListener(this);
        item.setActionCommand("alignlayerleft");
        aMenu.add(item);
        
        item = new JMenuItem("To Right");
        item.addActionListener(this);
        item.setActionCommand("alignlayerright");
        aMenu.add(item);
        
        item = new JMenuItem("To Top");
        item.addActionListener(this);
        item.setActionCommand("alignlayertop");
        aMenu.add(item);  
        
        item = new JMenuItem("To Bottom");
        item.addActionListener(this);
        item.setActionCommand("alignlayerbottom");
        aMenu.add(item);                        
        aMenu.setEnabled(getSelectedLayers().size() >= 2);
        menu.add(aMenu);
        
        item = new JMenuItem("Remove Layer");
        item.addActionListener(this);
        item.setActionCommand("removelayer");
        menu.add(item);
        
        item = new JMenuItem("Duplicate Layer");
        item.addActionListener(this);
        item.setActionCommand("duplicatelayer");
        menu.add(item);
        
        if (menuElement != null) {
	        	if (menuElement.hasPicture()) {
	        		item = new JMenuItem("Remove Image");
	        		item.addActionListener(this);
	        		item.setActionCommand("removeimage");
	        		menu.add(item);
	        	}
	        
	        if (!(menuElement instanceof PlacedImage)) {
	            JCheckBoxMenuItem checkbox;
	            checkbox = new JCheckBoxMenuItem("Allow Image");
	            checkbox.setSelected(menuElement.getHoldsImage());
	            checkbox.setActionCommand("setholdsimage");
	            checkbox.addActionListener(this);
	            menu.add(checkbox);
        	}
        }
        
        
        if (editor.getPreferences().isClientOnlyEnabled()) {
        	if (!ImageMain.instance.isTrialMode()) {
        		item = new JMenuItem("Make Client-Only");
        		item.addActionListener(this);
        		item.setActionCommand("makeclientonly");
        		menu.add(item);
        	}
        	
        }
                        
        menu.addSeparator();
        
        aMenu = new JMenu("Shape");
        
        item = new JMenuItem("Make Oval");
        item.addActionListener(this);
        item.setActionCommand("shapeellipse");
        aMenu.add(item);
        
        item = new JMenuItem("Make Rectangle");
        item.addActionListener(this);
        item.setActionCommand("shaperectangle");
        aMenu.add(item);
        
        menu.add(aMenu);
        
        menu.addSeparator();
        
        aMenu = new JMenu("Layout");
        
        item = new JMenuItem("Rotate 90");
        item.addActionListener(this);
        item.setActionCommand("rotatelayout90");
        aMenu.add(item);
        
        item = new JMenuItem("Rotate 180");
        item.addActionListener(this);
        item.setActionCommand("rotatelayout180");
        aMenu.add(item);
        
        item = new JMenuItem("Rotate 270");
        item.addActionListener(this);
        item.setActionCommand("rotatelayout270");
        aMenu.add(item);
        
        item = new JMenuItem("Flip Horizontally");
        item.addActionListener(this);
        item.setActionCommand("fliphorizontally");
        aMenu.add(item);
        
        item = new JMenuItem("Flip Vertically");
        item.addActionListener(this);
        item.setActionCommand("flipvertically");
        aMenu.add(item);
        
        menu.add(aMenu);
        
        return menu;
    }
	
	public void actionPerformed(ActionEvent e) {
		// Dispatches on the command strings set in buildContextMenu; a null command does nothing.
		String cmd = e.getActionCommand();
		
		if (cmd == null) 
			return;
		
		else if (cmd.equals("movelayerup")) {
			// Walks from the top on a reversed copy; count is how many selected layers have been
			// seen so far. A selected layer moves up one only when an unselected layer lies above
			// it. With layers a, b, c, d from bottom to top and b and d selected, d stays at the
			// top and b moves above c, giving a, c, b, d.
			ArrayList sorted = (ArrayList) layers.clone();
			Collections.reverse(sorted);
			int count = 0;
			for (int i = 0; i < sorted.size() && count < selectedLayers.size(); i++) {
				Layer layer = (Layer) sorted.get(i);
				if (selectedLayers.contains(layer)) {
					if (i != count)
						moveLayer(layer, 1);
					count++;
				}
			}
		}
		
		else if (cmd.equals("movelayerdown")) {
			// Mirror of movelayerup from the bottom: a selected layer moves down one only when an
			// unselected layer lies below it.
			ArrayList sorted = (ArrayList) layers.clone();
			int count = 0;
			for (int i = 0; i < sorted.size() && count < selectedLayers.size(); i++) {
				Layer layer = (Layer) sorted.get(i);
				if (selectedLayers.contains(layer)) {
					if (i != count)
						moveLayer(layer, -1);
					count++;
				}
			}			
		}
		
		else if (cmd.equals("movelayerfront")) {
			// Each selected layer goes to the top, keeping the selected layers in their relative
			// order. With a, b, c, d and a and c selected, a moves by 3 to give b, c, d, a, then c
			// moves by 2 to give b, d, a, c.
			ArrayList sorted = (ArrayList) layers.clone();
			int count = 0;
			for (int i = 0; i < sorted.size() && count < selectedLayers.size(); i++) {
				Layer layer = (Layer) sorted.get(i);
				if (selectedLayers.contains(layer)) {
					moveLayer(layer, layers.size() - i -1 + count);
					count++;
				}
			}				
		}
		
		else if (cmd.equals("movelayerback")) {
			// Each selected layer goes to the bottom in its relative order. With a, b, c, d and b
			// and d selected, b moves by -1 to give b, a, c, d, then d moves by -2 to give b, d,
			// a, c.
			ArrayList sorted = (ArrayList) layers.clone();
			int count = 0;
			for (int i = 0; i < sorted.size() && count < selectedLayers.size(); i++) {
				Layer layer = (Layer) sorted.get(i);
				if (selectedLayers.contains(layer)) {
					moveLayer(layer, -i + count);
					count++;
				}
			}
		}
		
		else if (cmd.equals("alignlayerleft")) {
			alignSelected(ALIGN_LEFT);
		}
		
		else if (cmd.equals("alignlayerright")) {
			alignSelected(ALIGN_RIGHT);
		}
		
		else if (cmd.equals("alignlayertop")) {
			alignSelected(ALIGN_TOP);
		}
		
		else if (cmd.equals("alignlayerbottom")) {
			alignSelected(ALIGN_BOTTOM);
		}
		
		else if (cmd.equals("removeimage")) {
			if (menuElement != null) {
				menuElement.releasePicture();
				editor.getEditor().getFrame().repaint();
				modified = true;
				notifyEditor();
			}
		}
		
		else if (cmd.equals("removelayer")) {
			if (menuLayer != null) {
				removeLayer(menuLayer);				
			}
		}
		
		else if (cmd.equals("savetemplate")) {
			notifyEditor();
		}
		
		else if (cmd.equals("duplicatelayer")) {
			duplicateSelected();
		}
		
		else if (cmd.equals("rotatelayout90")) {
			rotateLayers90();
		}
		
		else if (cmd.equals("rotatelayout180")) {
			rotateLayers180();
		}
		
		else if (cmd.equals("rotatelayout270")) {
			rotateLayers270();
		}
		
		else if (cmd.equals("fliphorizontally")) {
			flipLayersHorizontally();
		}
		
		else if (cmd.equals("flipvertically")) {
			flipLayersVertically();
		}
		
		else if (cmd.equals("setholdsimage")) {
			if (menuElement != null) {
				JCheckBoxMenuItem checkbox = (JCheckBoxMenuItem) e.getSource();
				menuElement.setHoldsImage(checkbox.isSelected());
				editor.getEditor().getFrame().repaint();
				modified = true;
				notifyEditor();
			}
			
		}
		
		else if (cmd.equals("shapeellipse")) {
			setShapeOfSelected("ellipse");
		}
		
		else if (cmd.equals("shaperectangle")) {
			setShapeOfSelected("rectangle");
		}
		
		else if (cmd.equals("makeclientonly")) {
			// Without the warning enabled the change goes ahead. Otherwise it goes ahead only if
			// the second option, Continue, is chosen, and ticking the checkbox turns the warning
			// off and saves the settings.
			boolean optionSelected = true;
			
			if (AppSettings.isClientOnlyWarningEnabled()) {
				String message = "<html>Marking a layer as client-only means that it will just be displayed" +
						"<br>in the photographer software and will NOT be rendered for printing" +
						"<br>at the lab." +
						"<br><br>If you mark this layer as client-only, you will no longer be able" +
						"<br>to interact with this layer in any way.  Before doing this, you " +
						"<br>should make sure that nothing needs to be changed with the layer." +
						"<br><br>Do you wish to continue?";
				
				Object[] options = new String[] { "Cancel", "Continue" };
				Object[] result = DialogUtils.showMessageWithCheckBox(this, message, 
						"Make Layer Client-Only?", JOptionPane.YES_NO_OPTION, 
						JOptionPane.WARNING_MESSAGE, null, options, options[0],
						"Do not show this message again");
				
				int choice = (Integer) result[0];
				boolean doNotShowAgain = (Boolean) result[1];
				
				optionSelected = choice == 1;
				
				if (doNotShowAgain) {
					AppSettings.setClientOnlyWarningEnabled(false);
					AppSettings.save();
				}
			}
			
			
			if (optionSelected) {
				// Each selected layer leaves layers, is announced to listeners as removed, and
				// joins the end of clientOnlyLayers, so from then on it is painted above the guide
				// lines.
				for (Layer layer : (ArrayList<Layer>) selectedLayers) {
					layers.remove(layer);
					fireLayerRemoved(layer);
					clientOnlyLayers.add(layer);
				}
			}
			
		}
	}
	
	public void setShapeOfSelected(String shape) {		
		// Repaints and saves only when at least one layer was selected.
		ArrayList selectedLayers = getSelectedLayers();
		
		for (Layer layer : (ArrayList<Layer>) selectedLayers) {
			layer.setShape(shape);
		}
		
		if (selectedLayers.size() > 0) {
			repaint();
			notifyEditor();
		}
	}
	
	
	//SAVING METHODS
	
	public int countEditableElements() {
		// Counts image slots of plain layers that accept images, leaving out slots whose layer is
		// client-only.
		int count = 0;
		ArrayList areas = getElements();
		if (areas != null) {
			for (Iterator iter = areas.iterator(); iter.hasNext();) {
				Object object = iter.next();
				if (object instanceof ImageSlot) {
					ImageSlot area = (ImageSlot) object;
					if (area != null && area.getHoldsImage() && !area.getPage().clientOnly) {
						count++;
					}
				}
			}
		}
		
		return count;
	}
	
	public void saveDescription() {
		writeDescription(getDescriptionFile());
	}
	
	public void writeDescription(File target) {
		// Writes four lines separated by CRLF: the description, width divided by height (1.25 for
		// a 10 by 8 template), the editable slot count, and the layer id or an empty line. IO
		// errors are printed rather than thrown, and the writer is flushed and closed in finally.
		OutputStreamWriter writer = null;
		 try {
			 final String DELIM = "\r\n";
			 writer = new FileWriter(target);
			 writer.write(description);
			 writer.write(DELIM);
			 writer.write(String.valueOf(templateWidth/templateHeight));
			 writer.write(DELIM);
			 writer.write(String.valueOf(countEditableElements()));
			 writer.write(DELIM);
			 writer.write(layerId == null ? "" : layerId);
		 } catch (IOException e) {
			 e.printStackTrace();
		 } finally {
			 if (writer != null) {
				 try {
					 writer.flush();
					 writer.close();
				 } catch (IOException e) {
					 e.printStackTrace();
				 }
			 }
		 }
	}	
	
	public File getTemplateFile() {
		return new File(directory, "template.xml");
	}
	
	public File getDescriptionFile() {
		return new File(directory, "description.txt");
	}
	
	
	//XML GENERATION METHODS
	
	public Document toXml(boolean updateDescription, boolean update) throws ParserConfigurationException, IOException {
		
		// Builds a new DOM with one DigitalTemplate root holding the header fields, then every
		// layer, every client-only layer and every guide line, in that order. With
		// updateDescription the current template ID is kept; otherwise a fresh millisecond
		// timestamp is written as the ID.
		Document dom = null;
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		dom = builder.newDocument();
		
		Element templateElement = dom.createElement("DigitalTemplate");
		
		String newId = updateDescription ? templateId : String.valueOf(System.currentTimeMillis());
		if (newId == null) newId = "";
			
		templateElement.appendChild(XmlUtils.createElementNode(dom, "ID", newId));
		templateElement.appendChild(XmlUtils.createElementNode(dom, "Description", 
				(description == null ? "" : description)));
		templateElement.appendChild(XmlUtils.createElementNode(dom, "ImageDataID", getImageDataId()));
		templateElement.appendChild(XmlUtils.createElementNode(dom, "TemplateWidth",
				String.valueOf(templateWidth)));
		templateElement.appendChild(XmlUtils.createElementNode(dom, "TemplateHeight",
				String.valueOf(templateHeight)));
		templateElement.appendChild(XmlUtils.createElementNode(dom, "ParentTemplateName", 
				(parentTemplateName == null ? "" : parentTemplateName)));
		templateElement.appendChild(XmlUtils.createElementNode(dom, "Version", 
				TEMPLATE_VERSION));
		
		templateElement.appendChild(XmlUtils.createElementNode(dom, "LID", 
				(layerId == null ? "" : layerId)));
		
		// A blank original ID is filled with the ID just written and kept in the field, so later
		// saves reuse it.
		if (origTemplateId == null || origTemplateId.equals(""))
			origTemplateId = newId;
		templateElement.appendChild(XmlUtils.createElementNode(dom, "OrigTempID", origTemplateId));
		
		// The print size element is left out when none is set; loadTemplate then leaves
		// defaultPrintSize null.
		if (defaultPrintSize != null) {
			Element pSizeE = XmlUtils.createElementNode(dom, DEFAULT_PRINT_SIZE_KEY, defaultPrintSize.getKey());
			templateElement.appendChild(pSizeE);
		}
		
		appendLayers(layers, dom, templateElement, updateDescription, update);
		appendLayers(clientOnlyLayers, dom, templateElement, updateDescription, update);
		appendGuideLines(dom, templateElement);
		
		dom.appendChild(templateElement);
		
		return dom;
	}
	
	private void appendLayers(List list, Document dom, Element element, boolean updateDescription, boolean forSave)
			throws ParserConfigurationException, IOException {
		
		// Null entries are skipped, and forSave is passed on to each layer's writeXml.
		if (list != null) {
			for (Object oLayer : list) {
				Layer layer = (Layer) oLayer;
				if (layer != null)
					layer.writeXml(dom, element, updateDescription, forSave);
			}
		}
		
	}
	
	private void appendGuideLines(Document dom, Element element) {
		if (guideLines != null) {
			for (Iterator iter = guideLines.iterator(); iter.hasNext();) {
				GuideLine guide = (GuideLine) iter.next();
				if (guide != null) {
					guide.writeXml(dom, element);
				}
			}
		}
		
	}
	
	//DISPOSE AND FINALIZE METHODS

	public void disposeTemplate() {       
        // Disposes every layer and then drops the panel's references. Most methods read the nulled
        // fields, so the panel must not be used afterwards.
        removeMouseListener(this);
        ToolTipManager.sharedInstance().unregisterComponent(this);
        if (layers != null) {
            for (Iterator iter = layers.iterator(); iter.hasNext();) {
                ((Layer) iter.next()).dispose();
            }
        }
        if (layersListeners != null) {
        	layersListeners.clear();
        }
        layersListeners = null;
		description = null;
		templateId = null;
		context = null;
		dragSourceElement = null;
		layers = null;
		clientOnlyLayers = null;
		menuLayer = null;
		menuElement = null;
		directory = null;
		selectedLayers = null;
		editor = null;
	}
	
	//INTERFACES
	
	public static interface LayersUpdated {
		/**
		 * Callbacks fired by this panel: onLayerAdded and onLayerRemoved for each layer,
		 * onLayersReplaced with the full list after a move, onLayersReordered with the selection
		 * after it changes, and onSelectionChanged with the full layer list after reloadTemplate.
		 */
		public void onSelectionChanged(ArrayList selectedLayers);
		public void onLayerAdded(Layer layer);
		public void onLayerRemoved(Layer layer);
		public void onLayersReordered(ArrayList layers);
		public void onLayersReplaced(ArrayList layers);
	}

	public int countFilledElements() {
		// Counts layers, not slots: each editable layer adds one if any of its slots holds a
		// picture.
		int count = 0;
		ArrayList areas = getEditableLayers();
		for (Iterator iter = areas.iterator(); iter.hasNext();) {
			Layer layer = (Layer) iter.next();
			Iterator areaInter =  layer.getImageAreas().iterator();
			while (areaInter.hasNext()) {
				ImageSlot area = (ImageSlot) areaInter.next();
				if (area.hasPicture()) {
					count++;
					break;
				}
			}
		}
		return count;
	}
	
	public BufferedImage renderFullImage() throws Exception {
		// Same as renderImage, except that every slot's crop is refreshed before waiting for its
		// scaling.
		BufferedImage image = null;
		Graphics2D g2 = null;
		try {
			rendering = true;
			for (Iterator iter = layers.iterator(); iter.hasNext();) {
				Layer layer = (Layer) iter.next();
				ArrayList areas = layer.getImageAreas();
				for (Iterator iter2 = areas.iterator(); iter2.hasNext();) {
					ImageSlot area = (ImageSlot) iter2.next();
					if(area != null) {
						area.refreshCrop();
						area.waitForScaling();
					}
				}
				
				if (layer.getShadow() != null) {
					layer.getShadow().refreshCrop();
					layer.getShadow().waitForScaling();
				}
			}
			image = new BufferedImage(getSize().width, getSize().height, BufferedImage.TYPE_INT_RGB);
			g2 = image.createGraphics();
			
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			
			g2.setColor(Color.white);
			g2.fillRect(0, 0, getSize().width, getSize().height);
			
			ArrayList savedSelection = getSelectedLayers();
			selectedLayers = new ArrayList();
			paintLayers(layers, g2, false);
			paintLayers(clientOnlyLayers, g2, false);
			
			selectedLayers = savedSelection;
		} catch (OutOfMemoryError e) {
			image = null;
			editor.handleOutOfMemory();				
		} catch (Exception e) {
			throw e;
		} finally {
			rendering = false;
			if (g2 != null) {
				g2.dispose();
			}
		}
		return image;
	}

}
