package com.torberel.core.design;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.TemplateEditor;
import com.torberel.client.album.flush.DigitalTemplatePanel;
import com.torberel.core.design.common.LineStyle;
import com.torberel.core.design.common.Theme;
import com.torberel.core.design.proof.ProofInfo;
import com.torberel.core.metadata.CatalogException;
import com.torberel.core.metadata.FolioCatalog;
import com.torberel.core.metadata.FolioCatalog.FolioServiceItem;
import com.torberel.core.metadata.FolioCatalog.FolioServiceList;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.XmlWriter;
import com.torberel.core.studio.StudioProject;
import com.torberel.core.system.IntegerKey;
import com.torberel.core.system.LabSystem;
import com.torberel.core.system.ProductType;
import com.torberel.core.system.ScaleOption;
import com.torberel.core.system.Workspace;
import com.torberel.utils.OrderContext;
import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGDecoder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Holds the properties of a digital album design or template.
 * 
 */
public class FolioDesign extends DesignBase {

	static final String DIGITAL_DESIGN_TAG = "digital-design";
	static final String IDEN_ATTR = "iden";
	static final String NAME_ATTR = "name";
	
	static final String IMAGE_BORDERS_TAG = "image-borders";
	static final String IMAGE_CAPTION_TAG = "image-caption";
	static final String GROUP_CAPTION_TAG = "group-caption";
	static final String IMAGE_CROPSET_TAG = "image-cropset";
	
	static final String TEMPLATE_TAG = "template";
	static final String ITEM_IDEN_ATTR = "iden";
	static final String ITEM_NAME_ATTR = "name";
	static final String PATH_ATTR = "path";
	static final String TYPE_ATTR = "type";
	static final String SIZE_ATTR = "size";
	static final String SPAN_ATTR = "span";
	static final String TINT_ATTR = "tint";
	
	static final String COVER_TAG = "cover";
	static final String SHEET_TAG = "sheet";
	
	static final String WIDTH_ATTR = "width";
	static final String HEIGHT_ATTR = "height";
	
	static final String SERVICE_TAG = "service";
	static final String SERVICE_IDEN_ATTR = "iden";
	static final String SERVICE_NAME_ATTR = "name";
	static final String TEXT_ATTR = "text";
	
	private static final int STATE_NONE = 0;
	private static final int STATE_SET  = 1;
	private static final int STATE_DONE = 2;
	
	public final static String SHEET_SUFFIX = ".sheet";	
	public final static String COVER_SUFFIX = ".cover";
	public final static String COPY_SUFFIX = ".copy";
	
	private FolioCatalog metadata;
	private ProofInfo proofCatalog;

	private OrderContext productSize = null;
	
	private boolean imageBorders = false;
	private boolean groupCaption = false;
	private boolean imageCaption = false;
	
	/** Indicates that cropping idle=0, set=1, done=2 */
	private int cropSetIndex;
	
	/** unique template identifier */
	private String sizeKey = null;
	
	/** designer handle name */
	private String templateName = null;
	
	/** path to resource within a studio project */
	private String templatePath = null;
	
	/** folio product specification */
	private ProductType designSpec = null;
	
	/** physical dimension of the folio cover */
	private ScaleOption dimensions = null;
	
	/** item span for the folio page template */
	private IntegerKey span = null;
	
	/** optional tint color of the borders and title caption */
	private Color tint = null;
	
	/** file path to the sheet template overlays */
	private File sheetFile = null;
	
	/** file path to the cover template overlays */
	private File coverFile = null;
	
	/** temporary file to work on a cover copy */
	private File copyFile = null;
	
	/** Temporary image for screen preview */
	private BufferedImage sheetImage = null;
	
	/** Temporary image for screen preview */
	private BufferedImage coverImage = null;
	
	/** Plugins, managers and data-access proxies */
	private LabSystem host;
	
	/** working folder holding the sheet layers */
	private File sheetSource = null;
	
	/** working folder holding the cover layers */
	private File coverSource = null;
	
	/** borders line style */
	private LineStyle borders = null;
	
	/** captions text style */
	private Theme captions = null;
	
	/** 
	 * Hash map of selected service items, one per service list>
	 * keys: name of list 
	 * values: references to instances of FolioServiceItem
	 */
	private Map services = null;
	
	/**
	 * Instantiates a new folio design object with default parameters, and use
	 * the given parent host to retrieve the metadata.
	 */
	public FolioDesign(LabSystem host, String name) {
		super(name);
		attachHost(host);		
	}

	/**
	 * host must be non-null because both catalogs are read from it. The proof catalog may be null,
	 * which initialize allows for. The crop state starts at STATE_NONE, and services keep
	 * insertion order.
	 */
	private void attachHost(LabSystem host) {
		this.host = host;
		this.metadata = host.getFolioCatalog();
		this.proofCatalog = host.getProofInfo();
		cropSetIndex = 0;
		borders = new LineStyle();
		captions = new Theme();
		services = new LinkedHashMap();			
	}
	
	/**
	 * Gets the metadata.
	 * 
	 * @return the metadata
	 */
	protected FolioCatalog getMetadata() {
		return metadata;
	}
	
	/**
	 * Needs dimensions set through setDimensions or applyTemplateDesign first; before that this
	 * throws NullPointerException.
	 */
	public final double getWidthInches() {
		return dimensions.width;
	}
	
	public final double getHeightInches() {
		return dimensions.height;
	}
	
	/**
	 * Fixed scale of 95 pixels per inch: a width of 8 inches gives 760 px, and 10.5 inches gives
	 * 997.5 px.
	 */
	public final double getWidthPx() {
		return getWidthInches() * 95.0;
	}
	
	public final double getHeightPx() {
		return getHeightInches() * 95.0;  
	}
	
	public final LineStyle getBorders() {
		return borders;
	}
	
	public final void setBorders(LineStyle borders) {
		this.borders = borders;
	}
	
	public final Theme getCaptions() {
		return captions;
	}
	
	public final void setCaptions(Theme captions) {
		this.captions = captions;
	}
	
	public final OrderContext getProofSize() {
		return productSize;
	}
	
	/**
	 * Stores the size key and resolves the matching product size; when none is found,
	 * the proof sizes are searched for the same key.
	 * 
	 * @param key the size key
	 */
	final void initialize(String key) {
		// The size catalog wins. Proof sizes are searched only when it has no match and a proof
		// catalog exists. The loop does not stop at the first match, so if several proof sizes
		// share the key, the last one is used. When nothing matches, productSize stays null.
		sizeKey = key;
		productSize = ImageMain.application.findItem(key);
		if (productSize == null && proofCatalog != null) {
			ArrayList list = proofCatalog.getSizes();
			for (int i = 0; i < list.size(); i++) {
				ProofInfo.ProofSize size = (ProofInfo.ProofSize) list.get(i);
				if (size.getKey().equals(sizeKey)) {
					productSize = new OrderContext(size.getWidth(), size.getHeight(), 0.0, size.getResolution(), 1, size.getKey(), true, "Standard Products");
				}
			}
			return;
		}
	}
	
	public final int getFolioType() {
		return metadata.getImageQuality();
	}
	
	public Color getTint() {
		return tint;
	}
	
	/**
	 * One tint drives both the border line and the caption text. Objects passed in later through
	 * setBorders or setCaptions do not receive it.
	 */
	public void setTint(Color tint) {
		this.tint = tint;
		borders.setColor(tint);
		captions.setColor(tint);
	}
 
	/**
	 * Replaces the current template data with the provided one. Returns true on success.
	 * 
	 * @param tmp the selected template 
	 * @return true, if successful
	 */
	public final boolean applyTemplateDesign(TemplateDesign tmp) {
		boolean success = false;
		
		try {
			// Working folders are named from the timestamp under the overlay folder; with
			// timestamp "42" they are "design.42.sheet", "design.42.cover" and "design.42.copy".
			sheetSource = new File(getOverlayFile(), "design." + getTimestamp() + SHEET_SUFFIX);
			if (sheetSource != null) {
				sheetFile = metadata.extractSheet(sheetSource, tmp.getName());
				sheetImage = tmp.getDesignImage();
				success = (sheetFile != null) && (sheetImage != null);
			} else {
				sheetImage = null;
				sheetFile = null;
				sheetSource = null;
			}
			
			// Cover folders are set up only when the sheet part succeeded and the template enables
			// a cover. Otherwise every cover reference is cleared, so hasCover() reports false.
			if (success && tmp.isEnabled()) {
				coverSource = new File(getOverlayFile(), "design." + getTimestamp() + COVER_SUFFIX);
				copyFile = new File(getOverlayFile(), "design." + getTimestamp() + COPY_SUFFIX);
				if (coverSource != null && copyFile != null) {
					coverFile = metadata.extractCover(coverSource, tmp.getName());
					coverImage = tmp.getCanvasImage();
					success = (coverFile != null) && (coverImage != null);
				}
			} else {
				coverImage = null;
				coverFile = null;
				copyFile = null;
				coverSource = null;
			}
			
			initialize(tmp.getSourceName());
			// Only the product-dependent setters run when a product size was resolved. With no
			// size, the template's name, path, dimensions, span and tint are not applied.
			success = success && (productSize != null);
			if (productSize != null) {
				// Services and border/caption styles are dropped only when a different product
				// replaces an existing one. On the first application (no product yet), or with the
				// same product, they are kept.
				if (designSpec != null)
					if (!designSpec.equals(tmp.getProduct())) {
						services.clear();
						imageBorders = false;
						imageCaption = false;
						groupCaption = false;
						borders = new LineStyle();
						captions = new Theme();
					}
				setDesignSpec(tmp.getProduct());
				setTemplateName(tmp.getTitle());
				setTemplatePath(tmp.getName());
				setDimensions(tmp.getMetadata());
				setSpan(tmp.getDesignInfo());
				// This call must stay after the style reset above. It pushes the color into the
				// current borders and captions objects, so running it earlier would tint the
				// discarded instances and leave the new ones with their default color.
				setTint(tmp.getColor());
			}
			
		} catch (CatalogException e) {
			// On a catalog failure all sheet and cover references and the product size are
			// cleared, so the design points at no partly extracted files.
			e.printStackTrace(System.err);
			coverImage = null;
			coverFile = null;
			coverSource = null;
			sheetImage = null;
			sheetFile = null;
			sheetSource = null;
			productSize = null;
		}
		
		return setModified(success);
	}
	
	/**
	 * Gets the bool value whether album page group images have borders.
	 * 
	 * @return the boolean value
	 */
	public final boolean isImageBorders() {
		return imageBorders;
	}
	
	/**
	 * Sets the boolean value indicating whether album pages images have borders.
	 * 
	 * @param imageBorders the new boolean value
	 */
	public final void setImageBorders(boolean imageBorders) {
		this.imageBorders = imageBorders;
	}

	/**
	 * Gets the show-caption flag for the folio album node.
	 * 
	 * @return the show caption flag
	 */
	public final boolean isImageCaption() {
		return imageCaption;
	}
	
	/**
	 * Sets the show-caption flag for the folio album node. 
	 * 
	 * @param imageCaption the new show caption flag
	 */
	public final void setImageCaption(boolean imageCaption) {
		this.imageCaption = imageCaption;
	}
	
	public final boolean isGroupCaption() {
		return groupCaption;
	}
	
	public final void setGroupCaption(boolean groupCaption) {
		this.groupCaption = groupCaption;
	}
	
	/**
	 * Gets the cropping set index on the nested node set.
	 * 
	 * @return the cropping index set
	 * @see #STATE_NONE
	 * @see #STATE_SET
	 * @see #STATE_DONE
	 */
	public final int getCropSetIndex() {
		return cropSetIndex;
	}
	
	/**
	 * Initializes/Sets the to the specified value cropping set index on the nested node set.
	 * As a safety precaution, invalid index, will reset the internal stored value.
	 * 
	 * @param value new cropping index set
	 * @see #STATE_NONE
	 * @see #STATE_SET
	 * @see #STATE_DONE
	 */
	public final void setCropSetIndex(int value) {
		// Values outside 0..2 fall back to STATE_NONE, so both 3 and -1 store 0.
		cropSetIndex = (value >= STATE_NONE && value <= STATE_DONE)? value : STATE_NONE;
	}

	/**
	 * Reset the cropping set index to its idle state.
	 */
	public final void resetStateNone() {
		cropSetIndex = STATE_NONE;
	}
	
	/**
	 * Gets true if the cropping set has not been achieved.
	 * 
	 * @return true, if not created
	 */
	public final boolean isStateNone() {
		return (cropSetIndex == STATE_NONE) ? true : false;	
	}
	
	/**
	 * Bring the cropping-set index to the waiting state.
	 */
	public final void setStateSet() {
		cropSetIndex = STATE_SET;
	}

	/**
	 * Gets true if a cropping set is now on creation.
	 * 
	 * @return true, if cropping in progress
	 */
	public final boolean isStateSet() {
		return (cropSetIndex == STATE_SET) ? true : false;	
	}
	
	/**
	 * Bring the cropping-set index to the Acknowledge state.
	 */
	public final void setStateDone() {
		cropSetIndex = STATE_DONE;
	}
	
	/**
	 * Gets true if the cropping-set has finally created and is ready for album accommodation.
	 * 
	 * @return true, if cropping completed
	 */
	public final boolean isStateDone() {
		return (cropSetIndex == STATE_DONE) ? true : false;	
	}

	/**
	 * Will get true if design has an attached cover.
	 */
	public boolean hasCover() {
		return (coverFile != null) ? true : false;
	}
	
	/**
	 * Sets the 'screen rendering' image for the layered cover design.
	 * 
	 * @param image the new cover image
	 */
	public final void setCoverImage(BufferedImage image) {
		coverImage = image;
	}
	
	/**
	 * Gets the 'screen rendering' image for the layered cover design.
	 * 
	 * @return the cover image
	 */
	public final BufferedImage getCoverImage() {
		return coverImage;
	}
	
	/**
	 * Sets the 'screen rendering' image for the layered album design.
	 * 
	 * @param image the new sheet image
	 */
	public final void setSheetImage(BufferedImage image) {
		sheetImage = image;
	}
	
	/**
	 * Gets the 'screen rendering' image for the layered album design.
	 * 
	 * @return the sheet image
	 */
	public final BufferedImage getSheetImage() {
		return sheetImage;
	}
	
	/**
	 * Create a cover digital template panel for the provided editor and studio project.
	 * Return a reference to the created panel, or null if the operation failed.
	 * 
	 * @param pinp the composite editor panel
	 * @param proj the studio project
	 * @return a reference to a digital template 
	 * @see {@link DigitalTemplatePanel}
	 */
	public DigitalTemplatePanel createCoverTemplate(TemplateEditor pinp, StudioProject proj) {
		DigitalTemplatePanel temp = null;
		
		try {
			if (coverFile != null) {
				String name = new StringBuffer("design.").append(getName()).append(COVER_SUFFIX).toString();
				String key  = new StringBuffer("design.").append(getTimestamp()).append(COVER_SUFFIX).toString();
					
				temp = new DigitalTemplatePanel(pinp, proj.getImageProject(), coverFile);
				temp.setDescription("");
				temp.setName(name);
				temp.setDescription(name);
				temp.setId(key);
			}
			
		} catch (Exception e) {
			e.printStackTrace(System.err);
			temp = null;
		}
		
		return temp;
	}

	/**
	 * Create a cover digital template panel for the provided editor and studio project. 
	 * Return a reference to the created panel, or null if the operation failed.
	 * 
	 * @param pinp the composite editor panel
	 * @param proj the studio project
	 * @return a reference to a digital template
	 * @see {@link DigitalTemplatePanel}
	 */
	public DigitalTemplatePanel createCopyTemplate(TemplateEditor pinp, ImageProject proj) {
		// Cover edits happen on a copy. The cover folder is first copied to copyFile, and the
		// panel opens template.xml from that copy. removeCoverCopy moves the copy over the cover,
		// and isCopyValid discards it.
		DigitalTemplatePanel temp = null;
		
		try {
			copyTree(coverSource, copyFile);
			if (copyFile.exists()) {
				File tplFile = new File(copyFile, "template.xml");
				if (tplFile != null && coverFile.exists()) {
					String name = new StringBuffer("design.").append(getName()).append(COVER_SUFFIX).toString();
					String key  = new StringBuffer("design.").append(getTimestamp()).append(COVER_SUFFIX).toString();
					
					temp = new DigitalTemplatePanel(pinp, proj, tplFile);
					temp.setDescription("");
					temp.setName(name);
					temp.setDescription(name);
					temp.setId(key);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace(System.err);
			temp = null;
		}

		return temp;
	}
	
	public boolean removeCoverCopy() {
		boolean success = false;
		
		// The cover folder is deleted first, and the copy is renamed into its place only when that
		// delete succeeds, so the rename target is free.
		if (isCoverValid())
			success = copyFile.renameTo(coverSource);
		
		return success;
	}
	
	/**
	 * Export the cover layer to an external file system.
	 */
	public DigitalTemplatePanel exportCoverTemplate(TemplateEditor pinp, StudioProject proj, File dir, String key, String iden) {
		DigitalTemplatePanel temp = null;
		
		try {
			if (coverSource != null) {
				File desDir = new File(dir, key);
				if (copyTree(coverSource, desDir)) {
					File tplFile = new File(desDir, "template.xml");
					if (tplFile != null) {
						temp = DigitalTemplatePanel.fromFile(tplFile, pinp, getWidthInches(), getHeightInches(), 100);
						temp.setDescription("");
						temp.setName(key);
						temp.setDescription(key);
						temp.setId(iden);
					}
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace(System.err);
			temp = null;
			
		} catch (Exception e) {
			e.printStackTrace(System.err);
			temp = null;
		}
		
		return temp;
	}
	
	/**
	 * Create a sheet template panel for the provided editor and studio project.
	 * Return a reference to the created panel, or null if the operation failed. 
	 * 
	 * @param pinp the composite editor panel
	 * @param proj the studio project
	 * @return a reference to a digital template
	 * @see {@link DigitalTemplatePanel}
	 */
	public DigitalTemplatePanel createSheetTemplate(TemplateEditor pinp, ImageProject proj) {
		DigitalTemplatePanel temp = null;
		
		try {
			if (sheetFile != null) {
				String name = new StringBuffer("design.").append(getName()).append(SHEET_SUFFIX).toString();
				String key  = new StringBuffer("design.").append(getTimestamp()).append(SHEET_SUFFIX).toString();
					
				temp = new DigitalTemplatePanel(pinp, proj, sheetFile);
				temp.setDescription("");
				temp.setName(name);
				temp.setDescription(name);
				temp.setId(key);
			}
			
		} catch (Exception e) {
			e.printStackTrace(System.err);
			temp = null;
		}
		
		return temp;
	}

	/**
	 * Export the sheet layer to an external file system.
	 */
	public DigitalTemplatePanel exportSheetTemplate(Boolean contrsTpl, TemplateEditor pinp, StudioProject proj, File dir, String key, String iden) {
		DigitalTemplatePanel temp = null;
		
		try {
			File srcFile = new File(dir, key);
			if (copyTree(sheetSource, srcFile)) {
				File tplFile = new File(srcFile, "template.xml");
				if (tplFile != null) {
					// contrsTpl swaps width and height for the loaded panel. A null Boolean throws
					// on unboxing, which ends in the catch below and returns null.
					if (contrsTpl)
						temp = DigitalTemplatePanel.fromFile(tplFile, pinp, getHeightInches(), getWidthInches(), 100);
					else
						temp = DigitalTemplatePanel.fromFile(tplFile, pinp, getWidthInches(), getHeightInches(), 100);
						
					temp.setDescription("");
					temp.setName(key);
					temp.setDescription(key);
					temp.setId(iden);
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace(System.err);
			temp = null;
			
		} catch (Exception e) {
			e.printStackTrace(System.err);
			temp = null;
		}
		
		return temp;
	}
	
	/**
	 * Recursively copies everything from sourceLocation to targetLocation
	 * If sourceLocation is a directory then it will create a directory 
	 * in targetLocation and copy all its contents.
	 * If sourceLocation is a file then it will copy the file to the targetLocation. 
	 * 
	 * @param sourceLocation the source location
	 * @param targetLocation the target location
	 * @return true, if successful
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public boolean copyTree(File sourceLocation, File targetLocation) throws IOException {
	    // A missing source returns false without touching the target. Directories are copied entry
	    // by entry, and the walk stops at the first entry that fails.
	    boolean success = sourceLocation.exists();
	    
	    if (success) {
	    	if (sourceLocation.isDirectory()) {
	    		targetLocation.mkdir();
		        String[] children = sourceLocation.list();
		        for (int i = 0; success && (i < children.length); i++) {
		        	success = copyTree(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
		        }
	    	} else {
	    		// The target is removed before writing. The copy counts only when transferTo moved
	    		// the whole size in one call; a shorter transfer returns false.
	    		targetLocation.delete();
	    		FileChannel inChannel = new FileInputStream(sourceLocation).getChannel();
	    		try {
	    			FileChannel outChannel = new FileOutputStream(targetLocation).getChannel();
	    			try {
	    				success = (inChannel.transferTo(0, inChannel.size(), outChannel) == inChannel.size());
	    			} finally {
	    				outChannel.close();
	    			}
	    		} finally {
	    			inChannel.close();
	    		}
	    	}
	    }
	    
	    if (!success) {
	    	System.err.println("FolioDesign::copy: source does not exist");
	    }
	    
	    return success;
	}

 	/**
 	 * Releases the preview images and deletes the working files from the local disk.
 	 * Returns true if all files were removed.
 	 */
	public boolean isValid() {
		// The preview images are flushed and dropped before the working folders are deleted, so
		// nothing keeps showing content whose files are gone.
		if (sheetImage != null) {
			sheetImage.flush();
			sheetImage = null;
		}
		
		if (coverImage != null) {
			coverImage.flush();
			coverImage = null;
		}
		
		return isFilesValid();
	}
	
	@Override
	public boolean save() {
		return false;
	}

	/**
	 * Writes the design metadata and its layers into the given folder.
	 */
	public boolean loadFromFile(File srcFile) {
		boolean success = true;
		
		try {
			// Output layout is digital-design.xml plus the folders "design.<timestamp>.sheet" and
			// "design.<timestamp>.cover" beside it. Only an IOException turns the result false.
			File outFile = new File(srcFile, "digital-design.xml");	
			XmlWriter xml = new XmlWriter(outFile);
			
			try {
				xml.writeDeclaration();
				writeTo(xml);
			} finally {
				xml.close();
			}
			
			if (sheetSource != null) {
				File sheetDir = new File(srcFile, "design." + getTimestamp() + SHEET_SUFFIX);
				sheetDir.mkdir();
				copyTree(sheetSource, sheetDir);
			}		
			if (coverFile != null) {
				File coverDir = new File(srcFile, "design." + getTimestamp() + COVER_SUFFIX);
				coverDir.mkdir();
				copyTree(coverSource, coverDir);
			}
			
		} catch (IOException e) {
			e.printStackTrace(System.err);
			success = false;
		}
		
		return success;
	}

	@Override
	public boolean loadFile(File srcFile) {
		return false;
	}

	/**
	 * Internal stub for reading template metadata under digital design node.
	 */
	public boolean loadElement(String name, Attributes attr, MetadataReader xml) {
		// This reader handles just the given element; the service defaults below are filled in
		// only after it has run.
		MetadataReader rdr = new ProofDesignReader(xml);
		rdr.dispatchStart(name, attr);
		
		// select the first item of every service list not chosen yet
		Set listExt = getMetadata().getServices();
		Iterator it = listExt.iterator();
		while (it.hasNext()) {
			FolioServiceList list = (FolioServiceList) it.next();
			// Every service list needs at least one item here, since get(0) on an empty list
			// throws IndexOutOfBoundsException. Lists already filled while reading keep their
			// item.
			if (!services.containsKey(list.getLabel()))
				services.put(list.getLabel(), list.getItems().get(0));	
		}
		
		return setModified(rdr.isOk());
	}
	
	@Override
	public String toString() {
		StringBuffer lp = new StringBuffer();
		
		lp.append(getName())
		.append(" - [template: ")
		.append("]");
			
		return lp.toString();
	}

	/**
	 * Gets the size key.
	 * 
	 * @return the size key
	 */
	final String getSizeKey() {
		return sizeKey;
	}
	
	/**
	 * Gets the template name.
	 * 
	 * @return the template name
	 */
	final String getTemplateName() {
		return templateName;
	}
	
	/**
	 * Sets the template name.
	 * 
	 * @param name the new template name
	 */
	final void setTemplateName(String name) {
		this.templateName = name;	
	}
	
	/**
	 * Initializes the gallery path.
	 */
	public final void setTemplatePath(String path) {
		this.templatePath = path;
	}
	
	/**
	 * Gets the gallery path.
	 */
	public final String getTemplatePath() {
		return templatePath;
	}
	
	/**
	 * Apply the specified product to thus design.
	 */
	public final void setDesignSpec(ProductType prod) {
		designSpec = prod;
	}
	
	/**
	 * Looks up the product type of the given folio type and applies it to this design.
	 */
	public final void applyFolioType(Integer folioType) {
		ProductType productType = metadata.findProductType(folioType);
		setDesignSpec(productType);
	}
	
	/**
	 * Gets the design specification.
	 */
	public final ProductType getDesignSpec() {
		return designSpec;
	}
	
	/**
	 * Gets the dimensions.
	 * 
	 * @return the dimensions
	 */
	public final ScaleOption getDimensions() {
		return dimensions;
	}
	
	/**
	 * Gets the sizes and dimensions.
	 * 
	 * @return the size's dimensions
	 */
	public final String getDimensionsText() {
		return dimensions.toString();
	}
	
	/**
	 * Sets the dimensions.
	 *
	 * @param dimensions the new dimension
	 */
	final void setDimensions(ScaleOption dimensions) {
		this.dimensions = (ScaleOption)dimensions.clone();
	}

	/**
	 * Sets the dimensions.
	 * 
	 * @param name the name
	 * @param width the width
	 * @param height the height
	 */
	final void setDimensions(String name, Double width, Double height) {
		this.dimensions = new ScaleOption(name, width, height);
	}
	
	/**
	 * Gets the number of items mounted on the folio page.
	 * 
	 * @return the span
	 */
	final IntegerKey getSpan() {
		return span;
	}
	
	/**
	 * Sets the number of items mounted on the folio page.
	 * 
	 * @param span the new span
	 */
	final void setSpanValue(Integer span) {
		this.span = new IntegerKey(span);
	}
	
	/**
	 * Sets the number of items mounted on the folio page.
	 * 
	 * @param span the new span key
	 */
	final void setSpan(IntegerKey span) {
		this.span = (IntegerKey)span.clone();
	}
	
	/**
	 * Gets the sheet file.
	 * 
	 * @return the sheet file
	 */
	public final File getSheetFile() {
		// Returns the sheet working folder (sheetSource), not the template file sheetFile.
		return sheetSource;
	}
	
	/**
	 * Gets the cover file.
	 * 
	 * @return the cover file
	 */
	public final File getCoverFile() {
		// Returns the cover working folder (coverSource), not the template file coverFile.
		return coverSource;
	}

	/**
	 * Deletes background and layered file from the disk. Return true upon success, or false otherwise.
	 * 
	 * @return true on success or false otherwise. 
	 */
	private final boolean isCoverValid() {
		// A folder that does not exist counts as deleted. coverSource must be non-null here.
		if (coverSource.exists())
			if (!Workspace.deleteRecursively(coverSource))
				return false;
			
		return true;
	}
	
    /**
	 * Deletes background and layered tempfiles from the disk. Return true upon success, or false otherwise.
	 * 
	 * @return true on success or false otherwise. 
	 */
	public boolean isCopyValid() {
		// A folder that does not exist counts as deleted. copyFile must be non-null here.
		if (copyFile.exists())
			if (!Workspace.deleteRecursively(copyFile))
				return false;
			
		return true;
	}
	
	/**
	 * Adds the service item to the internal list.
	 * 
	 * @param item the service item
	 */
	public void addService(FolioServiceItem item) {
		// Keyed by the item's group, so at most one item per service list is kept. A second item
		// of the same group replaces the first but keeps the first one's place in the
		// LinkedHashMap iteration order.
		services.put(item.getGroup(), item);
	}
	
	/**
	 * Gets associated services. 
	 * 
	 * @return  a collection of service item aggregated with their label group names.
	 *
	 */
	public Map getServices() {
		return services;
	}

	/**
	 * Dispatches data to xml.
	 */
	public void writeTo(XmlWriter xml) throws IOException {
		AttributesImpl attr = new AttributesImpl();
		
		attr.addAttribute(null, NAME_ATTR, NAME_ATTR, null, getName());
		attr.addAttribute(null, IDEN_ATTR, IDEN_ATTR, null, getTimestamp());
		attr.addAttribute(null, IMAGE_BORDERS_TAG, IMAGE_BORDERS_TAG, null, (imageBorders)? "true" : "false");
		attr.addAttribute(null, IMAGE_CAPTION_TAG, IMAGE_CAPTION_TAG, null, (imageCaption)? "true" : "false");
		attr.addAttribute(null, GROUP_CAPTION_TAG, GROUP_CAPTION_TAG, null, (groupCaption)? "true" : "false");
		attr.addAttribute(null, IMAGE_CROPSET_TAG, IMAGE_CROPSET_TAG, null, Integer.toString(getCropSetIndex()));
		xml.startElement(DIGITAL_DESIGN_TAG, attr);
		
		// template ...
		attr.clear();
		// Writing requires a product, a tint and dimensions to be set. getDesignSpec(), getTint()
		// and the dimensions are used here without null checks.
		attr.addAttribute(null, TYPE_ATTR, TYPE_ATTR, null, String.valueOf(getDesignSpec().getTypeId()));
		attr.addAttribute(null, ITEM_IDEN_ATTR, ITEM_IDEN_ATTR, null, getSizeKey());
		attr.addAttribute(null, ITEM_NAME_ATTR, ITEM_NAME_ATTR, null, getTemplateName());
		attr.addAttribute(null, PATH_ATTR, PATH_ATTR, null, getTemplatePath());
		attr.addAttribute(null, SIZE_ATTR, SIZE_ATTR, null, getDimensionsText());
		attr.addAttribute(null, SPAN_ATTR, SPAN_ATTR, null, String.valueOf(getSpan()));
		// The tint is written as the packed ARGB integer from Color.getRGB, so opaque white is
		// written as -1.
		attr.addAttribute(null, TINT_ATTR, TINT_ATTR, null, String.valueOf(getTint().getRGB()));
		attr.addAttribute(null, WIDTH_ATTR, WIDTH_ATTR, null, String.valueOf(getWidthInches()));
		attr.addAttribute(null, HEIGHT_ATTR, HEIGHT_ATTR, null, String.valueOf(getHeightInches()));
		xml.startElement(TEMPLATE_TAG, attr);
			
			// Cover and sheet elements are written only when the matching template file is set. A
			// design without a cover writes no cover element and reads back with hasCover() false.
			if (coverFile != null) {
				attr.clear();
				attr.addAttribute(null, PATH_ATTR, PATH_ATTR, null, (new StringBuffer(String.valueOf(getTimestamp())).append(COVER_SUFFIX).toString()));
				xml.writeElement(COVER_TAG, null, attr);
			}
			
			if (sheetFile != null) {
				attr.clear();
				attr.addAttribute(null, PATH_ATTR, PATH_ATTR, null, (new StringBuffer(String.valueOf(getTimestamp())).append(SHEET_SUFFIX).toString()));
				xml.writeElement(SHEET_TAG, null, attr);
			}
			
		xml.endElement(TEMPLATE_TAG);
		
		// borders ...
		if (isImageBorders())
			borders.writeTo(xml);
		
		// captions ...
		if (isImageCaption())
			captions.writeTo(xml);
		
		// service items ...
		if (services.size() > 0) {
			// Each chosen service becomes its own element carrying the list label, the item text
			// and the item id. readService matches on label and id only; the text is not read
			// back.
			Map.Entry lp = null;
			String name = null;
			FolioServiceItem item = null;
			
			Set ext = services.entrySet();
			Iterator it = ext.iterator();
			while (it.hasNext()) {
				lp = (Map.Entry)it.next();
				name = (String)lp.getKey();
				item = (FolioServiceItem)lp.getValue();
				
				attr.clear();
				attr.addAttribute(null, NAME_ATTR, NAME_ATTR, null, name);
				attr.addAttribute(null, TEXT_ATTR, TEXT_ATTR, null, item.getValue());
				attr.addAttribute(null, IDEN_ATTR, IDEN_ATTR, null, item.getId());			
				xml.writeElement(SERVICE_TAG, null, attr);				
			}	
		}
		
		xml.endElement(DIGITAL_DESIGN_TAG);
	}

	/**
	 * Deletes the sheet, cover and copy working folders; returns true if all deletions succeeded.
	 */
	public final boolean isFilesValid() {
   	 // The &= keeps going after a failed delete, so every remaining folder is still attempted. The
   	 // result is false if any one failed; null or absent folders count as success.
   	 boolean success = true;

   	 if (sheetSource != null)
   		 if (sheetSource.exists())
   			 success &= Workspace.deleteRecursively(sheetSource);
   	 
   	 if (coverSource != null)
   		 if (coverSource.exists())
			 success &= Workspace.deleteRecursively(coverSource);
   	 
   	 if (copyFile != null)
   		 if (copyFile.exists())
			 success &= Workspace.deleteRecursively(copyFile);
   	 
   	 return success;
	}

	/**
	 * Gets the preview image to display on the view-holder component.
	 * 
	 * @return a reference to the preview image
	 */
	public BufferedImage getPreviewImage() {
		return sheetImage;
	}

	/**
	 * Export the visual layer to an external file system.
	 * 
	 * @param desFile the destination file folder
	 * @return a reference to the template XML data file, or null if operation fails.
	 */
	public File exportCoverTo(File desFile) {
		File tplData = null;
		
	  	 // An existing destination is deleted first so no files from an earlier export stay mixed
	  	 // in. If it cannot be deleted, nothing is copied and null is returned.
	  	 if (!desFile.exists()) {
	  		 try {
			  	 if (copyTree(coverSource, desFile))
			  		tplData = new File(desFile, "template.xml");

	  		 } catch (IOException e) {
	  			 e.printStackTrace();
	  		 }
	  	 } else {
	  		 if (Workspace.deleteRecursively(desFile)) 
	  			 try {
					if (copyTree(coverSource, desFile))
						tplData = new File(desFile, "template.xml");
					
				} catch (IOException e) {			
					e.printStackTrace();
				}
	  	 }

		return tplData;
	}

	/**
	 * Export the visual layer to an external file system.
	 * 
	 * @param desFile the destination file folder
	 * @return a reference to the template XML data file, or null if operation fails.
	 */
	public File exportSheetTo(File desFile) {
		File tplData = null;
		
	  	 // Same rule as the cover export: clear an existing destination first, and return null
	  	 // when it cannot be cleared.
	  	 if (!desFile.exists()) {
	  		 try {
			  	 if (copyTree(sheetSource, desFile))
			  		 tplData = new File(desFile, "template.xml");
	  		 } catch (IOException e) {
	  			 e.printStackTrace();
	  		 }
	  	 } else {
	  		 if (Workspace.deleteRecursively(desFile)) {
	  			 try {
					if (copyTree(sheetSource, desFile))
						tplData = new File(desFile, "template.xml");
	  			 } catch (IOException e) {
	  				 e.printStackTrace();
	  			 }
	  		 }
	  	 }
	  	 
	  	return tplData;
	}
	
	/**
	 * Design metadata
	 */
	class ProofDesignReader extends MetadataReader {
		
		/**
		 * Bound to the enclosing design. The read methods write its private fields directly, so
		 * they must keep the same folder-naming and null rules as the outer class.
		 */
		final FolioDesign design;
		
		ProofDesignReader() {
			design = FolioDesign.this;
		}
		
		ProofDesignReader(MetadataReader reader) {
			super(reader);
			design = FolioDesign.this;
		}
		
		/**
		 * Canonical paths resolve ".", ".." and symbolic links before the comparison, so a path
		 * such as "x/../../other" is judged by where it really lands. The trailing separator stops
		 * a sibling with a longer name from passing: with base "/work/canvas", "/work/canvas2/a"
		 * is rejected and "/work/canvas/a" passes. The base folder itself does not pass, only
		 * entries below it. A null base is compared against the current working folder, which is
		 * what new File("") resolves to.
		 */
		private boolean isWithin(File base, File file) throws IOException {
			String basePath = ((base == null) ? new File("") : base).getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}
		
		/**
		 * Only JPEG input is readable with this codec. Any failure prints the stack trace and
		 * returns null.
		 */
		BufferedImage readImage(File imageFile) {
			BufferedImage image = null;
			try {
				FileInputStream in = new FileInputStream(imageFile);
				try {
					JPEGDecoder decoder = JPEGCodec.createJPEGDecoder(in);
					image = decoder.decodeAsBufferedImage();
				} finally {
					in.close();
				}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace(System.err);
			} catch (ImageFormatException e) {
				e.printStackTrace(System.err);
			} catch (IOException e) {
				e.printStackTrace(System.err);
			}
			return image;
		}
		
		void readDesign(Attributes map) {
			// Missing attributes default to empty strings, false flags and crop state 0. A flag
			// becomes true only for the exact lowercase "true".
			String name = (map.getValue(NAME_ATTR) == null)? new String("") : map.getValue(NAME_ATTR);
			String iden = (map.getValue(IDEN_ATTR) == null)? new String("") : map.getValue(IDEN_ATTR);
			
			boolean imageBorders = (map.getValue(IMAGE_BORDERS_TAG) == null)? false : ("true".equals(map.getValue(IMAGE_BORDERS_TAG)))? true : false;
			boolean imageCaption = (map.getValue(IMAGE_CAPTION_TAG) == null)? false : ("true".equals(map.getValue(IMAGE_CAPTION_TAG)))? true : false;
			boolean groupCaption = (map.getValue(GROUP_CAPTION_TAG) == null)? false : ("true".equals(map.getValue(GROUP_CAPTION_TAG)))? true : false;
			// A crop value that is not an integer makes Integer.valueOf throw
			// NumberFormatException. An out-of-range integer is reset to STATE_NONE by
			// setCropSetIndex.
			Integer cropSet = (map.getValue(IMAGE_CROPSET_TAG) == null)? Integer.valueOf(0) : Integer.valueOf(map.getValue(IMAGE_CROPSET_TAG));

			design.setName(name);
			// The identifier becomes part of working folder names ("design." + timestamp + suffix)
			// under the overlay folder, so it is accepted only as a bare name with no directory
			// parts. "abc" passes; "../abc" or "a/b" marks the reader failed and leaves the
			// previous timestamp in place.
			if (new File(iden).getName().equals(iden))
				design.setTimestamp(iden);
			else
				markFailed();
			design.setImageBorders(imageBorders);
			design.setImageCaption(imageCaption);
			design.setGroupCaption(groupCaption);
			design.setCropSetIndex(cropSet.intValue());
		}
		
		void readService(Attributes map) {
			// An unknown list label or item id is ignored. A match goes through addService, so it
			// replaces any item already chosen for that group.
			String name = map.getValue(SERVICE_NAME_ATTR);
			String iden = map.getValue(SERVICE_IDEN_ATTR);
			
			Set serviceLists = design.getMetadata().getServices();
			Iterator it = serviceLists.iterator();
			
			while (it.hasNext()) {
				FolioServiceList serviceList = (FolioServiceList)it.next();
				if (serviceList.getLabel().equals(name)) {
					List items = serviceList.getItems();
					Iterator itSub = items.iterator();
					
					while (itSub.hasNext()) {
						FolioServiceItem serviceItem = (FolioServiceItem)itSub.next();
						if (serviceItem.getId().equals(iden))
							design.addService(serviceItem);
					}
				}
			}
		}
		
		void readTemplate(Attributes map) {
			// Missing attributes fall back to empty text, 0 and white. With width and height at
			// 0.0, the pixel sizes also come out as 0. Numeric attributes that are present but not
			// numeric throw NumberFormatException.
			String strDefault = new String("");
			String tempName = strDefault;
			String tempPath = strDefault;
			Color colorDefault = Color.white;
			Integer intDefault = Integer.valueOf(0);
			String entityDefault = strDefault; //used for the size key and the size text
			
			Integer typeObject = intDefault;
			Double width = 0.0, height = 0.0;
			Color tint = colorDefault;
			
			String sizeKey = (map.getValue(ITEM_IDEN_ATTR) == null)? entityDefault : map.getValue(ITEM_IDEN_ATTR);
			String tplName = (map.getValue(ITEM_NAME_ATTR) == null)? tempName : map.getValue(ITEM_NAME_ATTR);
			String tplPath = (map.getValue(PATH_ATTR) == null)? tempPath: map.getValue(PATH_ATTR);
			Integer span = (map.getValue(SPAN_ATTR) == null)? intDefault : Integer.valueOf(map.getValue(SPAN_ATTR));

			typeObject = (map.getValue(TYPE_ATTR) == null)? intDefault : Integer.valueOf(map.getValue(TYPE_ATTR));
			tint = getColor(map, TINT_ATTR, tint);

			String scaleText = (map.getValue(SIZE_ATTR) == null)? entityDefault : map.getValue(SIZE_ATTR);
			width = (map.getValue(WIDTH_ATTR) == null)? Double.valueOf(0.0) : Double.valueOf(map.getValue(WIDTH_ATTR));
			height = (map.getValue(HEIGHT_ATTR) == null)? Double.valueOf(0.0) : Double.valueOf(map.getValue(HEIGHT_ATTR));
			
			design.setTemplateName(tplName);
			// A missing type reaches findProductType as 0.
			design.applyFolioType(typeObject);
			design.setTemplatePath(tplPath);
			design.setSpanValue(span);
			design.setDimensions(scaleText, width, height);
			design.setTint(tint);
			// Runs last and resolves productSize from the size key. It stays null when neither
			// catalog knows the key.
			design.initialize(sizeKey);
		}
		
		void readCover(Attributes map) {
			String path = map.getValue("path");

			if (path != null) {
				// Cover paths resolve against the canvas folder and sheet paths against the design
				// folder. Each of these folders is also the bound used by isWithin.
				File srcFile = new File(design.getCanvasFile(), path);
				if (srcFile != null) {
					design.coverSource = new File(design.getOverlayFile(), "design." + design.getTimestamp() + COVER_SUFFIX);
					design.copyFile = new File(design.getOverlayFile(), "design." + design.getTimestamp() + COPY_SUFFIX);
					try {
						// The referenced folder is copied into the working folder only when it
						// lies below the canvas folder. Otherwise nothing is copied, and coverFile
						// and coverImage keep their previous values.
						if (isWithin(design.getCanvasFile(), srcFile) && design.copyTree(srcFile, design.coverSource)) {
							design.coverFile = new File(design.coverSource, "template.xml");
							// The preview comes from thumb.jpg inside the copied folder. readImage
							// yields null when that file is missing or not JPEG, so coverImage can
							// be null while coverFile is set.
							design.coverImage = readImage(new File(design.coverSource, "thumb.jpg"));
						}
					} catch (IOException e) {
						e.printStackTrace(System.err);
						markFailed();
					}
					
					if (design.coverSource == null || design.copyFile == null) {
						markFailed();
						design.coverImage = (BufferedImage)null;
						design.coverSource = (File)null;
						design.copyFile = (File)null;
					}
				}
			}
		}
		
		void readSheet(Attributes map) {
			String path = map.getValue("path");

			if (path != null) {
				File srcFile = new File(design.getDesignFile(), path);
				if (srcFile != null) {
					design.sheetSource = new File(design.getOverlayFile(), "design." + design.getTimestamp() + SHEET_SUFFIX);
					try {
						// Same bound as for the cover, but checked against the design folder.
						// Nothing is copied from outside it.
						if (isWithin(design.getDesignFile(), srcFile) && design.copyTree(srcFile, design.sheetSource)) {
							design.sheetFile = new File(design.sheetSource, "template.xml");
							design.sheetImage = readImage(new File(design.sheetSource, "thumb.jpg"));
						}
					} catch (IOException e) {
						e.printStackTrace(System.err);
					}
					
					if (design.sheetSource == null) {
						markFailed();
						design.sheetImage = (BufferedImage)null;
						design.sheetSource = null;
					}
				}
			}
		}
		
		public void onElementText(String name, String body) {
			// Only text inside the design element is forwarded.
			if (name.equals(DIGITAL_DESIGN_TAG)) 
				forwardText(name, body);
		}
		
		public void onElementStart(String name, Attributes map) {
			// Each element start resets the status to ok before it is handled. Elements with any
			// other name are ignored.
			markOk();
			
			// 1. Digital design ...
			if (name.equals(DIGITAL_DESIGN_TAG))
				readDesign(map);
			
			// 2. Images borders ...
			else if (name.equals(design.borders.getTagName()))
				design.borders.loadElement(name, map, this);
			
			// 3. Captions style ...	
			else if (name.equals(design.captions.getTagName()))
				design.captions.loadElement(name, map, this);
			
			// 4. Template data ...
			else if (name.equals(TEMPLATE_TAG))
				readTemplate(map);
				
			// 5. Cover file reference ...
			else if (name.equals(COVER_TAG))
				readCover(map);
			
			// 6. Sheet file reference ...
			else if (name.equals(SHEET_TAG))
				readSheet(map);
			
			// 7. Service item ...
			else if (name.equals(SERVICE_TAG))
				readService(map);
		}
	}
}
