/*
 * Collects a template name and group, a canvas size and a wrapped-area size in inches, a default
 * print size and the text for the wrapped sides, then generates a template from them. initialize
 * stacks five sections made by build methods, and those methods also assign the component fields
 * that the handlers read later. Edits to the four number fields repaint the preview, which
 * reparses them and draws the canvas scaled into a fixed box with wrap layers on top. The generate
 * button passes the parsed values and texts to a BorderPageExporter, and reset drops the component
 * references so initialize can rebuild them.
 */
package com.torberel.client.album.flush.prefs;

import com.torberel.client.album.flush.TemplateGroup;
import com.torberel.client.album.flush.gen.BorderPageExporter;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.IconLoader;
import com.torberel.utils.OrderContext;
import layout.TableLayout;
import com.torberel.layout.TableLayoutConstants;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The panel is its own ActionListener for the generate and help buttons and its own
 * DocumentListener for the four number fields.
 */
public class GalleryWrapPanel extends TitledPrefsPanel implements ActionListener, DocumentListener {
    
    /**
     * Pixel width of the label column shared by the four input sections, so their inputs line up;
     * the compact layout setting picks 160 instead of 130.
     */
    private static final int columnWidth = AppSettings.compactLayout ? 160 : 130;
    
    /**
     * Initial text of all four wrap text fields.
     */
    private static final String defaultWrapText = "Wrapped Area";
    
    /**
     * Pixel spacing between the label column and the inputs; the canvas section doubles it on
     * either side of the x labels.
     */
    private static final int gap = 10;

    /**
     * Small fixed row height, used under the template section in initialize and between the
     * preview and the button in the generate section.
     */
    private static final int margin = 2;
    
    /**
     * The component fields are null until initialize runs the build methods that assign them, and
     * reset sets them back to null.
     */
    private JTextField templateNameField = null;
    
    private JComboBox templateGroupCombo = null;
    
    private JTextField canvasWidthField = null;
    
    private JTextField canvasHeightField = null;
    
    private JTextField wrapWidthField = null;
    
    private JTextField wrapHeightField = null;
    
    private JTextField wrapTopField = null;
    
    private JTextField wrapBottomField = null;

    private JTextField wrapLeftField = null;
    
    private JTextField wrapRightField = null;
    
    private JCheckBox sameTextCheck = null;
 
    private JComboBox printSizeCombo = null;
    
    private JButton generateButton = null;
    
    private JPanel previewPanel = null;
    
    private JButton helpButton = null;
    
    /**
     * Items for the print-size combo, listed after a leading None entry; only OrderContext items
     * count as a selection.
     */
    private List printSizes = null;
    
    /**
     * Items for the template group combo, listed after None; only TemplateGroup items count as a
     * selection.
     */
    private List groups = null;
    
    /**
     * Window passed to initialize, used as the parent of the help dialog.
     */
    private Window owner = null;
    
    public GalleryWrapPanel(List printSizes, List groups) {
        // The constructor only stores the two lists; they are read when initialize builds the
        // combos, and no component exists before then.
        super();

        this.printSizes = printSizes;
        this.groups = groups;
    }
    
    /* (non-Javadoc)
     * @see com.torberel.client.album.flush.prefs.SetupPage#initialize(java.awt.Window)
     */
    public void initialize(Window owner) {
        this.owner = owner;
        
        final double toFill = TableLayoutConstants.FILL;
        final double toFit = TableLayoutConstants.PREFERRED;
        
        // Column 0 is a 5-pixel left margin, column 1 holds the sections and column 2 the help
        // button. The sections sit on rows 1, 3, 5, 7 and 9, separated by small fixed rows. Row 10
        // absorbs spare height and row 11 holds the footnote.
        double[][] layout = { { 5, toFill, toFit },
                              { 0, toFit,
                                   6,
                                   toFit, 
                                   margin,
                                   toFit,
                                   5,
                                   toFit,
                                   3,
                                   toFit,
                                   toFill,
                                   toFit } };
        setLayout(new TableLayout(layout));

        
        // This is an icon-only button: no border, no content fill and not opaque, so only the icon
        // shows.
        helpButton = new JButton(IconLoader.load("help-tool.png"));
        helpButton.setBorderPainted(false);
        helpButton.setContentAreaFilled(false);
        helpButton.setToolTipText("Help");
        helpButton.addActionListener(this);
        helpButton.setOpaque(false);
        // A single filling cell lets the 0,0,r,t constraint pin the button to the top right
        // corner.
        double[][] helpLayout = {   { toFill },
                                    { toFill } };
        JPanel helpPanel = new JPanel(new TableLayout(helpLayout));
        helpPanel.add(helpButton, "0,0,r,t");

        // The help panel spans rows 0 and 1 of column 2, so it sits beside the template section.
        add(helpPanel, "2,0,2,1");
        add(buildTemplatePanel(), "1,1");
        add(buildCanvasPanel(), "1,3");
        add(buildPrintSizePanel(), "1,5");
        add(buildWrapPanel(), "1,7");
        // This section is built after the canvas section, so previewPanel is assigned later than
        // the number fields that repaint it; those fields start empty and fire only when edited.
        add(buildGeneratePanel(), "1,9");
        add(new JLabel("<html>* <strong>= required for ordering"), "1,11");

    }

    /* (non-Javadoc)
     * @see com.torberel.client.album.flush.prefs.SetupPage#reset()
     */
    public void reset() {
        // Drops the references to every component built by initialize so that a later initialize
        // can rebuild them; the owner window and the two item lists are kept.
        templateNameField = null;
        templateGroupCombo = null;
        canvasWidthField = null;
        canvasHeightField = null;
        wrapWidthField = null;
        wrapHeightField = null;
        wrapTopField = null;
        wrapBottomField = null;
        wrapLeftField = null;
        wrapRightField = null;
        sameTextCheck = null;
        printSizeCombo = null;
        generateButton = null;
        previewPanel = null;
        helpButton = null;
    }

    private JPanel buildTemplatePanel() {
        final double toFit = TableLayoutConstants.PREFERRED;
        final double toFill = TableLayoutConstants.FILL;
        
        // Label column, gap, then inputs at preferred width, with a filling last column; the two
        // rows are 3 pixels apart.
        double[][] layout = { { columnWidth, gap, toFit, toFill },
                              { toFit, 
                                3,      
                                toFit,} };        
        
        JPanel panel = new JPanel(new TableLayout(layout));

        templateNameField = new JTextField();
        templateGroupCombo = createGroupCombo();
                
        panel.add(new JLabel("Template Name:", JLabel.LEFT), "0,0");
        panel.add(templateNameField, "2,0");
        panel.add(new JLabel("Template Group:", JLabel.LEFT), "0,2");
        panel.add(templateGroupCombo, "2,2");

        return panel;
    }

    private JPanel buildCanvasPanel() {
        final double toFit = TableLayoutConstants.PREFERRED;
        final double toFill = TableLayoutConstants.FILL;

        // Columns 2, 4 and 6 hold the width field, the x and the height field. Rows 0 and 4 hold
        // the two size rows, rows 2 and 6 put W and H captions under the fields, and row 3 takes
        // spare height between the pairs.
        double[][] layout = { { columnWidth, gap, toFit, gap * 2, toFit, gap * 2, toFit, toFill },
                              { toFit,
                                1,
                                toFit, 
                                toFill,
                                toFit,
                                1,
                                toFit } };
        
        JPanel panel = new JPanel(new TableLayout(layout));
        
        // Each number field registers this panel as its document listener, so editing any of the
        // four repaints the preview.
        canvasWidthField = createNumberField();
        canvasHeightField = createNumberField();
        
        wrapWidthField = createNumberField();
        wrapHeightField = createNumberField();
        
        panel.add(new JLabel("Canvas Size (in):", JLabel.LEFT), "0,0");
        panel.add(canvasWidthField, "2,0");
        panel.add(new JLabel("x", JLabel.CENTER), "4,0");
        panel.add(canvasHeightField, "6,0");
        panel.add(new JLabel("W", JLabel.CENTER), "2,2");
        panel.add(new JLabel("H", JLabel.CENTER), "6,2");
        
        panel.add(new JLabel("Wrapped Area (in):", JLabel.LEFT), "0,4");
        panel.add(wrapWidthField, "2,4");
        panel.add(new JLabel("x", JLabel.CENTER), "4,4");
        panel.add(wrapHeightField, "6,4");
        panel.add(new JLabel("W", JLabel.CENTER), "2,6");
        panel.add(new JLabel("H", JLabel.CENTER), "6,6");

        return panel;
    }

    private JPanel buildWrapPanel() {
        final double toFit = TableLayoutConstants.PREFERRED;
        final double toFill = TableLayoutConstants.FILL;

        // Rows 0, 2, 4 and 6 hold the top, bottom, left and right fields with filling rows between
        // them, and row 8 holds the checkbox under the fields.
        double[][] layout = { { columnWidth, gap, toFit, gap, toFit },
                              { toFit,
                                toFill,
                                toFit,                                 
                                toFill,
                                toFit,
                                toFill,
                                toFit,
                                toFill,
                                toFit} };        
        
        JPanel panel = new JPanel(new TableLayout(layout));
        
        // make the text boxes a decent size
        final int numberTextFieldCols = AppSettings.compactLayout ? 20 : 25; 
        
        wrapTopField = new JTextField(defaultWrapText, numberTextFieldCols);
        wrapBottomField = new JTextField(defaultWrapText, numberTextFieldCols);
        wrapLeftField = new JTextField(defaultWrapText, numberTextFieldCols);
        wrapRightField = new JTextField(defaultWrapText, numberTextFieldCols);
        
        // Only the other three labels are final, because the checkbox listener below greys them
        // out; the top label always stays active.
        JLabel top = new JLabel("Top");
        final JLabel bottom = new JLabel("Bottom");
        final JLabel left = new JLabel("Left");
        final JLabel right = new JLabel("Right");        

        /*
         * One checkbox applies the top text to all sides; the other side
         * fields are disabled while it is selected.
         */
        sameTextCheck = new JCheckBox("Use same text for all sides", false);
        // Selecting the box makes getStateChange return SELECTED, so sameSide is false: the
        // bottom, left and right fields are disabled and their labels turn grey. Deselecting
        // enables them again in black. The fields are reached through the static accessors on the
        // enclosing instance.
        sameTextCheck.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                boolean sameSide = e.getStateChange() != ItemEvent.SELECTED;
                
                bottomFieldOf(GalleryWrapPanel.this).setEnabled(sameSide);
                leftFieldOf(GalleryWrapPanel.this).setEnabled(sameSide);
                rightFieldOf(GalleryWrapPanel.this).setEnabled(sameSide);
                
                final Color c = (sameSide ? Color.BLACK : Color.GRAY);
                
                bottom.setForeground(c);
                left.setForeground(c);
                right.setForeground(c);
            }
        });

        // The box is created unselected and then selected after the listener is registered, which
        // fires the listener once; the page therefore starts with one text for all sides and the
        // three side fields disabled.
        sameTextCheck.setSelected(true);
        
        panel.add(new JLabel("Text for Wrapped Areas:", JLabel.LEFT), "0,0");
        panel.add(top, "2,0");
        panel.add(wrapTopField, "4,0");
        panel.add(bottom, "2,2");
        panel.add(wrapBottomField, "4,2");
        panel.add(left, "2,4");
        panel.add(wrapLeftField, "4,4");
        panel.add(right, "2,6");
        panel.add(wrapRightField, "4,6");
        
        panel.add(sameTextCheck, "4,8");

        return panel;
    }

    private JPanel buildPrintSizePanel() {
        final double toFit = TableLayoutConstants.PREFERRED;
        final double toFill = TableLayoutConstants.FILL;

        double[][] layout = { { columnWidth, gap, toFit },
                              { toFill } };
        
        JPanel panel = new JPanel(new TableLayout(layout));
        
        printSizeCombo = createPrintSizeCombo();
        
        // The asterisk ties this combo to the footnote added in initialize, marking the print size
        // as required for ordering.
        panel.add(new JLabel("<html>Default Print Size*:", JLabel.LEFT), "0,0");
        panel.add(printSizeCombo, "2,0");

        return panel;
    }
    
    private JPanel buildGeneratePanel() {
        final double toFill = TableLayoutConstants.FILL;
        final double toFit = TableLayoutConstants.PREFERRED;
        
        // Fixed preview box of 150 by 125 pixels; computeWrapBounds fits the canvas into this box
        // minus its border.
        final int previewWidth = 150;
        final int previewHeight = 125;

        generateButton = new JButton("Generate Template");
        generateButton.addActionListener(this);

        // generateGap widens the centre span to the button's preferred width when the button is
        // wider than the preview. Example: a 210-pixel button gives diff 60 and a 30-pixel gap on
        // each side, so columns 1 to 3 total 210. A button of 150 pixels or less leaves both gaps
        // at 0.
        double generateGap = 0;
        
        double diff = generateButton.getPreferredSize().getWidth() - previewWidth;
        if (diff > 0) {
            generateGap = diff / 2;
        }
        
        // The outer filling columns centre the middle three. The caption and the button span
        // columns 1 to 3, and the preview sits alone in column 2 at its fixed size.
        double[][] layout = { { toFill, generateGap, previewWidth, generateGap, toFill },                      
                              { toFit, 
                                toFill,
                                previewHeight,
                                margin,
                                toFit } };

        JPanel panel = new JPanel(new TableLayout(layout));
        
        
        previewPanel = createPreviewPanel();
        
        panel.add(new JLabel("Preview", JLabel.CENTER), "1,0,3,0");
        panel.add(previewPanel, "2,2");

        panel.add(generateButton, "1,4,3,4");

        return panel;
    }

    private JTextField createNumberField() {
        // The field is three columns wide, with centred text and this panel as its document
        // listener.
        JTextField field = new JTextField(3);
        field.setHorizontalAlignment(JTextField.CENTER);
        field.getDocument().addDocumentListener(this);
    
        return field;
    }

    private JComboBox createGroupCombo() {
        JComboBox combo = new JComboBox();

        // None is added first, so it is selected initially; it is a String, so selectedGroup maps
        // it to null.
        combo.addItem("None");
        for (Iterator i = groups.iterator(); i.hasNext();) {
            combo.addItem(i.next());
        }
        
        return combo;
    }

    private JComboBox createPrintSizeCombo() {
        JComboBox combo = new JComboBox();

        // None leads here as well; selectedPrintSize maps it to null because it is not an
        // OrderContext.
        combo.addItem("None");
        for (Iterator i = printSizes.iterator(); i.hasNext();) {
            combo.addItem(i.next());
        }
        
        return combo;
    }
    
    private JPanel createPreviewPanel() {
        // A local class, so paint can read the enclosing panel's text fields through
        // getCanvasWidth and the other getters.
        class PreviewPanel extends JPanel {
            public void paint(Graphics g) {
                // super.paint draws the light grey background and the black border first; the
                // canvas and the layers are drawn over them inside the insets.
                super.paint(g);
                
                // Only the grey box shows until both canvas dimensions parse to positive numbers,
                // and layers are drawn only once both wrap dimensions are positive too.
                Rectangle2D wrapBounds = computeWrapBounds();
                if (wrapBounds != null) {
                    fillBackground(g, wrapBounds);
                    Dimension layerSize = computeLayerSize(wrapBounds);
                    if (layerSize != null) {
                        drawWrapLayers(g, wrapBounds, layerSize);
                    }
                }
            }

            /*
             * Compute the bounds of the wrap approximation.
             */
            private Rectangle2D computeWrapBounds() {
                Rectangle2D bounds = null;
                // The bounds keep the canvas aspect ratio inside the area within the border and
                // are centred there, leaving grey bars along the two sides with space to spare.
                double canvasWidth = getCanvasWidth();
                double canvasHeight = getCanvasHeight();
                
                if (canvasWidth > 0 && canvasHeight > 0) {
                    // With the 1-pixel line border each inset is 1, so the usable area of the 150
                    // by 125 box is 148 by 123.
                    Insets insets = getInsets();
                    
                    Dimension panelSize = getSize();
                    double adjustedPanelWidth = panelSize.getWidth() - (insets.left + insets.right);
                    double adjustedPanelHeight = panelSize.getHeight() - (insets.top + insets.bottom);
                    
                    double panelRatio = adjustedPanelWidth / adjustedPanelHeight;
                    double sizeRatio = canvasWidth / canvasHeight;

                    // Example with a canvas of 24 by 36: panelRatio 148/123 is about 1.20 and
                    // sizeRatio is 0.67, so this branch runs. allocatedWidth is 123/36*24 = 82 and
                    // emptyWidth is 66, giving bounds at x 34 and y 1, sized 82 by 123.
                    if (panelRatio > sizeRatio) {
                        // panel too wide, empty spaces on left/right
                        // template height is same as panel height
                        // so we scale template width with same ratio
                        
                        double allocatedWidth = (adjustedPanelHeight / canvasHeight) * canvasWidth;
                        double emptyWidth = adjustedPanelWidth - allocatedWidth;

                        bounds = new Rectangle2D.Double(insets.left + (emptyWidth / 2),
                                                        insets.top, 
                                                        adjustedPanelWidth - emptyWidth, 
                                                        adjustedPanelHeight);
                    } else if (panelRatio < sizeRatio) {
                        // panel too tall, empty spaces on top/bottom                        
                        // template width is same as panel width
                        // scale template height with same ratio
                        
                        double allocatedHeight = (adjustedPanelWidth / canvasWidth) * canvasHeight;
                        // Example with a canvas of 36 by 12: sizeRatio 3 exceeds 1.20.
                        // allocatedHeight is 148/36*12, about 49.3, and emptyHeight about 73.7, so
                        // y is about 37.8 and the height 49.3 before rounding.
                        double emptyHeight = adjustedPanelHeight - allocatedHeight;
                        
                        bounds = new Rectangle2D.Double(insets.left,
                                                        insets.top + (emptyHeight / 2), 
                                                        adjustedPanelWidth, 
                                                        adjustedPanelHeight - emptyHeight);
                    } else { 
                        // Equal ratios fill the whole inner area.
                        bounds = new Rectangle2D.Double(insets.left, 
                                                        insets.top, 
                                                        adjustedPanelWidth, 
                                                        adjustedPanelHeight);
                    }
                    
                    // Rounding to whole pixels comes before the int casts in fillBackground, which
                    // would otherwise truncate, for example 37.8 to 37 instead of 38.
                    bounds.setRect(Math.round(bounds.getX()), 
                                   Math.round(bounds.getY()), 
                                   Math.round(bounds.getWidth()), 
                                   Math.round(bounds.getHeight()));
                }
                
                // The result is null when either canvas dimension is zero, negative or not a
                // number.
                return bounds;
            }
            
            /*
             * Compute the size of the wrapped area, scaled to the wrap bounds.
             */
            private Dimension computeLayerSize(Rectangle2D wrapBounds) {
                Dimension layerSize = null;
                
                double wrapWidth = getWrapWidth();
                double wrapHeight = getWrapHeight();
                // The size is null unless both wrap dimensions are positive, and paint draws no
                // layers then.
                if (wrapWidth > 0 && wrapHeight > 0) {
                    // Each wrap dimension is scaled by its share of the canvas; wrapBounds is
                    // non-null here, so neither canvas divisor is zero. Example: a wrap of 2 on a
                    // 24-inch width inside 82 pixels gives 2/24*82, about 6.8, rounded to 7.
                    layerSize = new Dimension((int)Math.round((getWrapWidth() / getCanvasWidth()) * wrapBounds.getWidth()),
                                              (int)Math.round((getWrapHeight() / getCanvasHeight() ) * wrapBounds.getHeight()));
                }
                
                return layerSize;
            }
            
            /*
             * Fill background with opaque white.
             */
            private void fillBackground(Graphics g, Rectangle2D bounds) {
                // White marks the canvas area; the grey around it is the panel background.
                g.setColor(Color.WHITE);
                g.fillRect((int)bounds.getX(), (int)bounds.getY(),
                           (int)bounds.getWidth(), (int)bounds.getHeight());
            }
            
            /*
             * Fill layers based on given layer size and wrap area bounds.
             */
            private void drawWrapLayers(Graphics g, Rectangle2D bounds, Dimension layerSize) {
                Graphics2D g2D = (Graphics2D)g;
                
                // All layers use one colour; only the alpha composite changes between them.
                g2D.setColor(BorderPageExporter.textColor);

                // Layer rectangles come back as fractions of the bounds, computed from the same
                // four parsed values, and are multiplied by the bounds size below.
                List layerDisplayInfo = BorderPageExporter.computeWrapLayers(getCanvasWidth(), getCanvasHeight(),
                                                                             getWrapWidth(), getWrapHeight());
                double boundsX = bounds.getX();
                double boundsY = bounds.getY();
                double boundsW = bounds.getWidth();
                double boundsH = bounds.getHeight();
                // Holds the opacity last applied; starting at 1 means a first layer with opacity 1
                // leaves the composite as the graphics arrived.
                float transparency = 1.0f;
                
                for (Iterator i = layerDisplayInfo.iterator(); i.hasNext();) {
                    BorderPageExporter.WrapLayerDisplayInfo info = 
                        (BorderPageExporter.WrapLayerDisplayInfo)i.next();

                    // layer bounds are measured relative to wrap area
                    // translate to canvas coordinate space
                    
                    // layer rectangle in relative coordinates
                    Rectangle2D rel = info.getRect();
                    // translate to canvas coordinates
                    Rectangle2D layer = new Rectangle2D.Double(boundsX + (rel.getX() * boundsW),
                                                               boundsY + (rel.getY() * boundsH),
                                                               rel.getWidth() * boundsW,
                                                               rel.getHeight() * boundsH);
                    
                    // The composite is replaced only when the opacity differs from the previous
                    // layer's, so consecutive layers of equal opacity share one composite.
                    float newTransparency = info.getOpacity();
                    if (newTransparency != transparency) {
                        g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, newTransparency));
                        transparency = newTransparency;
                    } 

                    // Example: bounds x 34 and width 82 with relative x 0.9 and width 0.1 give x
                    // 107.8 and width 8.2, filled as 108 and 8.
                    g2D.fillRect((int)Math.round(layer.getX()), (int)Math.round(layer.getY()),
                                 (int)Math.round(layer.getWidth()), (int)Math.round(layer.getHeight()));
                }
            }
        }

        JPanel panel = new PreviewPanel();

        // The 1-pixel border sets the insets that computeWrapBounds subtracts, and the light grey
        // fills whatever part the canvas does not cover.
        panel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
        panel.setBackground(Color.LIGHT_GRAY);

        return panel;
    }
    
    /**
     * Each getter reparses its text field on every call, so the preview and the exporter always
     * see the current text.
     */
    private double getCanvasWidth() {
        return parseField(canvasWidthField);        
    }
    
    private double getCanvasHeight() {
        return parseField(canvasHeightField);
    }
    
    private double getWrapWidth() {
        return parseField(wrapWidthField);
    }
    
    private double getWrapHeight() {
        return parseField(wrapHeightField);
    }
    
    /**
     * Returns 0 for empty or non-numeric text such as 12in, while surrounding spaces are accepted;
     * the preview treats any value not above 0 as missing.
     */
    private double parseField(JTextField field) {
        double value = 0;
        try {
            value = Double.parseDouble(field.getText());
        } catch (NumberFormatException nfe) {
            // will be ignored
        }
        
        return value;
    }
    
    /* (non-Javadoc)
     * @see com.torberel.client.album.flush.prefs.SetupPage#isReady(boolean, boolean, boolean, boolean, boolean)
     */
    public boolean isReady(boolean schemaPresent, boolean min600Layouts, boolean craftAllocated, 
                           boolean outputAllocated, boolean albumPresent) {
        // The page is ready only when outputAllocated and albumPresent are both true; the other
        // three flags do not affect it.
        if (outputAllocated && albumPresent) {
            return true;
        }
        
        return false;
    }
    
    public String toString() {
        // The same string serves as the page title through getTitle.
        return "Gallery Wrap Setup";
    }

    /* (non-Javadoc)
     * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
     */
    public void changedUpdate(DocumentEvent e) {
        // All three document events, attribute changes included, lead to a repaint of the preview.
        onDocumentChanged(e);
    }
    
    /* (non-Javadoc)
     * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
     */
    public void insertUpdate(DocumentEvent e) {
        onDocumentChanged(e);
    }
    
    /* (non-Javadoc)
     * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
     */
    public void removeUpdate(DocumentEvent e) {
        onDocumentChanged(e);
    }
    
    private void onDocumentChanged(DocumentEvent e) {
        // This only schedules a repaint and does not read the event; the preview reparses all four
        // fields when it paints.
        previewPanel.repaint();
    }

    /* (non-Javadoc)
     * @see com.torberel.client.album.flush.prefs.TitledPrefsPanel#getTitle()
     */
    public String getTitle() {
        return toString();
    }
    
    /*
     * Handles the generate and help buttons.
     */
    public void actionPerformed(ActionEvent e) {
        // The source is compared by identity against the two buttons this panel registered on.
        Object source = e.getSource();
        
        if (source == generateButton) {
            try {
                generateTemplate();
            } catch (Exception ex) {
                DialogUtils.showMessage(this,
                                        "<html>An error was encountered while generating the template. " +
                                        "<br><br>" + ex,
                                        "Error Generating Template",
                                        JOptionPane.ERROR_MESSAGE);
                ex.printStackTrace();
            }
        } else if (source == helpButton) {
            showHelp();
        }
    }
    
    private void generateTemplate() throws Exception {
        BorderPageExporter exporter = null;

        // is not null if user selects a size, otherwise will be null
        OrderContext printSize = selectedPrintSize();
        // null if "None" was selected from the combo box
        TemplateGroup templateGroup = selectedGroup();

        // All inputs are read at click time, and unparseable sizes reach the exporter as 0. With
        // the box selected only the top text is passed, through the shorter constructor; otherwise
        // all four side texts go to the exporter.
        if (sameTextCheck.isSelected()) {
            // one text for all borders
            exporter = new BorderPageExporter(templateNameField.getText(),
                                              templateGroup,
                                              printSize, 
                                              getCanvasWidth(), 
                                              getCanvasHeight(), 
                                              getWrapWidth(), 
                                              getWrapHeight(),
                                              wrapTopField.getText());
        } else {
            // text for side
            exporter = new BorderPageExporter(templateNameField.getText(),
                                              templateGroup,
                                              printSize, 
                                              getCanvasWidth(), 
                                              getCanvasHeight(), 
                                              getWrapWidth(), 
                                              getWrapHeight(),
                                              wrapTopField.getText(),
                                              wrapBottomField.getText(),
                                              wrapLeftField.getText(),
                                              wrapRightField.getText());
        }

        exporter.exportFile();
    }
    
    private OrderContext selectedPrintSize() {
        OrderContext selected = null;
        Object o = printSizeCombo.getSelectedItem();
        // Any item that is not an OrderContext, such as None, leaves the result null.
        if (o instanceof OrderContext) {
            selected = (OrderContext)o;
        }
        
        return selected;
    }
    
    private TemplateGroup selectedGroup() {
        TemplateGroup selected = null;
        Object o = templateGroupCombo.getSelectedItem();
        // Any item that is not a TemplateGroup leaves the result null.
        if (o instanceof TemplateGroup) {
            selected = (TemplateGroup)o;
        }
        
        return selected;
    }
    
    private void showHelp() {
        // The message is HTML, so the dialog shows bold headings and line breaks.
        String message = "<html><strong>Template Name</strong> - The name for the template that will be " +
                         "generated." +
                         "<br><br><strong>Template Group</strong> - The group in which the template will be placed " +
                         "(will be placed in the" +
                         "<br>All Templates group regardless)." +
                         "<br><br><strong>Canvas Size</strong> - The width and height of the canvas (in inches)." +
                         "<br><br><strong>Wrapped Area</strong> - The width and height of the area that needs to " +
                         "be wrapped around the" +
                         "<br>side of the canvas (in inches)." +
                         "<br><br><strong>Default Print Size</strong> - The default print size used for ordering " +
                         "if the template is" +
                         "<br>opened in Digital Products. If no default size is set, users will not be able " +
                         "to order directly" +
                         "<br>from the Digital Products screen when using this template. This association can " +
                         "be modified" +
                         "<br>after generating the template by using the Default Size Setup (you may need to " +
                         "restart the" +
                         "<br>software to see recently generated templates)." +
                         "<br><br><strong>Preview</strong> - Shows a preview of the template that will be generated " +
                         "based on the canvas" +
                         "<br>size and wrapped area provided. The wrapped text is not displayed as part of " + 
                         "this preview." +
                         "<br><br><strong>Generate Template</strong> - Generates a template based on the " +
                         "specified parameters. You can" + 
                         "<br>find this template on the templates tab in the Composite Designer after it " + 
                         "has been generated." +
                         "<br>";
        
        ImageIcon icon = IconLoader.load("help-icon.png");        
        // The dialog is parented to the owner window stored by initialize and uses the help icon.
        JOptionPane.showMessageDialog(owner, message, "Help", 
                                      JOptionPane.INFORMATION_MESSAGE, icon);
    }
    
    /*
     * Accessors for the private fields and values, used by the inner classes.
     */
    
    static JTextField bottomFieldOf(GalleryWrapPanel panel) {
        // These static accessors read the instance through a panel reference; the checkbox
        // listener uses the three side-field ones.
        return panel.wrapBottomField;
    }
    
    static JTextField leftFieldOf(GalleryWrapPanel panel) {
        return panel.wrapLeftField;
    }

    static JTextField rightFieldOf(GalleryWrapPanel panel) {
        return panel.wrapRightField;
    }
    
    /**
     * These return freshly parsed values through the same getters, giving 0 when a field does not
     * parse.
     */
    static double canvasWidthOf(GalleryWrapPanel panel) {
        return panel.getCanvasWidth();
    }
    
    static double canvasHeightOf(GalleryWrapPanel panel) {
        return panel.getCanvasHeight();
    }
    
    static double wrapWidthOf(GalleryWrapPanel panel) {
        return panel.getWrapWidth();
    }
    
    static double wrapHeightOf(GalleryWrapPanel panel) {
        return panel.getWrapHeight();
    }
}
