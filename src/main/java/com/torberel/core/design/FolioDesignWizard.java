/*
 * Drives a tabbed wizard that builds a portfolio product. The user picks or names a product, moves
 * image groups from the project into it, narrows a design through chained filters, sets image and
 * service options, and chooses how the order is delivered. Control arrives through onAction, the
 * document and focus callbacks, and the host's generation and upload callbacks; each routes to a
 * handler, and a true result makes the current page and the step buttons refresh. Two integers
 * govern the UI: step, the visible page index, and wizardStep, a busy or finished mode that
 * overrides the per-page buttons. product and productSettings are shared by every page and stay
 * null until a product is loaded.
 */
package com.torberel.core.design;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;
import com.torberel.core.StudioAccount;
import com.torberel.core.metadata.FolioCatalog;
import com.torberel.core.studio.StudioProject;
import com.torberel.core.system.IntegerKey;
import com.torberel.core.system.ProductType;
import com.torberel.core.system.ScaleOption;
import com.torberel.core.system.StorefrontOrder;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.TabPanel;
import com.torberel.core.ui.UiListener;
import com.torberel.core.ui.WizardPane;
import com.torberel.core.ui.BaseFrame;
import com.torberel.core.ui.common.DropShippingDialog;
import com.torberel.core.ui.common.LineStyleDialog;
import com.torberel.core.ui.common.ProgressView;
import com.torberel.core.ui.common.StrikeThroughButton;
import com.torberel.core.ui.common.StudioInfoDialog;
import com.torberel.core.ui.common.StyledButton;
import com.torberel.core.ui.common.TextStyleDialog;
import com.torberel.core.ui.view.ProjectTreeCellRenderer;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Holds all widget references and the shared product state in fields. wizardStep starts at 0,
 * which matches none of the WIZARD_* modes, so updateStepButtons uses its per-page layout until a
 * set...State method runs.
 */
public class FolioDesignWizard extends TabPanel
{	
	public void setIcon(ImageIcon icon)
	{
		this.icon = icon;
	}
	/**
	 * Collects three sorted sets from the catalog's templates: product types, metadata values and
	 * design infos. Only productNames feeds a control here, through populateProducts. Every
	 * element of the catalog's template set is cast to TemplateDesign.
	 */
	public FolioDesignWizard(UiListener viewHost, DesignTask wizardHost, ProgressView dialogHost, WizardPane wizardFrame, FolioCatalog catalog, StudioProject studio) 
	{
		super(viewHost);
		this.wizardFrame = wizardFrame;
		this.catalog = catalog;
		this.studio = studio;
		this.wizardHost = wizardHost;
		this.dialogHost = dialogHost;
		
		Set set = catalog.getTemplates();
		
		productNames = new TreeSet();
		templateNames = new TreeSet();
		styleNames = new TreeSet();
		
		Object templates[] = set.toArray();

		// TreeSet keeps one copy of equal values, so three templates sharing a product type add a
		// single entry. Values must be mutually comparable or add throws ClassCastException.
		for (int j = 0; j < set.size(); j++)
		{
			productNames.add(((TemplateDesign)templates[j]).getProduct());
			templateNames.add(((TemplateDesign)templates[j]).getMetadata());
			styleNames.add(((TemplateDesign)templates[j]).getDesignInfo());
		}
	}
	/**
	 * The distinct product types across the whole catalog, in natural order; these become the
	 * first design filter's choices.
	 */
	SortedSet  productNames;
	SortedSet  templateNames;
	SortedSet  styleNames;
	
	/**
	 * Returns the mode, not the page index; handleStopTarget, removeTab and updateStepButtons
	 * switch on it.
	 */
	protected int getWizardStep()
	{
		return wizardStep;
	}
	/**
	 * Each of these setters only records a mode. Callers follow with updateStepButtons and
	 * removeTab so that the buttons and the panel's enabled state catch up. Ordering is 6, editing
	 * 7, selection 1, generation 2, preview 3, upload 4 and failed 5.
	 */
	protected void setOrderingState()
	{
		wizardStep = WIZARD_ORDERING;
	}
	protected void setEditingState()
	{
		wizardStep = WIZARD_EDITING_DESIGN;
	}
	protected void setSelectingState()
	{
		wizardStep = WIZARD_SELECTION;
	}
	protected void setLayoutState()
	{
		wizardStep = WIZARD_GENERATION;
	}
	protected void setOrdersState()
	{
		wizardStep = WIZARD_PREVIEW;
	}
	protected void setUploadState()
	{
		wizardStep = WIZARD_UPLOAD;
	}
	protected void setFailedState()
	{
		wizardStep = WIZARD_FAILED;
	}
	protected FolioLayout getProduct()
	{
		return product;
	}
	protected FolioDesign getProductSettings()
	{
		return productSettings;
	}
	protected FolioCatalog getCatalog()
	{
		return catalog;
	}
	/**
	 * Resolved through the studio on every call rather than cached.
	 */
	protected ImageProject getClientConfig()
	{
		return getStudio().getImageProject();
	}
	protected StudioProject getStudio()
	{
		return studio; 
	}
	/**
	 * Builds the five pages only when the superclass reports ready. It adds them in the order
	 * product, groups, design, options, order, which gives indices 0 to 4. The ITEM_* cases in
	 * removeTab and updateStepButtons rely on that order to pick each page's refresh and buttons.
	 */
	public boolean isReady()
	{
		boolean ready = super.isReady();
		if (ready)
		{
			buildSelectorPanel();
			buildGroupsPanel();
			buildDesignPanel();
			buildOptionsPanel();
			buildOrderPanel();
			addPage(productPanel);
			addPage(groupsPanel);			
			addPage(designPanel);
			addPage(optionsPanel);
			addPage(orderPanel);
			
			switchToSingle();
			// product is still null here, so refreshThumbnails takes its empty branch, clears the
			// history table and puts focus in the name field.
			removeTab(STEP_0);
			
			// The mode is still 0, so the per-page layout applies, and with no product Next is
			// shown disabled.
			updateStepButtons(STEP_0);
		}
		return ready;
	}
	/**
	 * Calls handleBack on any designer window still open, drops the references to four of the
	 * pages, and returns whatever the host reports.
	 */
	public boolean isDone()
	{
		if (coverDesigner != null)
			coverDesigner.handleBack();
		if (sheetDesigner != null)
			sheetDesigner.handleBack();
		orderPanel = null;
		groupsPanel = null;
		optionsPanel = null;
		productPanel = null;
		return wizardHost.isDone();
	}
	/**
	 * Loads only names the host lists as templates. The layout fetched by that name and its own
	 * document become the current product and settings, through applyProduct.
	 */
	private boolean selectProductByName(String nm)
	{
		boolean selected = false;
		if (wizardHost.getTemplates().contains(nm))
		{
			FolioLayout layout = (FolioLayout)wizardHost.getDesignByName(nm);
			selected = applyProduct(layout, layout.getDocument());
		}
		return selected;
	}
	/**
	 * Creates a product only when the combo has no selected index, meaning the typed text matches
	 * no list entry, and when that text is not the hint. The name is trimmed before lookup, so "
	 * Spring " is looked up as "Spring". Choosing an existing entry also sends MAKE_LAYOUT but
	 * returns false here, because its index is not -1.
	 */
	private boolean createProduct(String pName)
	{
		boolean created = false;
    	if (productCombo.getSelectedIndex() == -1 && !pName.equals(PRODUCT_PLACEHOLDER))
		{
			FolioLayout layout = (FolioLayout) wizardHost.getLayout(pName.trim());
			created = applyProduct(layout, layout.getDocument());
		}
		return created;
	}
	/**
	 * Replaces product and settings together so the two always describe the same layout, then
	 * rebuilds the order history for it. A null product leaves both fields as they were and
	 * returns false, so onAction skips its refresh.
	 */
	private boolean applyProduct(FolioLayout newProduct, FolioDesign newSettings)
	{
		boolean applied = false;
		if (newProduct != null)
		{				
			product = newProduct;
			productSettings = newSettings;
			
			
			refreshThumbnails();
			applied = true;
		}
		return applied;
	}
	public boolean canGoBack()
	{
		return super.canGoBack();
	}
    private FormPanel selectorPanel = null;
    private FormPanel thumbnailPanel = null;
    private FormPanel thumbnailHolder = null;
    /**
     * An editable combo; index 0 holds the hint text and the template names follow it.
     */
    private JComboBox productCombo = null;
    /**
     * The combo's editor text field, whose document events drive onProductNameChanged on every
     * keystroke.
     */
    private JTextField productField = null;
    private JButton   createButton = null;
    
    private final static String PRODUCT_TITLE = "Product";
    private final static String PRODUCT_SELECT_TITLE = "Select Existing or Create New Proofing Product...";
    /**
     * Compared against typed text so the hint itself can never become a product name.
     */
    private final static String PRODUCT_PLACEHOLDER = "<enter name for proof product>";
    private final static String ORDER_HISTORY_TITLE = "Order History...";
    private final static String CREATE_LABEL = "Create";
    /**
     * Shared by the combo and the Create button, so both go through createProduct.
     */
    private final static String MAKE_LAYOUT = "make-layout";
    /**
     * Must run after productCombo exists. The cast assumes the editor component is a JTextField.
     * Names are added in the iteration order of the host's template set, after the hint.
     */
    private void loadProductNames()
    {
		productField = (JTextField)productCombo.getEditor().getEditorComponent();
		productCombo.addItem(PRODUCT_PLACEHOLDER);
		Set set = wizardHost.getTemplates();
		
		for (Iterator i = set.iterator(); i.hasNext();)
		{
			productCombo.addItem((String) i.next());
		}
    }
    /**
     * Clears product and settings first, so partial text never leaves an earlier product active. A
     * known name loads at once and disables Create. The hint gets fully selected, any other
     * non-empty text enables Create, and empty text disables it. Typing "Wed" while "Wedding"
     * exists leaves no product and Create enabled; finishing "Wedding" loads it.
     */
    private void onProductNameChanged(String nm)
    {
    	product = null;
    	productSettings = null;

    	if(nm != null && nm.length() > 0)
    	{
	    	if (wizardHost.getTemplates().contains(nm))
			{
	    		createButton.setEnabled(false);
	    		selectProductByName(nm);
	    	}
			else
			{
		    	if(nm.equals(PRODUCT_PLACEHOLDER))
		    	{
		    		createButton.setEnabled(false);
		    		// Selecting the hint makes the next keystroke replace it instead of appending
		    		// to it.
		    		productField.selectAll();
		    	}
				else
				{
					createButton.setEnabled(true);
				}    	
			}
    	}
    	else
    	{
    		createButton.setEnabled(false);
    	}
    }
	/**
	 * Fractions below 1 take that share of the leftover space in TableLayout, the layout
	 * thumbnailPanel casts to. -1 fills the remaining space and -2 uses the preferred size.
	 */
	private static final double SPACING_SMALL = 0.05;
	private static final double SPACING_MEDIUM = 0.25;
	private static final double SPACING_LARGE = 0.70;
    /**
     * Builds the first page: a selector row holding the name combo and the Create button, placed
     * above a scrolling order-history table. Create starts disabled until onProductNameChanged
     * sees a new name.
     */
    private void buildSelectorPanel()
	{
    	selectorPanel = createTitledPanel(PRODUCT_SELECT_TITLE);    	
    	selectorPanel.setRow(0, FormPanel.margin);
    	selectorPanel.setRow(1, -2.0);
    	selectorPanel.setRow(2, FormPanel.margin);

    	selectorPanel.setColumn(0, FormPanel.margin);
    	selectorPanel.setColumn(1, -1.0);
    	selectorPanel.setColumn(2, FormPanel.rowHeight);
    	selectorPanel.setColumn(3, FormPanel.mediumButtonWidth);
    	selectorPanel.setColumn(4, FormPanel.margin);

    	productCombo = selectorPanel.addComboBox((String) null, MAKE_LAYOUT, (Object) "1,1", (String) null, 92);
    	loadProductNames();
    	
    	createButton = selectorPanel.addButton(CREATE_LABEL, MAKE_LAYOUT, "3,1,c,c", 0);
    	createButton.setEnabled(false);
    	
    	// Columns 1, 3 and 5 hold the order number, date and label, with rowHeight gaps between
    	// them. refreshThumbnails addresses cells with the prefixes "1,", "3," and "5,".
    	thumbnailPanel = createPanel();
    	thumbnailPanel.setColumn(0, FormPanel.margin);
    	thumbnailPanel.setColumn(1, SPACING_SMALL);
    	thumbnailPanel.setColumn(2, FormPanel.rowHeight);
    	thumbnailPanel.setColumn(3, SPACING_MEDIUM);
    	thumbnailPanel.setColumn(4, FormPanel.rowHeight);
    	thumbnailPanel.setColumn(5, SPACING_LARGE);
    	thumbnailPanel.setColumn(6, FormPanel.margin);
    	
    	// Wraps the history table in a scroll pane so long order lists scroll instead of
    	// stretching the page.
    	thumbnailHolder = createPanel();
    	thumbnailHolder.setRow(0, -1.0);
    	thumbnailHolder.setColumn(0, -1.0);
    	thumbnailHolder.add(new JScrollPane(thumbnailPanel), "0,0");
    	
    	// Rows alternate label and content: the selector label, the selector, the history label,
    	// then the history table, which fills the remaining height at row 7.
    	productPanel = createTitledPanel(PRODUCT_TITLE);
    	productPanel.setRow(0, FormPanel.margin);
    	productPanel.setRow(1, -2.0);
    	productPanel.setRow(2, FormPanel.rowHeight);
    	productPanel.setRow(3, -2.0);
    	productPanel.setRow(4, FormPanel.rowHeight);
    	productPanel.setRow(5, -2.0);
    	productPanel.setRow(6, FormPanel.rowHeight);
    	productPanel.setRow(7, -1.0);
    	productPanel.setRow(8, FormPanel.margin);

    	productPanel.setColumn(0, FormPanel.margin);
    	productPanel.setColumn(1, -1.0);
    	productPanel.setColumn(2, FormPanel.margin);

    	productPanel.addStyledLabel(PRODUCT_SELECT_TITLE, "1,1");
    	productPanel.add(selectorPanel, "1,3");
    	productPanel.addStyledLabel(ORDER_HISTORY_TITLE, "1,5");
    	productPanel.add(thumbnailHolder, "1,7");
	}
    /**
     * Rebuilds the order history from scratch on each call. With a product, every item becomes one
     * preferred-height row of labels followed by a rowHeight spacer row. The row index returned by
     * appendRow places the three labels. Without a product the table is emptied and focus returns
     * to the name field so the user can type.
     */
    private void refreshThumbnails()
	{
    	if (product != null)
    	{
    		Object     order;
    		
    		info.clearthought.layout.TableLayout layout = (info.clearthought.layout.TableLayout) thumbnailPanel.getLayout();
    		thumbnailPanel.removeAll();
    		
    		// drop all existing rows, always removing the first one
    		for(int j = 0, k = layout.getNumRow(); j < k; j++)
    			layout.deleteRow(0);
    		
    		// Running counter used for 1-based numbering: the first order shows "1", the second
    		// "2".
    		int     li = 0;
    		Set set = product.getItems();
    		
    		// With no orders the table is left with no rows and no layout pass runs.
    		if(set.size() > 0)
    		{
    			thumbnailPanel.setRow(0, FormPanel.rowHeight);
    				
    			for(Iterator i = set.iterator(); i.hasNext();)
    			{
    				order = i.next();
    				// Each iteration appends two rows, a content row and a spacer, so n orders add
    				// 2n rows.
    				int c = thumbnailPanel.appendRow(-2.0);
    				JLabel ll = thumbnailPanel.addMarkedLabel(null, new StringBuffer("1,").append(c).toString(), 0);
    				ll.setText(String.valueOf(li + 1));
    				ll.setHorizontalAlignment(SwingConstants.CENTER);
    				JLabel tl = thumbnailPanel.addMarkedLabel(null, new StringBuffer("3,").append(c).toString(), 0);
    				// Each item is cast to StorefrontOrder. Its primary id goes to new Date, so it
    				// is read as milliseconds since the epoch and shown as a long date in the
    				// default locale.
    				tl.setText(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(((StorefrontOrder)order).getPrimaryId())));
    				JLabel ol = thumbnailPanel.addMarkedLabel(null, new StringBuffer("5,").append(c).toString(), 0);
    				ol.setText(((StorefrontOrder)order).getLabel());
 	    			thumbnailPanel.appendRow((double) FormPanel.rowHeight);
 	    			li++;
 	    		}
    			thumbnailPanel.doLayout();	
    		}
    	}
		else
    	{
    		// Same clearing as above: row 0 is deleted once per existing row, because each
    		// deletion shifts the later rows down.
    		info.clearthought.layout.TableLayout layout = (info.clearthought.layout.TableLayout) thumbnailPanel.getLayout();
    		thumbnailPanel.removeAll();
    		
    		for(int j = 0, k = layout.getNumRow(); j < k; j++)
    			layout.deleteRow(0);
    		
    		thumbnailPanel.doLayout();
    		productField.requestFocusInWindow();
    	}
       	
	}
    private final static String GROUPS_TITLE = "Groups";
    private final static String PROJECT_GROUPS_TITLE = "Project Groups...";
    private final static String PRODUCT_GROUPS_TITLE = "Product Groups...";
    private final static String LOAD_GROUP = "load-group";
    /**
     * ">" moves a group from the project tree into the product, "<" moves it back; the focus
     * handlers switch between them.
     */
    private final static String GROUP_EXPAND_LABEL = ">";
    private final static String GROUP_COLLAPSE_LABEL = "<";
    
    /**
     * HTML body for the confirmation dialog that loadSelectedGroups shows before adding a group
     * containing composite images.
     */
    private final static String COMPOSITE_WARNING_MESSAGE = 
    	"<html><center><p>Group includes one or more composite images.</p>" +
    	"<p>Composite images will not be included in portfolio.</p>" +
    	"<p></p>" +
    	"<p><strong>Do you wish to continue to add this group?</strong></p></center></html>";
    private final static String COMPOSITE_WARNING_TITLE = "Composite Images Found";
    private JTree productGroupTree = null;
    private JTree projectGroupTree = null;
    private JButton groupArrowButton = null;
    private final static int PRODUCT_TREE_INDEX = 0;
    private final static int PROJECT_TREE_INDEX = 1;
    /**
     * Records which tree last gained focus and so decides the direction of the arrow button. It
     * starts on the project tree.
     */
    private int treeFocusIndex = PROJECT_TREE_INDEX; 
    /**
     * Moves the selected group in the direction set by treeFocusIndex: from the product back into
     * groupSelection, or from groupSelection into the product. After a move it reselects the old
     * minimum selection row, clamped to the remaining count, or disables the arrow once the source
     * is empty. Nodes that are not ImageGroup, such as the root, are skipped. It returns true on
     * every path, so onAction always refreshes.
     */
    private boolean loadSelectedGroups(ActionEvent e)
	{
		TreePath paths[] = null;
		int selIndex = 1;  
		
		switch(treeFocusIndex)
		{
			case PRODUCT_TREE_INDEX:
			{
				paths = productGroupTree.getSelectionPaths();
				// Read before anything moves, so the same row position can be reselected
				// afterwards.
				selIndex = productGroupTree.getMinSelectionRow();
			}
			break;
			
			case PROJECT_TREE_INDEX:
			{
				paths = projectGroupTree.getSelectionPaths();
				selIndex = projectGroupTree.getMinSelectionRow();
			}
			break;
		}
			
		if(paths != null)
		{
			for(int j = 0; j < paths.length; j++)
			{
				if(paths[j].getLastPathComponent() instanceof ImageGroup)
				{
					ImageGroup desktopGroup = (ImageGroup) paths[j].getLastPathComponent();
					
					switch(treeFocusIndex)
					{
						case PRODUCT_TREE_INDEX:
						{
							// The group is returned to groupSelection so it shows up in the
							// project tree again.
							product.removeGroup(desktopGroup);
							groupSelection.addGroup(desktopGroup);
							
							if(product.getGroupCount() == 0)
							{
								groupArrowButton.setEnabled(false);
							}
							else
							{
								// Clamps to the group count: if row 3 was selected and 2 groups
								// remain, row 2 is selected.
								productGroupTree.setSelectionRow(selIndex > product.getGroupCount() ? product.getGroupCount() : selIndex);
							}
						}
						break;
						
						case PROJECT_TREE_INDEX:
						{
							// groups with composite images are only added after confirmation
							if(getProduct().isCompositeFree(desktopGroup) || showPromptDialog(this, dialogHost.getParentFrame(), COMPOSITE_WARNING_MESSAGE, COMPOSITE_WARNING_TITLE))
							{
								// Reached only for a composite-free group or after the user
								// confirmed the prompt.
								getProduct().addGroup(desktopGroup);
								groupSelection.removeGroup((Object) desktopGroup);
								
								if(groupSelection.getGroupCount() == 0)
								{
									groupArrowButton.setEnabled(false);
								}
								else
								{
									// Same clamp as the product side, against groupSelection's
									// count.
									projectGroupTree.setSelectionRow(selIndex > groupSelection.getGroupCount() ? groupSelection.getGroupCount() : selIndex);
								}
							}
						}
						break;
					}
				}
			}
			return true;
		}
		else
		{
			return true;
		}
	}
	/**
	 * Clears the product tree's selection so only one tree holds a selection, points the arrow
	 * toward the product, and enables it when there is something left to move.
	 */
	private void onProjectTreeFocused(FocusEvent e)
	{
		productGroupTree.setSelectionPath(null);
		treeFocusIndex = PROJECT_TREE_INDEX; 
		groupArrowButton.setText(GROUP_EXPAND_LABEL);
		
		if(groupSelection.getGroupCount() > 0)
		{
			groupArrowButton.setEnabled(true);
		}
		
		if(groupSelection.getGroupCount() > 0)
			projectGroupTree.getModel().getChild(projectGroupTree.getModel().getRoot(), 0);
	}
	/**
	 * Mirror of onProjectTreeFocused: clears the project tree's selection and points the arrow
	 * back. It reads product's group count, so it needs a product.
	 */
	private void onProductTreeFocused(FocusEvent e)
	{
		projectGroupTree.setSelectionPath(null);
		treeFocusIndex = PRODUCT_TREE_INDEX; 
		groupArrowButton.setText(GROUP_COLLAPSE_LABEL);
		
		if(product.getGroupCount() > 0)
		{
			groupArrowButton.setEnabled(true);
		}
	}
	/**
	 * Places the two trees side by side: the project tree in column 1, the product tree in column
	 * 5, each taking half of the leftover width. The arrow button sits centred between them in
	 * column 3, row 4. Models start null; loadGroupTrees supplies them when the page is shown.
	 * Both trees allow only single selection and share one renderer instance.
	 */
	private void buildGroupsPanel() 
	{
    	groupsPanel = createTitledPanel(GROUPS_TITLE);
    	groupsPanel.setRow(0, FormPanel.margin);
    	groupsPanel.setRow(1, -2.0);
    	groupsPanel.setRow(2, FormPanel.rowHeight);
    	groupsPanel.setRow(3, 0.5);
    	groupsPanel.setRow(4, -2.0);
    	groupsPanel.setRow(5, -1.0);
    	groupsPanel.setRow(6, FormPanel.margin);

    	groupsPanel.setColumn(0, FormPanel.margin);
    	groupsPanel.setColumn(1, 0.5);
    	groupsPanel.setColumn(2, FormPanel.rowHeight);
    	groupsPanel.setColumn(3, -2.0);
    	groupsPanel.setColumn(4, FormPanel.rowHeight);
    	groupsPanel.setColumn(5, 0.5);
    	groupsPanel.setColumn(6, FormPanel.margin);
    	
		projectGroupTree = groupsPanel.addTree(PROJECT_GROUPS_TITLE, null, "1,3,1,5", 6145);
		projectGroupTree.setModel(null);
		projectGroupTree.setScrollsOnExpand(false);
		projectGroupTree.setShowsRootHandles(false);
		projectGroupTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		
    	productGroupTree = groupsPanel.addTree(PRODUCT_GROUPS_TITLE, null, "5,3,5,5", 6145);
		productGroupTree.setModel(null);
		productGroupTree.setScrollsOnExpand(false);
		productGroupTree.setShowsRootHandles(false);
		productGroupTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		

		ProjectTreeCellRenderer ptcr = new ProjectTreeCellRenderer();
    	productGroupTree.setCellRenderer(ptcr);
    	projectGroupTree.setCellRenderer(ptcr);
    	
    	groupArrowButton = groupsPanel.addButton(GROUP_EXPAND_LABEL, LOAD_GROUP, "3,4,c,c", 2);
	}
	/**
	 * Runs each time the groups page is shown. It rebuilds groupSelection from the project through
	 * buildDesignSet and then removes every group the product already holds, so no group appears
	 * in both trees. It needs a non-null product.
	 */
	private void loadGroupTrees()
	{
		groupSelection = studio.getImageProject().buildDesignSet();
		if(product.getGroupCount() != 0)
		{
			// groups already in the product are not offered again
			for(Iterator i = product.iterateGroups(); i.hasNext();)
				groupSelection.removeGroup(i.next());
		}
		productGroupTree.setModel(product.getTreeModel());
		projectGroupTree.setModel(groupSelection.getGroupModel());
		// Pre-selects row 1 of the project tree.
		projectGroupTree.setSelectionRow(1);
	}
	/**
	 * Project groups not yet in the product. loadGroupTrees replaces it and loadSelectedGroups
	 * moves groups in and out of it.
	 */
	private GroupSelection groupSelection = null;
	private static String DESIGN_TITLE = "Design";
	private static String TEMPLATE_TITLE = "Template";
	private static String STYLE_TITLE = "Style";
	private static String PAGE_SIZE_TITLE = "Page Size";
	private static String IMAGES_PER_PAGE_TITLE = "Images Per Page";
	/**
	 * Action command strings. onAction compares an event's command against them in a fixed order
	 * and acts on the first match.
	 */
	private static String LOAD_TYPE_FILTER = "load-type-filter";
	private static String LOAD_SIZE_FILTER = "load-size-filter";
	private static String LOAD_PAGE_FILTER = "load-page-filter";
	private static String LOAD_TEMPLATE = "load-template";
	private static String LOAD_SERVICES = "load-services";
	private static String LOAD_COVER_DESIGNER = "load-cover-designer";
	private static String SAVE_COVER_DESIGNER = "save-cover-designer";
	private static String DROP_COVER_DESIGNER = "drop-cover-designer";
	private static String LOAD_SHEET_DESIGNER = "load-sheet-designer";
	private static String SAVE_SHEET_DESIGNER = "save-sheet-designer";
	private static String DROP_SHEET_DESIGNER = "drop-sheet-designer";
	private static String CUSTOMIZE_LABEL = "Customize";
	private static String CUSTOMIZE_TITLE = "Select and Customize Product Design...";
	
	/**
	 * Shows the product as laid out with the current design on the design page; applySelection,
	 * refreshDesign and finishCoverDesigner redraw it.
	 */
	private ImageSlot preview = null;
	private JComboBox productChooser = null;
	private JComboBox styleCombo = null;
	private JComboBox sizeCombo = null;
	private JComboBox templateCombo = null;
	private JButton   customizeButton = null;
	
	/**
	 * Refills the product chooser from productNames and selects the entry equal to pdt. When none
	 * matches, or pdt is null, the combo keeps its default selection of the first item added. The
	 * result is stored in selectedProduct, which the next filter reads.
	 */
	private void populateProducts(ProductType pdt)
	{
        if(productChooser.getItemCount() > 0) 
        {
            productChooser.removeAllItems();
        }
        int j = 0;
        
		for (Iterator i = productNames.iterator(); i.hasNext(); j++)
		{
			ProductType newType = (ProductType) i.next();
			productChooser.addItem(newType);
			if((pdt != null) && newType.equals(pdt))
             	productChooser.setSelectedIndex(j);
		}
		selectedProduct = (ProductType) productChooser.getSelectedItem();
	}
	/**
	 * Lists each distinct metadata value among templates whose product equals selectedProduct. The
	 * TreeSet sorts them and drops repeats, so four templates that use only two sizes give two
	 * entries. pso is selected if present, otherwise the first entry stays selected; the result
	 * goes to selectedSize.
	 */
	private void populateSizes(ScaleOption pso)
	{
		SortedSet set = new TreeSet();
        if(sizeCombo.getItemCount() > 0)
        {
        	sizeCombo.removeAllItems();
        }
		for(Iterator i = getCatalog().getTemplates().iterator(); i.hasNext();)
		{
			TemplateDesign template = (TemplateDesign)i.next();
			if(selectedProduct.equals(template.getProduct()) && !set.contains(template.getMetadata()))
			{
				set.add(template.getMetadata());
			}
		}
		int j = 0;
        
		for (Iterator i = set.iterator(); i.hasNext(); j++)
		{
			ScaleOption newSize = (ScaleOption) i.next();
			sizeCombo.addItem(newSize);
			if((pso != null) && newSize.equals(pso))
             	sizeCombo.setSelectedIndex(j);
		}
		selectedSize = (ScaleOption) sizeCombo.getSelectedItem();
	}
	/**
	 * Lists each distinct design-info key among templates whose metadata equals selectedSize,
	 * sorted, and selects pik if present. It must run after populateSizes has set selectedSize.
	 */
	private void populateTemplates(IntegerKey pik)
	{
		SortedSet set = new TreeSet();
        if(templateCombo.getItemCount() > 0) 
        {
        	templateCombo.removeAllItems();
        }
		for(Iterator i = getCatalog().getTemplates().iterator(); i.hasNext();)
		{
			TemplateDesign template = (TemplateDesign)i.next();
			if(selectedSize.equals(template.getMetadata()) && !set.contains(template.getDesignInfo()))
			{
				set.add(template.getDesignInfo());
			}
		}
		int j = 0;
        
		for (Iterator i = set.iterator(); i.hasNext(); j++)
		{
			IntegerKey newTemplate = (IntegerKey) i.next();
			templateCombo.addItem(newTemplate);
			if((pik != null) && pik.equals(newTemplate))
             	templateCombo.setSelectedIndex(j);
		}
		selectedTemplate = (IntegerKey) templateCombo.getSelectedItem();
	}
	/**
	 * Collects whole TemplateDesign objects matching both selectedSize and selectedTemplate.
	 * LinkedHashSet keeps catalog order instead of sorting. The entry whose title equals ps is
	 * selected, and its title is stored in selectedStyle.
	 */
	private void populateStyles(String ps)
	{
		Set set = new LinkedHashSet();
        if(styleCombo.getItemCount() > 0)
        {
        	styleCombo.removeAllItems();
        }
        
        for (Iterator i = getCatalog().getTemplates().iterator(); i.hasNext();)
		{
			TemplateDesign template = (TemplateDesign)i.next();
			if(selectedSize.equals(template.getMetadata()) && selectedTemplate.equals(template.getDesignInfo()))
			{
				set.add(template);
			}
		}
        
        int j = 0;
		for (Iterator i = set.iterator(); i.hasNext(); j++)
		{
			TemplateDesign template = (TemplateDesign) i.next();
			styleCombo.addItem(template);
			if((ps != null) && ps.equals(template.getTitle()))
             	styleCombo.setSelectedIndex(j);
		}
		selectedStyle = ((TemplateDesign)styleCombo.getSelectedItem()).getTitle();
	}
	/**
	 * The last applied filter values. Change handlers compare the combos against them so the
	 * cascade only runs when a value actually differs.
	 */
	ProductType selectedProduct;
	ScaleOption selectedSize;
	IntegerKey selectedTemplate;
	String selectedStyle;
	/**
	 * Passes the template to product.applyLayout. Only on success does it redraw the preview and
	 * set settingsChanged, which makes the order page regenerate its preview later.
	 */
	private boolean applySelection(TemplateDesign ts)
	{
		boolean applied = product.applyLayout(ts);
        if(applied)
        {
	        preview.showProduct(product);
	        settingsChanged = true;
        }
		return applied;
	}
	/**
	 * Reloads the product's stored design and redraws the preview without setting settingsChanged;
	 * refreshOptionsState sets that flag itself.
	 */
	private boolean refreshDesign()
	{
		boolean loaded = product.loadDesign();
        if(loaded)
        {
	        preview.showProduct(product);
        }
		return loaded;
	}
	/**
	 * A new product type invalidates every lower filter. Sizes, templates and styles are refilled
	 * in that order, each with null so each falls back to its first entry, and each reads the
	 * value the previous one just stored. The resulting style is then applied.
	 */
	private boolean selectProductChanged()
	{
		boolean changed = false;
		ProductType pdt = (ProductType)productChooser.getSelectedItem();
		if(!pdt.equals(selectedProduct))
		{
			selectedProduct = pdt;
			populateSizes(null);
			populateTemplates(null);
			populateStyles(null);
			changed = applySelection((TemplateDesign)styleCombo.getSelectedItem());
		}
		return changed;
	}
	/**
	 * Same cascade starting one level lower: templates, then styles, then apply.
	 */
	private boolean selectSizeChanged()
	{
		boolean changed = false;
		ScaleOption pso = (ScaleOption)sizeCombo.getSelectedItem();
		if(!pso.equals(selectedSize))
		{
			selectedSize = pso;
			populateTemplates(null);
			populateStyles(null);
			changed = applySelection((TemplateDesign)styleCombo.getSelectedItem());
		}	
		return changed;
	}
	/**
	 * Only the style list depends on the template key, so only it is refilled before the layout is
	 * applied.
	 */
	private boolean selectTemplateChanged()
	{
		boolean changed = false;
		IntegerKey pik = (IntegerKey)templateCombo.getSelectedItem();
		if(!selectedTemplate.equals(pik))
		{
			selectedTemplate = pik;
			populateStyles(null);
			changed = applySelection((TemplateDesign)styleCombo.getSelectedItem());
		}
		return changed;
	}
	/**
	 * Applies the chosen style every time, without comparing it to selectedStyle.
	 */
	private boolean selectStyleChanged()
	{
		return applySelection((TemplateDesign)styleCombo.getSelectedItem());
	}
	/**
	 * Stacks the customize label, the row of four filter combos, a preview that fills row 7, and
	 * the Customize button at row 9. The button sends LOAD_COVER_DESIGNER.
	 */
	private void buildDesignPanel() 
	{
    	designPanel = createTitledPanel(DESIGN_TITLE);
    	designPanel.setRow(0, FormPanel.margin);
    	designPanel.setRow(1, -2.0);
    	designPanel.setRow(2, FormPanel.gap);
    	designPanel.setRow(3, -2.0);
    	designPanel.setRow(4, 20D);
    	designPanel.setRow(5, -2.0);
    	designPanel.setRow(6, FormPanel.rowHeight);
    	designPanel.setRow(7, -1.0);
    	designPanel.setRow(8, FormPanel.rowHeight);
    	designPanel.setRow(9, -2.0);
    	designPanel.setRow(10, FormPanel.margin);

    	designPanel.setColumn(0, FormPanel.margin);
    	designPanel.setColumn(1, SPACING_MEDIUM);
    	designPanel.setColumn(2, -2.0);
    	designPanel.setColumn(3, 0.5);
    	designPanel.setColumn(4, -2.0);
    	designPanel.setColumn(5, SPACING_MEDIUM);
    	designPanel.setColumn(6, FormPanel.margin);
    	
    	// The first three combos sit on one row, each with its label to the left. The fourth spans
    	// columns 1 to 11 on the row below.
    	selectionPanel = createPanel();
    	selectionPanel.refresh(2);
    	
    	selectionPanel.setRow(0, FormPanel.margin);
    	selectionPanel.setRow(1, -2.0);
    	selectionPanel.setRow(2, FormPanel.rowHeight);
    	selectionPanel.setRow(3, -2.0);
    	selectionPanel.setRow(4, FormPanel.margin);

    	selectionPanel.setColumn(0, FormPanel.margin);
    	selectionPanel.setColumn(1, -2.0);
    	selectionPanel.setColumn(2, FormPanel.gap);
    	selectionPanel.setColumn(3, 160D);
    	selectionPanel.setColumn(4, 0.4);
    	selectionPanel.setColumn(5, -2.0);
    	selectionPanel.setColumn(6, FormPanel.gap);
    	selectionPanel.setColumn(7, 100D);
    	selectionPanel.setColumn(8, 0.6);
    	selectionPanel.setColumn(9, -2.0);
    	selectionPanel.setColumn(10, FormPanel.gap);
    	selectionPanel.setColumn(11, 100D);
    	selectionPanel.setColumn(12, FormPanel.margin);

    	productChooser = selectionPanel.addComboBox(STYLE_TITLE, LOAD_TYPE_FILTER, (Object) "3,1,f,c", "1,1,r,c", 33);
    	sizeCombo = selectionPanel.addComboBox(PAGE_SIZE_TITLE, LOAD_SIZE_FILTER, (Object) "7,1,f,c", "5,1,r,c", 33);
    	templateCombo = selectionPanel.addComboBox(IMAGES_PER_PAGE_TITLE, LOAD_PAGE_FILTER, (Object) "11,1,f,c", "9,1,r,c", 33);
    	styleCombo = selectionPanel.addComboBox(TEMPLATE_TITLE, LOAD_TEMPLATE, (Object) "1,3,11,3,f,c", "", 0);
    	
    	designPanel.addStyledLabel(CUSTOMIZE_TITLE, "1,1,5,1,L,B");
    	designPanel.add(selectionPanel, "1,3,5,3");
    	
    	customizeButton = designPanel.addButton(CUSTOMIZE_LABEL, LOAD_COVER_DESIGNER, "2,9,c,c", 1);
    	preview = new ImageSlot();
    	designPanel.add(preview, "1,7,5,7");
    	preview.initialize();
	}
	private FormPanel selectionPanel = null; 
	/**
	 * Runs whenever the design page is shown and brings the filters into line with
	 * productSettings. A level is refilled when its remembered value is null or differs from the
	 * settings, and once one level is refilled, every level below it is refilled too. Settings
	 * with no size, span or template name get the first available template applied. Otherwise any
	 * refill reloads the saved design. Revisiting with unchanged settings refills nothing and
	 * reloads nothing.
	 */
	public void refreshOptionsState()
	{
		boolean changed = false;
		
		// changed is still false on entry, so only the null and equality tests decide this first
		// level.
		if(changed || selectedProduct == null || !selectedProduct.equals(productSettings.getDesignSpec()))
		{
			populateProducts(productSettings.getDesignSpec());
			changed = true;
		}
		if(changed || selectedSize == null || !selectedSize.equals(productSettings.getDimensions()))
		{
			populateSizes(productSettings.getDimensions());
			changed = true;
		}
		if(changed ||  selectedTemplate == null || !selectedTemplate.equals(productSettings.getSpan()))
		{
			populateTemplates(productSettings.getSpan());
			changed = true;
		}
		if(changed ||  selectedStyle == null || !selectedStyle.equals(productSettings.getTemplateName()))
		{
			populateStyles(productSettings.getTemplateName());
			changed = true;
		}
		// All three null means the settings have never had a template applied, so the default
		// combo choices are applied instead of loading a design.
		if(productSettings.getDimensions() == null && productSettings.getSpan() == null && productSettings.getTemplateName() == null)
		{
			changed = applySelection((TemplateDesign)styleCombo.getSelectedItem());			
		}
		else if(changed)
		{
	        changed = refreshDesign();
		}
		
		if(changed)
		{
	        settingsChanged = true;
	        preview.showProduct(product);
		}
		// Leaves the Customize button alone while the progress dialog is running. Otherwise it is
		// shown and enabled only when the settings have a cover image.
		if(!dialogHost.isRunning() && customizeButton != null)
		{
			if(productSettings.getCoverImage() == null)
			{
				customizeButton.setVisible(false);
				customizeButton.setEnabled(false);
			}
			else
			{
				customizeButton.setVisible(true);
				customizeButton.setEnabled(true);
			}
		}
	}
    private FormPanel bordersPanel = null;
    
    private FormPanel captionsPanel = null;
    private FormPanel cropPanel = null;
    private FormPanel imageOptionsPanel = null;
    private FormPanel servicesPanel = null;
    
    private JCheckBox bordersCheck = null;
	private JCheckBox groupCaptionsCheck = null;
    private JCheckBox imageCaptionsCheck = null;
    private JRadioButton fullFrameRadio, centerFrameRadio, customCropRadio;
    private ButtonGroup  cropGroup;
    private StyledButton captionStyleButton = null;
    private StrikeThroughButton borderStyleButton = null;
    private TextStyleDialog captionStyleDialog = null;
    private LineStyleDialog borderStyleDialog = null;
    /**
     * Each designer field is non-null while its window is open. The open methods use this to bring
     * an existing window forward instead of creating a second one, and updateStepButtons uses it
     * to block navigation on the design page.
     */
    private CoverDesigner coverDesigner = null;
    private CoverDesigner sheetDesigner = null;
    private static String ORDER_TITLE = "Order";
    private static String ORDER_METHOD_TITLE = "Select Order Method...";
    private static String UPLOAD_ORDER_LABEL = "Upload order to Lab...";
    private static String POST_ORDER = "post-order";
    private static String SAVE_ORDER_LABEL = "Save order to File...";
    private static String SAVE_ORDER = "save-order";;
    private static String MAX_FILE_SIZE_LABEL = "Maximum File Size:";
    private final static String  UPDATE_BORDERS_OPTION = "updt-image-borders-option";
    private final static String  UPDATE_CAPTION_OPTION = "updt-image-caption-option";
    private final static String  UPDATE_GROUP_CAPTION_OPTION = "updt-group-caption-option"; 
    private final static String  OPTIONS_TITLE = "Options";;
    private final static String  LINE_STYLE_LABEL = "Line Style";
    private final static String  TEXT_STYLE_LABEL = "Text Style";
    private final static String  IMAGE_OPTIONS_TITLE = "Select Image Options...";
    private final static String  ORDER_SERVICES_TITLE = "Select Order Services...";
    private final static String  EDIT_BORDERS_FORMAT = "edit-image-borders-format";
    private final static String  EDIT_CAPTION_FORMAT = "edit-image-caption-format";
    private final static String  UPDATE_BORDERS_DESIGN = "updt-image-borders-design";
    private final static String  UPDATE_CAPTION_DESIGN = "updt-image-caption-design";
    private final static String  IMAGE_BORDERS_LABEL = "Image Borders";
    private final static String  IMAGE_CAPTIONS_LABEL = "Image Captions";
    private final static String  GROUP_CAPTIONS_LABEL = "Group Captions";
    private final static String  FULL_FRAME_CROP_LABEL = "Full Frame Crop";
    private final static String  CENTER_FRAME_CROP_LABEL = "Center Frame Crop";
    private final static String  FIRST_CUSTOM_CROP_LABEL = "First User Defined Crop";
    private final static String  SIMPLE_CROPSET = "simple-cropset";
    private final static String  CENTER_CROPSET = "center-cropset";
    private final static String  CUSTOM_CROPSET = "custom-cropset";
    /**
     * The first call disables this panel and opens an 800 by 800 sheet designer centred on screen.
     * Its save and back commands come back through onAction to finishSheetDesigner. It returns
     * true only when loadProjectQuietly succeeded and the window was shown; later calls just raise
     * the open window and return false.
     */
    private boolean openSheetDesigner()
    {
    	boolean result = false;
    	if(sheetDesigner == null)
    	{
        	setEnabled(false);
        	sheetDesigner = new CoverDesigner(getClientConfig(), listener);
			sheetDesigner.setSize(800, 800);
			if(sheetDesigner.loadProjectQuietly(getProductSettings()))
			{
				sheetDesigner.setSaveCommand(SAVE_SHEET_DESIGNER);
				sheetDesigner.setBackCommand(DROP_SHEET_DESIGNER);
				sheetDesigner.setLocationRelativeTo(null);
				sheetDesigner.setVisible(true);
				result = true;
			}
    	}
    	else
    	{
    		sheetDesigner.toFront();
    	}
    	return result;
    }
    /**
     * Forgets the window and re-enables the panel; it always returns true so onAction refreshes
     * the page and buttons.
     */
    private boolean finishSheetDesigner(boolean update)
    {
    	if(sheetDesigner != null)
    	{
    		sheetDesigner = null;
    	}
    	setEnabled(true);
    	return true;
    }
    /**
     * Enters editing mode before opening, so the refresh that onAction runs on success disables
     * the panel and shows "Editing design...". If loadProject fails, finishCoverDesigner(false)
     * restores selection mode and the panel at once, and false skips onAction's refresh.
     */
    private boolean openCoverDesigner()
    {
    	boolean result = false;
    	if(coverDesigner == null)
    	{
    		setEditingState();
        	setEnabled(false);
        	coverDesigner = new CoverDesigner(getClientConfig(), listener);
			coverDesigner.setSize(800, 800);
			if(coverDesigner.loadProject(getProductSettings()))
			{
				coverDesigner.setSaveCommand(SAVE_COVER_DESIGNER);
				coverDesigner.setBackCommand(DROP_COVER_DESIGNER);
				coverDesigner.setLocationRelativeTo(null);
				coverDesigner.setVisible(true);
				result = true;
			}
			else
			{
				finishCoverDesigner(false);
			}
    	}
    	else
    	{
    		coverDesigner.toFront();
    	}
    	return result;
    }
    /**
     * On save it drops the settings' cover copy, reloads the design, marks the settings changed
     * and redraws the preview. Both save and cancel then release the window, re-enable the panel
     * and return to selection mode, and true makes onAction refresh the page and buttons.
     */
    private boolean finishCoverDesigner(boolean update)
    {
    	if(update)
    	{
    		getProductSettings().removeCoverCopy();
    		product.loadDesign();
    		settingsChanged = true;
	        preview.showProduct(product);
    	}
    	if(coverDesigner != null)
    	{
    		coverDesigner = null;
    	}
    	setEnabled(true);
    	setSelectingState();
    	return true;
    }
    /**
     * Builds the options page. The borders box and the captions box are stacked on the left, and
     * the three crop radios span both rows on the right. The services panel starts empty and
     * refreshOptionsControls fills it when the page is shown. The two style dialogs are created
     * once and reused; their results come back as UPDATE_*_DESIGN commands.
     */
    private void buildOptionsPanel()
	{
    	bordersPanel = createConfiguredPanel(IMAGE_OPTIONS_TITLE, 2);
    	bordersPanel.setRow(0, FormPanel.margin);
    	bordersPanel.setRow(1, -2.0);
    	bordersPanel.setRow(2, FormPanel.margin);

    	bordersPanel.setColumn(0, FormPanel.margin);
    	bordersPanel.setColumn(1, -1.0);
    	bordersPanel.setColumn(2, FormPanel.rowHeight);
    	bordersPanel.setColumn(3, -2.0);
    	bordersPanel.setColumn(4, FormPanel.margin);
    	bordersCheck = bordersPanel.addCheckBox(IMAGE_BORDERS_LABEL, UPDATE_BORDERS_OPTION, "1,1,c,c", 0);
    	borderStyleButton = bordersPanel.addCompactButton(LINE_STYLE_LABEL, EDIT_BORDERS_FORMAT, "3,1,c,c", 1);
    	
		captionsPanel = createFlaggedPanel(2);
    	captionsPanel.setRow(0, FormPanel.margin);
    	captionsPanel.setRow(1, -2.0);
    	captionsPanel.setRow(2, FormPanel.rowHeight);
    	captionsPanel.setRow(3, -2.0);
    	captionsPanel.setRow(4, FormPanel.margin);

    	captionsPanel.setColumn(0, FormPanel.margin);
    	captionsPanel.setColumn(1, -1.0);
    	captionsPanel.setColumn(2, FormPanel.rowHeight);
    	captionsPanel.setColumn(3, -2.0);
    	captionsPanel.setColumn(4, FormPanel.margin);
    	imageCaptionsCheck = captionsPanel.addCheckBox(IMAGE_CAPTIONS_LABEL, UPDATE_CAPTION_OPTION, "1,1,c,c", 0);
    	groupCaptionsCheck = captionsPanel.addCheckBox(GROUP_CAPTIONS_LABEL, UPDATE_GROUP_CAPTION_OPTION, "1,3,c,c", 0);
   		captionStyleButton = captionsPanel.addColorButton(TEXT_STYLE_LABEL, EDIT_CAPTION_FORMAT, "3,1,3,3,c,c", 1);

		cropPanel = createFlaggedPanel(2);
		cropPanel.setRow(0, 0.5);
		cropPanel.setRow(1, -2.0);
		cropPanel.setRow(2, rowHeight);
		cropPanel.setRow(3, -2.0);
		cropPanel.setRow(4, rowHeight);
		cropPanel.setRow(5, -2.0);
		cropPanel.setRow(6, 0.5);
		cropPanel.setColumn(0, 0.5);
		cropPanel.setColumn(1, -2.0);
		cropPanel.setColumn(2, 0.5);
		// The ButtonGroup keeps exactly one crop choice selected once any is chosen.
		cropGroup = new ButtonGroup();
		fullFrameRadio = cropPanel.addRadioButton(FULL_FRAME_CROP_LABEL, SIMPLE_CROPSET, "1,1", 8);
		cropGroup.add(fullFrameRadio);
		centerFrameRadio = cropPanel.addRadioButton(CENTER_FRAME_CROP_LABEL, CENTER_CROPSET, "1,3", 8);
		cropGroup.add(centerFrameRadio);
		customCropRadio = cropPanel.addRadioButton(FIRST_CUSTOM_CROP_LABEL, CUSTOM_CROPSET, "1,5", 8);
		cropGroup.add(customCropRadio);

		imageOptionsPanel =  createConfiguredPanel(IMAGE_OPTIONS_TITLE, 1);
		imageOptionsPanel.setColumn(0, FormPanel.margin);
		imageOptionsPanel.setColumn(1, 0.5);
		imageOptionsPanel.setColumn(2, FormPanel.margin);
		imageOptionsPanel.setColumn(3, 0.5);
		imageOptionsPanel.setColumn(4, FormPanel.margin);
		imageOptionsPanel.setRow(0, FormPanel.margin);
		imageOptionsPanel.setRow(1, -2.0);
		imageOptionsPanel.setRow(2, FormPanel.margin);
		imageOptionsPanel.setRow(3, -2.0);
		imageOptionsPanel.setRow(4, FormPanel.rowHeight);
		imageOptionsPanel.add(bordersPanel, "1,1");
		imageOptionsPanel.add(captionsPanel, "1,3");
		imageOptionsPanel.add(cropPanel, "3,1,3,3");
		
		servicesPanel = createTitledPanel(ORDER_SERVICES_TITLE);
		servicesPanel.refresh(1);
		    	
    	optionsPanel = createTitledPanel(OPTIONS_TITLE);
    	optionsPanel.setRow(0, 10D);
    	optionsPanel.setRow(1, -2.0);
    	optionsPanel.setRow(2, 5D);
    	optionsPanel.setRow(3, -2.0);
    	optionsPanel.setRow(4, 20D);
    	optionsPanel.setRow(5, -2.0);
    	optionsPanel.setRow(6, 5D);
    	optionsPanel.setRow(7, -1.0);
    	optionsPanel.setRow(8, 10D);

    	optionsPanel.setColumn(0, 10D);
    	optionsPanel.setColumn(1, -1.0);
    	optionsPanel.setColumn(2, 10D);

    	optionsPanel.addStyledLabel(IMAGE_OPTIONS_TITLE, "1,1");
    	optionsPanel.add(imageOptionsPanel, "1,3");
    	optionsPanel.addStyledLabel(ORDER_SERVICES_TITLE, "1,5");
    	optionsPanel.add(new JScrollPane(servicesPanel), "1,7");
    	
    	captionStyleDialog = new TextStyleDialog(this, dialogHost.getParentFrame(), UPDATE_CAPTION_DESIGN);
    	borderStyleDialog = new LineStyleDialog(this, dialogHost.getParentFrame(), UPDATE_BORDERS_DESIGN);
	}
    /**
     * Runs when the options page is shown. Each control's enabled and checked state combines a
     * catalog capability for the product type with the matching settings flag: the borders box is
     * checked only if the type supports borders and the settings turn them on. Group captions also
     * require image captions. The services panel is then rebuilt from the catalog's service lists.
     */
    private final void refreshOptionsControls()
	{
    	bordersCheck.setEnabled(catalog.hasBorder(getProductSettings().getDesignSpec().getTypeId()));
    	imageCaptionsCheck.setEnabled(catalog.hasCaption(getProductSettings().getDesignSpec().getTypeId()));
    	groupCaptionsCheck.setEnabled(catalog.hasGrouping(getProductSettings().getDesignSpec().getTypeId()) && getProductSettings().isImageCaption());
    	borderStyleButton.setEnabled(catalog.hasBorder(getProductSettings().getDesignSpec().getTypeId()) && productSettings.isImageBorders());
    	captionStyleButton.setEnabled(catalog.hasCaption(getProductSettings().getDesignSpec().getTypeId()) && productSettings.isImageCaption());
    	bordersCheck.setSelected(catalog.hasBorder(getProductSettings().getDesignSpec().getTypeId()) && productSettings.isImageBorders());
    	imageCaptionsCheck.setSelected(catalog.hasCaption(getProductSettings().getDesignSpec().getTypeId()) && productSettings.isImageCaption());
    	groupCaptionsCheck.setSelected(catalog.hasGrouping(getProductSettings().getDesignSpec().getTypeId()) && productSettings.isImageCaption() && productSettings.isGroupCaption());
		// The three crop radios mirror three state predicates on the settings.
		fullFrameRadio.setSelected(productSettings.isStateNone());
		centerFrameRadio.setSelected(productSettings.isStateSet());
		customCropRadio.setSelected(productSettings.isStateDone());

        
		borderStyleButton.setStrikeStyle(productSettings.getBorders());
		captionStyleButton.setTheme(productSettings.getCaptions());

		
		// The services rows are cleared and rebuilt on every visit, so a product type change shows
		// exactly the lists flagged for the new type.
		servicesPanel.reset();
		
		servicesPanel.setColumn(0, 5.0D);
		servicesPanel.setColumn(1, -1.0D);
		servicesPanel.setColumn(2, 5.0D);
		
    	if(catalog.getServices().size() > 0)
    	{
    		int index = 0;
    		// Each matching list uses four rows: a label, a 5-point gap, the combo and a 10-point
    		// spacer. For the first list these are rows 1 to 4, with the combo at "1,3" and its
    		// label at "1,1", two rows up. The second list uses rows 5 to 8.
    		servicesPanel.setRow(index, 5.0D);
    		for(Iterator i = catalog.getServices().iterator(); i.hasNext();)
    		{
    			FolioCatalog.FolioServiceList folioServiceList = (FolioCatalog.FolioServiceList) i.next();
				
    			if(folioServiceList.hasFlag(productSettings.getDesignSpec().getTypeId()))
    			{
    				// The item stored for this group name, or null if the settings have none yet.
    				FolioCatalog.FolioServiceItem selected = (FolioCatalog.FolioServiceItem) productSettings.getServices().get(folioServiceList.getGroupName());
    				
    				servicesPanel.setRow(++index, -2.0);
    				servicesPanel.setRow(++index, 5.0D);
	    			servicesPanel.setRow(++index, -2.0);
	    			JComboBox serviceCombo = servicesPanel.addComboBox(folioServiceList.getGroupName(), LOAD_SERVICES, (Object) new StringBuffer("1,").append(index).toString(), new StringBuffer("1,").append(index - 2).toString(), 1);
	    			servicesPanel.setRow(++index, 10.0D);
	    			
	    			int j = 0;
	    			for(Iterator itemIterator = folioServiceList.getItems().iterator(); itemIterator.hasNext();)
	    			{
	    				FolioCatalog.FolioServiceItem folioServiceItem = (FolioCatalog.FolioServiceItem) itemIterator.next();
	    				serviceCombo.addItem(folioServiceItem);
	    				
	    				// without a stored choice the first item becomes the selection
	    				if(selected == null)
	    				{
	    					// The first item becomes the recorded choice and is written into the
	    					// settings, so every shown list has a stored service. A combo also
	    					// selects its first added item by default, so display and settings
	    					// agree.
	    					selected = folioServiceItem;
	    					getProductSettings().addService(folioServiceItem);
	    				}
	    				else if(selected.getId().equals(folioServiceItem.getId()))
	             			serviceCombo.setSelectedIndex(j);				
	    				++j;
	    			}
    			}
    		}
    		
    		// The last row used becomes the fill row. With one list that is spacer row 4; with no
    		// matching list it is the 5-point row 0.
    		servicesPanel.setRow(index, -1D);
    	}
  	}
	
    private JRadioButton uploadRadio = null;
    private JRadioButton saveRadio = null;
    private ButtonGroup  deliveryGroup = null;
    private JButton  studioContactButton;
    private JButton  dropShippingButton;
    private JButton  orderNotesButton;
    private JFormattedTextField maxFileSizeField = null;
    private ImageSlot orderPreview = null;
    
	/**
	 * Upload mode: the size limit comes from the current lab's maximum upload size, and the custom
	 * field is disabled because it no longer applies.
	 */
	private boolean useMaximumFileSize()
	{
		getProduct().setExpiry(ImageMain.instance.getCurrentLab().getMaxUploadSize());
		getProduct().setUploadMode();
		maxFileSizeField.setEnabled(false);
		return true;
	}
	
	/**
	 * Save mode: 734003200 bytes divided by 1048576 is 700, the value refreshOrderPanel displays
	 * in megabytes. The field is enabled so the user can change it.
	 */
	private boolean useCustomFileSize()
	{
		getProduct().setExpiry(734003200L);
		getProduct().setSaveMode();
		maxFileSizeField.setEnabled(true);
		return true;
	}
	
	/**
	 * Called before layout starts. In upload mode the lab's limit is applied again; otherwise the
	 * field's megabytes become bytes, so 500 gives 524288000. The field's value must be a Long for
	 * the cast.
	 */
	private boolean applyFileSizeSetting()
	{
		if(product.isUploadMode())
		{
			product.setExpiry(ImageMain.instance.getCurrentLab().getMaxUploadSize());
		}
		else
		{
			product.setExpiry(((Long)maxFileSizeField.getValue()).longValue() * 1024L * 1024L);
		}
		return true;
	}
	
	/**
	 * Builds the order page: the upload and save radios with the file size field beside the save
	 * option, a row of three small buttons for studio contact, drop shipping and order notes, and
	 * an order preview that fills row 7.
	 */
	private void buildOrderPanel() 
	{
		FormPanel deliveryPanel = createFlaggedPanel(4);
		deliveryPanel.setRow(0, FormPanel.margin);
		deliveryPanel.setRow(1, -2.0);
		deliveryPanel.setRow(2, FormPanel.rowHeight);
		deliveryPanel.setRow(3, -2.0);
		deliveryPanel.setRow(4, FormPanel.margin);
		deliveryPanel.setColumn(0, 0.1);
		deliveryPanel.setColumn(1, -2.0);
		deliveryPanel.setColumn(2, 0.3);
		deliveryPanel.setColumn(3, -2.0);
		deliveryPanel.setColumn(4, FormPanel.rowHeight);
		deliveryPanel.setColumn(5, 0.2);
		deliveryPanel.setColumn(6, 0.3);
		deliveryGroup = new ButtonGroup();
		uploadRadio = deliveryPanel.addRadioButton(UPLOAD_ORDER_LABEL, POST_ORDER, "1,1", 8);
		deliveryGroup.add(uploadRadio);
		saveRadio = deliveryPanel.addRadioButton(SAVE_ORDER_LABEL, SAVE_ORDER, "1,3", 8);
		deliveryGroup.add(saveRadio);
		// Label at column 3 and field at column 5, on the same row as the save radio.
		maxFileSizeField = deliveryPanel.addFormattedField(MAX_FILE_SIZE_LABEL, (String) null, "5,3","3,3", 257);
		FormPanel contactPanel = createPanel();
		contactPanel.setRow(0, -2D);
    	contactPanel.setColumn(0, FormPanel.margin);
    	contactPanel.setColumn(1, 0.4);
    	contactPanel.setColumn(2, FormPanel.rowHeight);
    	contactPanel.setColumn(3, 0.4);
    	contactPanel.setColumn(4, FormPanel.margin);
    	contactPanel.setColumn(5, 0.2);
    	contactPanel.setColumn(6, FormPanel.margin);
    	studioContactButton = contactPanel.addButton(STUDIO_CONTACT_LABEL, STUDIO_INFO, "1,0", 0);
    	studioContactButton.setFont(studioContactButton.getFont().deriveFont(10, 10F));
    	dropShippingButton = contactPanel.addButton(DROP_SHIPPING_LABEL, SHIPTO_INFO, "3,0", 0);
    	dropShippingButton.setFont(dropShippingButton.getFont().deriveFont(10, 10F));
      	orderNotesButton = contactPanel.addButton(ORDER_NOTES_LABEL, NOTETO_TEXT, "5,0", 0);
      	orderNotesButton.setFont(orderNotesButton.getFont().deriveFont(10, 10F));
      	
		orderPreview = new ImageSlot();
		orderPreview.initialize();

		orderPanel = createTitledPanel(ORDER_TITLE);
		orderPanel.setRow(0, FormPanel.margin);
		orderPanel.setRow(1, -2.0);
		orderPanel.setRow(2, FormPanel.rowHeight);
		orderPanel.setRow(3, -2.0);
		orderPanel.setRow(4, FormPanel.rowHeight);
		orderPanel.setRow(5, -2.0);
		orderPanel.setRow(6, FormPanel.rowHeight);
		orderPanel.setRow(7, -1.0);
		orderPanel.setRow(8, FormPanel.margin);
		orderPanel.setColumn(0, FormPanel.margin);
		orderPanel.setColumn(1, -1.0);
		orderPanel.setColumn(2, FormPanel.margin);
		orderPanel.addStyledLabel(ORDER_METHOD_TITLE, "1,1,L,B");
		orderPanel.add(deliveryPanel,  "1,3");
		orderPanel.add(contactPanel,  "1,5");
		orderPanel.add(orderPreview,  "1,7");
	}
	/**
	 * Runs when the order page is shown. Order method 0 shows 700 in a disabled field and selects
	 * upload. Method 1 shows the limit in whole megabytes through integer division, so 524288001
	 * bytes shows 500, and selects save. Other values leave the controls unchanged. The contact
	 * and ship-to buttons show their values only when these are non-empty.
	 */
	private final void refreshOrderPanel()
	{
		switch(product.getOrderMethod())
		{
			case 0:
			maxFileSizeField.setValue(new Long(700L));
			uploadRadio.setSelected(true);
			maxFileSizeField.setEnabled(false);
			break;

			case 1:
			maxFileSizeField.setValue(Long.valueOf(String.valueOf(product.getExpiry() / 1048576L)));
			saveRadio.setSelected(true);
			maxFileSizeField.setEnabled(true);
			break;

			default:
			break;
		}
		if(product.getContext().getStudioName() != null && product.getContext().getStudioName().length() > 0)
		{
			studioContactButton.setText(new StringBuffer("Studio Name: ").append(product.getContext().getStudioName()).toString());
		}
		if(product.getDescription() != null && product.getDescription().length() > 0)
		{
			dropShippingButton.setText(new StringBuffer("Ship To: ").append(product.getDescription()).toString());
		}
		// Regenerates the preview only when something changed since the last one, and clears the
		// flag so revisiting an unchanged page does not start another. onAction calls
		// updateStepButtons after removeTab, so the preview mode set here already governs the
		// buttons.
		if(settingsChanged)
		{
			setOrdersState();
			wizardHost.startPreview();
			orderPreview.showProduct(product);
			settingsChanged = false;
		}
	}
    private final static String STUDIO_CONTACT_LABEL = "Studio Contact";
    private final static String DROP_SHIPPING_LABEL = "Drop Shipping";
    private final static String ORDER_NOTES_LABEL = "Order Notes";
    private final static String STUDIO_INFO = "studio-info";
    private final static String SHIPTO_INFO = "shipto-info";
    private final static String NOTETO_TEXT = "noteto-text";
    private final static String MAKE_TARGET = "make-target";
    private final static String STOP_TARGET = "stop-target";
    private final static String EXIT_WIZARD = "exit-wizard";
    private final static String NEXT_WIZARD = "next-wizard";
    private final static String BACK_WIZARD = "back-wizard";

    /**
     * Values shared by page indices and mode numbers; handleMakeTarget matches them against the
     * page index and handleStopTarget against the mode.
     */
    private final static int    STEP_0 = 0;
    private final static int    STEP_1 = 1;
    private final static int    STEP_2 = 2;
    private final static int    STEP_3 = 3;
    private final static int    STEP_4 = 4;
    private final static int    STEP_5 = 5;
    private final static int    STEP_6 = 6;
    private final static int    STEP_7 = 7;
    
    /**
     * Page indices, in the order isReady added the pages.
     */
    private final static int    ITEM_0 = 0;
    private final static int    ITEM_1 = 1;
    private final static int    ITEM_2 = 2;
    private final static int    ITEM_3 = 3;
    private final static int    ITEM_4 = 4;
    
    /**
     * Mode numbers reuse the STEP values. No mode is 0, and selection mode 1 has no case in
     * updateStepButtons, so both fall through to the per-page buttons.
     */
    private final static int	WIZARD_SELECTION = STEP_1;
    private final static int	WIZARD_GENERATION = STEP_2;
    private final static int	WIZARD_PREVIEW = STEP_3;
    private final static int	WIZARD_ORDERING = STEP_6;
    private final static int	WIZARD_UPLOAD = STEP_4;
    private final static int	WIZARD_FAILED = STEP_5;
    private final static int	WIZARD_EDITING_DESIGN = STEP_7;
    
    /**
     * The current mode; 0 until one of the set...State methods runs.
     */
    private int wizardStep = 0;
    private FormPanel productPanel = null;
    private FormPanel designPanel = null;
    private FormPanel optionsPanel = null;
    private FormPanel groupsPanel = null;
    private FormPanel orderPanel = null;
    private FolioCatalog catalog = null;
	private StudioProject studio = null;
	/**
	 * The visible page index. Next and Back change it, and removeTab and updateStepButtons
	 * overwrite it with their argument.
	 */
	private int step;
	private FolioDesign productSettings = null;
	private FolioLayout product = null;
    /**
     * Set by every edit that affects the generated output, and cleared only when refreshOrderPanel
     * starts a preview.
     */
    private boolean settingsChanged = false;
    /**
     * The host that owns templates, layouts and the preview, layout, order and upload tasks, and
     * that decides isDone.
     */
    private DesignTask wizardHost = null;
    private WizardPane wizardFrame = null;
	private ProgressView dialogHost = null;
	ImageIcon icon = null;
	
	/**
	 * Written only by the static block below.
	 */
	static Class baseFrameClass;

	// resources are loaded through the class loader of the base frame class
	static 
	{
		// A value already in the field is reused; otherwise BaseFrame is looked up by name, and a
		// missing class ends class initialization with NoClassDefFoundError.
		Class classToBeStaticallyInitialized = baseFrameClass;
		if ( classToBeStaticallyInitialized == null)
		{
			try 
			{
				classToBeStaticallyInitialized = Class.forName("com.torberel.core.ui.BaseFrame");
			}
			catch(ClassNotFoundException classNotFoundException)
			{
				throw new NoClassDefFoundError(classNotFoundException.getMessage());
			}
			baseFrameClass = classToBeStaticallyInitialized;
		}
		BaseFrame.resourceLoader = classToBeStaticallyInitialized.getClassLoader();
	}
    /**
     * Dispatches on the action command; the first matching string wins. When the handler reports
     * true, the current page is refreshed through removeTab and the buttons are recomputed.
     * EXIT_WIZARD, the two style-dialog openers and the two UPDATE_*_DESIGN results leave stepDone
     * false, so no refresh follows them.
     */
    public void onAction(ActionEvent e)
	{
		boolean stepDone = false;
		if(FolioDesignWizard.EXIT_WIZARD.equals(e.getActionCommand()))
		{
			wizardHost.cancel();
		}
		else if(FolioDesignWizard.MAKE_TARGET.equals(e.getActionCommand()))
		{
			stepDone = handleMakeTarget();
		}
		else if(FolioDesignWizard.STOP_TARGET.equals(e.getActionCommand()))
		{
			stepDone = handleStopTarget(getWizardStep());
		}
		else if(FolioDesignWizard.NEXT_WIZARD.equals(e.getActionCommand()))
		{
			stepDone = goNextStep();
		}
		else if(FolioDesignWizard.BACK_WIZARD.equals(e.getActionCommand()))
		{
			stepDone = goBackStep();
		}
		else if(FolioDesignWizard.MAKE_LAYOUT.equals(e.getActionCommand()))
		{
			// For an editable combo, getSelectedItem returns the typed text when it matches no
			// entry, and createProduct uses that text as the new name.
			stepDone = createProduct(productCombo.getSelectedItem().toString());
		}
		else if(FolioDesignWizard.LOAD_GROUP.equals(e.getActionCommand()))
		{
			stepDone = loadSelectedGroups(e);
			// Marked changed even when nothing moved.
			settingsChanged = true;
		}
		else if(FolioDesignWizard.LOAD_SERVICES.equals(e.getActionCommand()))
		{
			// The source is whichever service combo fired; its chosen item is recorded in the
			// settings.
			JComboBox jComboBox = (JComboBox) e.getSource();
			FolioCatalog.FolioServiceItem serviceItem = (FolioCatalog.FolioServiceItem) jComboBox.getSelectedItem();
			getProductSettings().addService(serviceItem);
			stepDone = true;
		}
		else if(FolioDesignWizard.LOAD_TYPE_FILTER.equals(e.getActionCommand()))
		{
			stepDone = selectProductChanged();
		}
		else if(FolioDesignWizard.LOAD_SIZE_FILTER.equals(e.getActionCommand()))
		{
			stepDone = selectSizeChanged();
		}
		else if(FolioDesignWizard.LOAD_PAGE_FILTER.equals(e.getActionCommand()))
		{
			stepDone = selectTemplateChanged();
		}
		else if(FolioDesignWizard.LOAD_TEMPLATE.equals(e.getActionCommand()))
		{
			stepDone = selectStyleChanged();
		}
		else if(FolioDesignWizard.UPDATE_BORDERS_OPTION.equals(e.getActionCommand()))
		{
			// The line style button follows the checkbox, and only when the product type supports
			// borders.
			getProductSettings().setImageBorders(bordersCheck.isSelected());
			borderStyleButton.setEnabled(catalog.hasBorder(getProductSettings().getDesignSpec().getTypeId()) && getProductSettings().isImageBorders());
			settingsChanged = true;
			stepDone = true;
		}
		else if(FolioDesignWizard.UPDATE_CAPTION_OPTION.equals(e.getActionCommand()))
		{
			getProductSettings().setImageCaption(imageCaptionsCheck.isSelected());
			captionStyleButton.setEnabled(catalog.hasGrouping(getProductSettings().getDesignSpec().getTypeId()) && getProductSettings().isImageCaption());
			groupCaptionsCheck.setEnabled(catalog.hasGrouping(getProductSettings().getDesignSpec().getTypeId()) && getProductSettings().isImageCaption());
			// Turning image captions off also turns group captions off, in both the settings and
			// the checkbox, keeping the rule that group captions need image captions.
			if(!getProductSettings().isImageCaption())
			{
				getProductSettings().setGroupCaption(false);
				groupCaptionsCheck.setSelected(false);
			}
			settingsChanged = true;
			stepDone = true;			
		}
		else if(FolioDesignWizard.UPDATE_GROUP_CAPTION_OPTION.equals(e.getActionCommand()))
		{
			getProductSettings().setGroupCaption(groupCaptionsCheck.isSelected());
			settingsChanged = true;
			stepDone = true;
		}
		else if(FolioDesignWizard.SIMPLE_CROPSET.equals(e.getActionCommand()))
		{
			getProductSettings().resetStateNone();
			settingsChanged = true;
			stepDone = true;			
		}
		else if(FolioDesignWizard.CENTER_CROPSET.equals(e.getActionCommand()))
		{
			getProductSettings().setStateSet();
			settingsChanged = true;
			stepDone = true;
		}
		else if(FolioDesignWizard.CUSTOM_CROPSET.equals(e.getActionCommand()))
		{
			getProductSettings().setStateDone();
			settingsChanged = true;
			stepDone = true;
		}
		else if(FolioDesignWizard.EDIT_BORDERS_FORMAT.equals(e.getActionCommand()))
		{
			// Preloads the dialog with the current style; its result comes back as
			// UPDATE_BORDERS_DESIGN.
			borderStyleDialog.setStyle(getProductSettings().getBorders());
			borderStyleDialog.showModal();
		}
		else if(FolioDesignWizard.EDIT_CAPTION_FORMAT.equals(e.getActionCommand()))
		{
			captionStyleDialog.setStyle(getProductSettings().getCaptions());
			captionStyleDialog.showModal();
		}
		else if(FolioDesignWizard.POST_ORDER.equals(e.getActionCommand()))
		{
			// The delivery radios switch the product's mode and size limit as soon as they are
			// clicked.
			stepDone = useMaximumFileSize();
		}
		else if(FolioDesignWizard.SAVE_ORDER.equals(e.getActionCommand()))
		{
			stepDone = useCustomFileSize();
		}
		else if(FolioDesignWizard.LOAD_COVER_DESIGNER.equals(e.getActionCommand()))
		{
			stepDone = openCoverDesigner();
		}
		else if(FolioDesignWizard.LOAD_SHEET_DESIGNER.equals(e.getActionCommand()))
		{
			stepDone = openSheetDesigner();
		}
		else if(FolioDesignWizard.SAVE_SHEET_DESIGNER.equals(e.getActionCommand()))
		{
			stepDone = finishSheetDesigner(true);
		}
		else if(FolioDesignWizard.DROP_SHEET_DESIGNER.equals(e.getActionCommand()))
		{
			stepDone = finishSheetDesigner(false);
		}
		else if(FolioDesignWizard.SAVE_COVER_DESIGNER.equals(e.getActionCommand()))
		{
			stepDone = finishCoverDesigner(true);
		}
		else if(FolioDesignWizard.DROP_COVER_DESIGNER.equals(e.getActionCommand()))
		{
			stepDone = finishCoverDesigner(false);
		}
		else if(FolioDesignWizard.STUDIO_INFO.equals(e.getActionCommand()))
		{
			stepDone = showStudioInfo(product.getContext());
		}
		else if(FolioDesignWizard.SHIPTO_INFO.equals(e.getActionCommand()))
		{
			stepDone = showShipToDialog();
		}
		else if(FolioDesignWizard.NOTETO_TEXT.equals(e.getActionCommand()))
		{
			stepDone = showNoteDialog();
		}
		else if(FolioDesignWizard.UPDATE_BORDERS_DESIGN.equals(e.getActionCommand()))
		{
			// The dialog's result becomes the new border style and the button's preview; no page
			// refresh follows.
			getProductSettings().setBorders(borderStyleDialog.createContentPane());
	        borderStyleButton.setStrikeStyle(getProductSettings().getBorders());
	        settingsChanged = true;
		}
		else if(FolioDesignWizard.UPDATE_CAPTION_DESIGN.equals(e.getActionCommand()))
		{
			getProductSettings().setCaptions(captionStyleDialog.createContentPane());
	        captionStyleButton.setTheme(getProductSettings().getCaptions());
	        settingsChanged = true;
		}
		
		if(stepDone)
		{
			// Re-runs the current page's refresh; the method keeps step and only reloads help and
			// content.
			removeTab(step);
			updateStepButtons(step);
			wizardFrame.repaint();
		}
	}

	/**
	 * Runs on every insertion into the name field. The typed name is re-evaluated first, the
	 * buttons are set next, and then the page refresh rebuilds the history for a product that
	 * loaded, or clears it when none did.
	 */
	public void onDocumentInserted(DocumentEvent documentevent)
	{
		onProductNameChanged(productField.getText());
		updateStepButtons(step);
		removeTab(step);
		wizardFrame.repaint();
	}

    /**
     * Same sequence as insertion, so deleting characters can unload a product that had matched.
     */
    public void onDocumentRemoved(DocumentEvent documentevent)
	{
		onProductNameChanged(productField.getText());
    	updateStepButtons(step);
		removeTab(step);
		wizardFrame.repaint();
	}

	/**
	 * Focus on a tree sets the arrow's direction; focus on the name field selects its text so
	 * typing replaces it.
	 */
	public void onFocusGained(FocusEvent focusevent)
	{
		if(focusevent.getSource().equals(projectGroupTree))
		{
			onProjectTreeFocused(focusevent);
		}
		else if(focusevent.getSource().equals(productGroupTree))
		{
			onProductTreeFocused(focusevent);
		}
		else if(focusevent.getSource().equals(productField))
		{
			productField.selectAll();
		}
	}

	/**
	 * Switches on the page index, not the mode. On the design page it starts a preview; on the
	 * order page it applies the file size, enters generation mode and starts layout. It always
	 * returns true, so a refresh follows.
	 */
	private boolean handleMakeTarget()
	{
		switch(step)
		{
			default:
			break;

			case STEP_2:
			{
				setOrdersState();
				wizardHost.startPreview();
			}
			break;

			case STEP_4:
			{
				applyFileSizeSetting();
				setLayoutState();
				wizardHost.startLayout();
			}
			break;
		}
		return true;
	}
	/**
	 * Receives the mode. In generation, upload and failed modes Stop cancels the host task and
	 * marks the progress dialog stopped. In every other mode the button closes the wizard frame
	 * and returns false.
	 */
	private boolean handleStopTarget(int step)
	{
		boolean stepDone = false;
		switch(step)
		{
			case STEP_2:
			case STEP_4:
			case STEP_5:
			{
				wizardHost.cancel();
				dialogHost.markStopped();
				stepDone = true;
			}
			break;

			default:
			wizardFrame.markStopped();
			wizardFrame.close();
			break;
		}
		return stepDone;
	}

	/**
	 * Only moves the index, with no range check. onAction's refresh then shows and reloads the new
	 * page, so movement is limited by which buttons updateStepButtons leaves enabled.
	 */
	private boolean goNextStep()
	{
		step++;
		return true;
	}

	private boolean goBackStep()
	{
		step--;
		return true;
	}

	/**
	 * Host callback once an order is created and uploaded. Ordering mode leaves only Close and
	 * Order on the frame.
	 */
	public void onOrderCreated()
	{
		showDialog(this, dialogHost.getParentFrame(), "Product order has been created and uploaded.", "Product Order");
		setOrderingState();
		dialogHost.markStopped();
		updateStepButtons(step);
		removeTab(step);
	}
	/**
	 * Returns to selection mode and redraws the order preview from the product.
	 */
	public void onOrderCancelled()
	{
		setSelectingState();
		orderPreview.showProduct(product);
		dialogHost.markStopped();
		updateStepButtons(step);
		removeTab(step);
	}
	/**
	 * Enters upload mode and starts the host's order task; Stop then cancels it through
	 * handleStopTarget.
	 */
	public void onUploadStarted()		
	{
		setUploadState();
		wizardHost.startOrders();		
		updateStepButtons(step);
		removeTab(step);	
	}
	/**
	 * Save mode finishes here with a confirmation and ordering mode. Upload mode instead enters
	 * mode 5, whose Stop text reads "Stop upload.", and starts the upload.
	 */
	public void onGenerationFinished()
	{
		if(getProduct().isSaveMode())
		{
			showDialog(this, dialogHost.getParentFrame(), "Product order has been generated and saved.", "Product Generation Succeeded");
			setOrderingState();
		}
		else
		{
			setFailedState();
			wizardHost.startUpload();
		}
		getProduct().allDesignsExist();
		updateStepButtons(step);
		removeTab(step);	
	}
	/**
	 * Stops the progress dialog before showing the message, then returns to selection mode so the
	 * user can change settings and try again.
	 */
	public void onGenerationFailed(String message) 
	{
		dialogHost.markStopped();
		showDialog(this, dialogHost.getParentFrame(), message, "Product Generation Failed");
		getProduct().allDesignsExist();
		setSelectingState();
		updateStepButtons(step);
		removeTab(step);
	}
	/**
	 * Keeps the given page index as step and loads a help page named from it, such as
	 * "folio-wizard-2.htm". Selection and ordering modes enable the panel, busy modes disable it,
	 * and mode 0 leaves it as it was. It then runs the page's refresh. Pages 1 to 4 need a
	 * product, and every page must have been built by isReady.
	 */
	void removeTab(int tabToRemove)
	{
		validate();
		step = tabToRemove;
		wizardFrame.loadHelpPage("folio-wizard-" + tabToRemove + ".htm");
		switch(getWizardStep())
		{
			default:
			break;

			case WIZARD_SELECTION:
			case WIZARD_ORDERING:
					setEnabled(true);
			break;

			case WIZARD_GENERATION:
			case WIZARD_PREVIEW:
			case WIZARD_UPLOAD:
			case WIZARD_FAILED:
			case WIZARD_EDITING_DESIGN:
			{
				setEnabled(false);					
			}
			break;
		}
		switch(tabToRemove)
		{
			case ITEM_0:
			refreshThumbnails();
			break;

			case ITEM_1:
			loadGroupTrees();
			break;

			case ITEM_2:
			refreshOptionsState();
			break;
			
			case ITEM_3:
			refreshOptionsControls();
			break;
			
			case ITEM_4:
			refreshOrderPanel();
			break;


			default:
			break;
		}
	}
	/**
	 * Busy and finished modes override the per-page buttons: generation offers only Stop, preview
	 * hides Cancel, and ordering offers Close and Order. Otherwise the status reads "Step n of 5"
	 * with n = step + 1. Next is enabled on page 0 once a product exists, and on page 1 once the
	 * product holds a group. The design page blocks Back, Create and Next while a designer or the
	 * progress dialog is open. The order page enables Order and disables Next.
	 */
	void updateStepButtons(int newStep)
	{
		step = newStep;
		switch(getWizardStep())
		{
			case WIZARD_ORDERING:
			wizardFrame.hideBack();
			wizardFrame.setCancelText("Close", "Close the Designer");
			wizardFrame.setCreateTextEnabled("Order", "Order the Product");
			wizardFrame.showNextDisabled();
			wizardFrame.showCreate();
			// Uses the page index as well, so ordering from the last page reads "Step 5 of 5".
			dialogHost.showStatus(new StringBuffer("Step ").append(step + 1).append(" of 5").toString());
			break;
			
			case WIZARD_GENERATION:
			wizardFrame.hideBack();
			wizardFrame.setCancelText("Stop", "Stop layout generation.");
			wizardFrame.showCreateDisabled();
			wizardFrame.hideNext();
			break;

			case WIZARD_PREVIEW:
			wizardFrame.hideBack();
			wizardFrame.hideCancel();
			wizardFrame.showCreateDisabled();
			wizardFrame.showNextDisabled();
			break;
		
			case WIZARD_UPLOAD:
			wizardFrame.hideBack();
			wizardFrame.setCancelText("Stop", "Stop orders generation.");
			wizardFrame.showCreateDisabled();
			wizardFrame.showNextDisabled();
			break;

			case WIZARD_FAILED:
			wizardFrame.hideBack();
			wizardFrame.setCancelText("Stop", "Stop upload.");
			wizardFrame.showCreateDisabled();
			wizardFrame.showNextDisabled();
			break;
			
			case WIZARD_EDITING_DESIGN:
			wizardFrame.hideBack();
			wizardFrame.resetCancelButton();
			wizardFrame.showCreateDisabled();
			wizardFrame.showNextDisabled();
			dialogHost.showStatus("Editing design...");
			break;
			
			default:
			dialogHost.showStatus(new StringBuffer("Step ").append(step + 1).append(" of 5").toString());
			switch(step)
			{
				case ITEM_0:
				wizardFrame.resetCancelButton();
				wizardFrame.setCreateTextDisabled("Order", "Order the Product");
				if(product == null)
				{
					wizardFrame.showNextDisabled();					
				}
				else
				{
					wizardFrame.showNext(false);
				}
				break;

				case ITEM_1:
				wizardFrame.resetCancelButton();
				wizardFrame.setCreateTextDisabled("Order", "Order the Product");
				if(product == null || product.getGroupCount() == 0)
				{
					wizardFrame.showNextDisabled();					
				}
				else
				{
					wizardFrame.showNext(false);
				}
				break;

				case ITEM_2:
				wizardFrame.showBack();
				wizardFrame.resetCancelButton();
				wizardFrame.setCreateTextDisabled("Order", "Order the Product");
				wizardFrame.showNext(false);
				if(sheetDesigner != null)
				{
					wizardFrame.hideBack();
					wizardFrame.showCreateDisabled();
					wizardFrame.showNextDisabled();
				}
				if(coverDesigner != null)
				{
					wizardFrame.hideBack();
					wizardFrame.showCreateDisabled();
					wizardFrame.showNextDisabled();
				}
				if(dialogHost.isRunning())
				{
					wizardFrame.hideBack();
					wizardFrame.showCreateDisabled();
					wizardFrame.showNextDisabled();
				}
				break;

				case ITEM_3:
				wizardFrame.showBack();
				wizardFrame.resetCancelButton();
				wizardFrame.setCreateTextDisabled("Order", "Order the Product");
				wizardFrame.showNext(false);
				break;

				case ITEM_4:
				wizardFrame.showBack();
				wizardFrame.resetCancelButton();
				wizardFrame.setCreateTextEnabled("Order", "Order the Product");
				wizardFrame.showNextDisabled();
				break;

				default:
				break;
			}

			break;
		}
	}
	/**
	 * Shows the studio dialog modally and returns whether it was accepted. Acceptance makes
	 * onAction refresh the order page so the studio name appears on its button.
	 */
	private boolean showStudioInfo(StudioAccount pa)
	{
		StudioInfoDialog dialog = new StudioInfoDialog(this, dialogHost.getParentFrame(), pa);
		if(dialog != null)
    		dialog.showModal();
    	if(dialog != null && dialog.isAccepted())
    		return true;
    	else
    		return false;
	}
	/**
	 * Same pattern for shipping details edited on the product; acceptance refreshes the order page
	 * so the "Ship To:" text updates.
	 */
	private boolean showShipToDialog()
	{
		DropShippingDialog dialog = new DropShippingDialog(this, dialogHost.getParentFrame(), product);
		if(dialog != null)
    		dialog.showModal();
    	if(dialog != null && dialog.isAccepted())
    		return true;
    	else
    		return false;
	}
	/**
	 * Same pattern for the order notes dialog, which also works on the product.
	 */
	private boolean showNoteDialog()
	{
		OrderNotesDialog dialog = new OrderNotesDialog(this, dialogHost.getParentFrame(), product);
		if(dialog != null)
    		dialog.showModal();
    	if(dialog != null && dialog.isAccepted())
    		return true;
    	else
    		return false;
	}
}
