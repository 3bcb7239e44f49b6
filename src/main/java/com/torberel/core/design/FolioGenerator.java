/*
 * Turns a layout's image groups into portfolio pages and then into a lab order. collectImages or
 * prepareComponents fills the shared items list and zero-pads the page prefix and suffix.
 * generatePreview renders only the first cover and sheet as thumbnails. createPortfolio turns the
 * cover and every sheet into XML documents stored in the layout, and createOrder packs those
 * entries into an Order after an optional login check. One TemplateEditor is reused for every
 * page, so each page replaces its composite and canvas size before it is laid out.
 */
package com.torberel.core.design;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.TemplateEditor;
import com.torberel.client.album.flush.DigitalTemplatePanel;
import com.torberel.client.album.flush.Layer;
import com.torberel.client.album.flush.ImageSlot;
import com.torberel.client.album.flush.TextLayer2;
import com.torberel.client.group.ImageGroup;
import com.torberel.core.TorbeRelException;
import com.torberel.core.order.Order;
import com.torberel.core.studio.StudioProject;
import com.torberel.core.system.Workspace;
import com.torberel.core.ui.common.ProgressView;
import com.torberel.ui.LoginDialog;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ConnectionChecker;
import com.torberel.utils.CropMask;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ImageScaler;
import com.torberel.utils.Lab;
import com.torberel.utils.LoginService;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class FolioGenerator {
	private StudioProject studio = null;
	/**
	 * Set in init from the lab current at construction; the login methods read a lab from the
	 * studio's image project instead.
	 */
	private Lab settings = null;
	private Order order = null;
	/**
	 * Raw list of ComponentItem in group order, then image order within each group, which fixes
	 * the order of the sheets; collectImages and prepareComponents clear and refill it.
	 */
	private List items = null;
	/**
	 * Single editor shared by every cover and sheet; createFolio and createCompositeItem reset its
	 * canvas size and composite for each page.
	 */
	private TemplateEditor pageLayout = null;
	/**
	 * Copies of the layout's prefix and suffix with trailing zeros appended, consumed by
	 * buildPageName and buildPageSuffix.
	 */
	private volatile String pagePrefix = null,
			pageSuffix = null;
	
	protected StudioProject getStudio() {
		return studio;
	}

	protected TemplateEditor getPageLayout() {
		return pageLayout;
	}
	
	/**
	 * Pairs an image with the group it came from, so group captions can be filled for that image.
	 */
	class ComponentItem {
		ImageItem component;
		ImageGroup group;
		
		ComponentItem(ImageItem component, ImageGroup group) {
			assign(component, group);
		}
		
		private void assign(ImageItem component, ImageGroup group) {
			this.component = component;
			this.group = group;
		}
	}
	
	/**
	 * Holds one generated sheet and whether its template is exported rotated to suit the image
	 * orientation.
	 */
	class CompositeItem {
		DigitalTemplatePanel folio = null;
		/**
		 * Stays FALSE for designs whose spec is not primary, because only the primary branch can
		 * set it.
		 */
		Boolean flipped = Boolean.FALSE;
		
		CompositeItem(FolioLayout layout, FolioDesign design, ComponentItem componentItem) {
			if(design.getDesignSpec().isPrimary()) {
				double papr = design.getWidthPx() / design.getHeightPx();
				double ipar;
				// A finished design measures the image through its order crop mask, so the cropped
				// shape decides orientation rather than the full frame.
				if(design.isStateDone()) {
					CropMask cm = componentItem.component.getCropMaskFor(getStudio().getImageProject().getCurrentOrder());
					ipar = cm.getBoundsFor(componentItem.component.getRotatedSize()).getWidth() / cm.getBoundsFor(componentItem.component.getRotatedSize()).getHeight();
				} else {
					ipar = componentItem.component.getAspectRatio();
				}
				// Flips when page and image orientations differ: a page ratio of 0.8 (portrait)
				// with an image ratio of 1.5 (landscape) sets flipped, while two landscape ratios
				// leave it FALSE.
				if((papr != 1.0 && ipar != 1.0 && ((papr < 1.0 && ipar > 1.0))
						|| (papr > 1.0 && ipar < 1.0))) {
					flipped = Boolean.TRUE;
				}
			}
 		}
	}
	
	public FolioGenerator(StudioProject studio) throws TorbeRelException {
		Lab settings = ImageMain.instance.getCurrentLab();
		init(studio, settings);
	}

	private void init(StudioProject studio, Lab settings)
			throws TorbeRelException {
		this.studio = studio;
		this.settings = settings;
		this.items = new ArrayList();
		// The 600x600 size is only a starting canvas; every page sets its own size before it is
		// used.
		this.pageLayout = TemplateEditor.createTemplateEditor(
				ImageMain.instance, new Dimension(600, 600));
		if (pageLayout == null || items == null) {
			throw new TorbeRelException("FolioGenerator failed to construct...");
		}
	}

	public Order getOrder() {
		return order;
	}
	
	/**
	 * Trims len trailing zeros from the padded prefix and appends i, so names keep a fixed width:
	 * padded "P00" gives "P003" for 3 (len 0) and "P012" for 12 (len 1).
	 */
	private final String buildPageName(int i, int len) {
		StringBuffer sb = new StringBuffer(pagePrefix.substring(0, pagePrefix.length() - len));
		sb.append(i);
		return sb.toString();
	}

	private final String buildPageSuffix(int i, int len) {
		StringBuffer sb = new StringBuffer(pageSuffix.substring(0, pageSuffix.length() - len));
		sb.append(i);
		return sb.toString();
	}
	
	/**
	 * Saves the editor canvas, validates the folio, renders it and writes a JPEG at 0.95 quality
	 * to the folio's low-res file. Returns null when the folio is null, fails validation or
	 * renders nothing. Because img is assigned before the write, an image is still returned if
	 * writeJpeg throws.
	 */
	private BufferedImage renderImage(TemplateEditor pageLayout, DigitalTemplatePanel folio) {
		BufferedImage img = null;
		if(folio != null) {
			try {
				pageLayout.saveCanvasToDisk();
				if(validateFolio(folio)) {
					if((img = folio.renderFullImage()) != null) {
						ImageScaler.writeJpeg(img, folio.getLowResFile(), 0.95f);
					}
				}
			} catch(IOException ie) {
				ie.printStackTrace(System.err);
			} catch(Exception e) {
				e.printStackTrace(System.err);
			}
		}
		return img;
	}
	
	private DigitalTemplatePanel createFolio(String name, String desc, FolioLayout layout, FolioDesign design) {
		DigitalTemplatePanel folio =
			design.exportCoverTemplate(getPageLayout(), getStudio(), layout.getCanvasFile(), name, desc);
		if(folio != null) {
			// Canvas size is the design size in inches times 100, floored: an 8.5 by 11 inch
			// design gives 850 by 1100.
			getPageLayout().getCanvas().setCanvasSize(new Dimension((int)Math.floor(design.getWidthInches() * 100),
					(int)Math.floor(design.getHeightInches() * 100)));
			getPageLayout().setComposite(folio);
		}
		return folio;
	}
	
	/**
	 * Consumes one item from the given iterator for the first editable layer. Secondary designs
	 * keep drawing from the same iterator for the remaining layers, so the caller's iteration
	 * resumes after the last item placed. The iterator must have at least one item left.
	 */
	private CompositeItem createCompositeItem(String name, String desc, FolioLayout layout, FolioDesign design, Iterator items) {
		ComponentItem componentItem = (ComponentItem)items.next();
		CompositeItem folioItem = new CompositeItem(layout, design, componentItem);
		// Primary sheets are named after their image rather than the generated page name.
		if(design.getDesignSpec().isPrimary()) {
			name = componentItem.component.getName();
		}
		folioItem.folio =
			design.exportSheetTemplate(folioItem.flipped, getPageLayout(), getStudio(), layout.getCanvasFile(), name, desc);
		if(folioItem.folio != null) {
			getPageLayout().getCanvas().setCanvasSize(new Dimension((int)Math.floor(folioItem.folio.getTemplateWidth() * 100),
					(int)Math.floor(folioItem.folio.getTemplateHeight() * 100)));
			getPageLayout().setComposite(folioItem.folio);
			List editAreas =
				folioItem.folio.getEditableLayers();
			// Sorting with the layer comparator fixes which layer receives the first item and the
			// order in which the rest are filled.
			Collections.sort(editAreas, new Layer.LayerComparator());
			Iterator layerItr = editAreas.iterator();
			// The exported template must have at least one editable layer, or next() throws.
			Layer firstLayer = (Layer)layerItr.next();
			layoutComponent(design, firstLayer, componentItem);
			
			if(design.isImageBorders()) {
				firstLayer.getFirstArea().setBorderWidth(design.getBorders().getSize());
				firstLayer.getFirstArea().setBorderColor(design.getBorders().getColor());
			}
			
			if(design.isImageCaption()) {
				firstLayer.createMaskLayer(design.getCaptions(), 1);
				if(design.isGroupCaption()) {
					firstLayer.refreshMaskWith(componentItem.component, componentItem.group);
				}
			}
			
			if(design.getDesignSpec().isSecondary()) {
				// Fills layers until either layers or items run out. With 4 layers and 10 items,
				// successive calls fill 4, 4 and then 2 layers.
				Iterator componentItems = items;
				while(layerItr.hasNext() && componentItems.hasNext()) {
					Layer nextLayer = (Layer)layerItr.next();
					ComponentItem nextItem = (ComponentItem)componentItems.next();
					layoutComponent(design, nextLayer, nextItem);
					if(design.isImageBorders()) {
						nextLayer.getFirstArea().setBorderWidth(design.getBorders().getSize());
						nextLayer.getFirstArea().setBorderColor(design.getBorders().getColor());
					}
					if(design.isImageCaption()) {
						nextLayer.createMaskLayer(design.getCaptions(), 1);
						if(design.isGroupCaption()) {
							nextLayer.refreshMaskWith(nextItem.component, nextItem.group);
						}
					}
				}
				// Layers left without an image, such as the two spare layers on that last sheet,
				// are removed from the sheet.
				while(layerItr.hasNext()) {
					folioItem.folio.removeLayerImpl((Layer)layerItr.next(), false);
				}
			}
		}
		return folioItem;
	}
	
	/**
	 * Needs items filled by collectImages or prepareComponents; with an empty list nothing is
	 * built and false is returned. Each stage runs only when prog.updateRunning on its condition
	 * returns true. The login check is skipped when the layout reports idle.
	 */
	public boolean createOrder(FolioLayout layout, FolioDesign design, ProgressView prog) {
		boolean aok = false;
		if(items.size() > 0) {
			try {
				order = new Order(layout.getOrderKey(),
						          layout.getPagePrefix(),
						          layout.getIden(),
						          getPageLayout(),
						          getStudio());
				if(prog.updateRunning(order != null
				          && (layout.isIdle() || verifyLogin(prog, layout)))) {
					prog.showStatus("Preparing order - inspecting images");
					prog.startProgress(layout.getImageItemCount());
					if(prog.updateRunning(order.inspectImages(prog, layout, design)
							&& order.checkLayout(layout))) {
						prog.showStatus("Creating order - compressing images");
						prog.startProgress(layout.getImageItemCount());
						// Design entries hold either a page Document keyed by its page name or an
						// ImageItem, and each kind goes to its own Order method.
						Iterator entries = layout.getDesignEntries();
						Map.Entry nextEntry;
						while(prog.isRunning() && entries.hasNext()) {
							if((nextEntry = (Map.Entry)entries.next()).getValue()
									instanceof Document) {
								order.addDocument(prog, layout,
										(String)nextEntry.getKey(),
										(Document)nextEntry.getValue());
							} else {
								order.addImage(prog, layout, (ImageItem)nextEntry.getValue());
							}
						}
					}
					// Submission happens only if the user has not stopped the progress view during
					// the stages above.
					aok = prog.isRunning() && order.submit(prog, layout, design);
				}
			} catch(OutOfMemoryError oome) {
				if(order != null)
					order.discard();
				oome.printStackTrace(System.err);
				throw oome;
			} catch (TorbeRelException le) {
				aok = false;
				le.printStackTrace(System.err);
			} catch(IOException ie) {
				aok = false;
				ie.printStackTrace(System.err);
			}
			// A successful order is attached to the layout; any failure discards it, and the
			// running flag is cleared either way.
			if(aok) {
				layout.attachOrder(order);
			} else {
				if (order != null)
					order.discard();
			}
			prog.updateRunning(false);
		}
		return aok;
	}
	
	/**
	 * Builds thumbnails of the cover (page 0) and the first sheet only, using prepareComponents so
	 * no image files are located or downloaded. The design's preview images are set only when
	 * every attempted page rendered.
	 */
	public boolean generatePreview(
		FolioLayout layout, FolioDesign design, ProgressView prog) {
		int i = 0;
		boolean aok = false;
		BufferedImage coverPrev = null,
		              sheetPrev = null;
		if(prepareComponents(layout, design)) {
			DigitalTemplatePanel coverFolio = null;
			CompositeItem sheetFolio = null;
			int pnum = i,
			    pdig = 0;
			if(design.hasCover()) {
				try {
					coverFolio = 
						createFolio(buildPageName(i, pdig), buildPageSuffix(i, pdig), layout, design);
					if(coverFolio != null) {
						coverPrev = renderImage(getPageLayout(), coverFolio);
						if(coverPrev != null) {
							layout.saveCoverThumb(coverPrev);
							coverFolio.setModified(false);
							++pnum;
							prog.updateProgress(pnum);
							// The folio's working directory is deleted once its thumbnail is
							// saved.
							Workspace.deleteRecursively(coverFolio.getDirectory());
						}
					}
				} catch(IOException ie) {
					coverPrev.flush();
					coverPrev = null;
					ie.printStackTrace(System.err);
				}
				coverFolio = null;
				aok = (coverPrev != null);
			}
			// The sheet preview is attempted only if there is no cover or the cover rendered.
			if(aok || !design.hasCover()) {
				try {
					sheetFolio =
						createCompositeItem(buildPageName(pnum, pdig), buildPageSuffix(pnum, pdig), layout, design, items.iterator());
					if(sheetFolio != null) {
						sheetPrev = renderImage(getPageLayout(), sheetFolio.folio);
						if(sheetPrev != null) {
							layout.saveSheetThumb(sheetPrev);
							sheetFolio.folio.setModified(false);
							prog.updateProgress(pnum);
							++pnum;
							pdig = countDigits(pnum);
							Workspace.deleteRecursively(sheetFolio.folio.getDirectory());
						}
					}
					aok = (sheetPrev != null);
					sheetFolio = null;
				} catch (IOException ie) {
					ie.printStackTrace(System.err);
				}
			}
			if(aok) {
				// With no cover, coverPrev is still null, so the cover image is set to null.
				design.setCoverImage(coverPrev);
				design.setSheetImage(sheetPrev);
			}
		}
		return aok;
	}
	
	/**
	 * Locates or downloads every image first, then builds the cover as page 0 and one sheet per
	 * call to createCompositeItem until items run out. Each page becomes an XML document
	 * registered in the layout under its page name. Returns whether the progress view is still
	 * running, which is false after a cancel or a failed step.
	 */
	public boolean createPortfolio(FolioLayout layout, FolioDesign design, ProgressView prog) {
		int i = 0;
		if(collectImages(prog, layout, design)) {
			DigitalTemplatePanel coverFolio = null;
			CompositeItem sheetFolio = null;
			Document doc = null;
			int pnum = i,
			    pdig = 0;
			Iterator itemItr = null;
			prog.showStatus("Creating portfolio...");
			prog.startProgress(layout.getSheetCount());
			if(design.hasCover()) {
				String name = buildPageName(i, pdig),
				       desc = buildPageSuffix(i, pdig);
				prog.setProgressText("Cover");
				coverFolio =
					createFolio(name, desc, layout, design);
				if(prog.updateRunning(coverFolio != null && validateFolio(coverFolio))) {
					doc = buildDocument(getPageLayout(), coverFolio, name);
					if(prog.updateRunning(doc != null)) {
						// Covers are never flipped, so FALSE is recorded as their orientation.
						layout.putDesign(name, doc, Boolean.FALSE);
						prog.updateProgress(pnum);
						++pnum;
					}
				}
				coverFolio = null;
			}
			itemItr = items.iterator();
			while(prog.isRunning() && itemItr.hasNext()) {
				// Sheets are labelled from 1: with a cover pnum is already 1 for the first sheet,
				// without one pnum is 0 and 1 is added.
				prog.setProgressText(
					new StringBuffer("Sheet ").append((design.hasCover() ? pnum : (pnum + 1))).toString());
				String nameStr = buildPageName(pnum, pdig);
				sheetFolio=
					createCompositeItem(nameStr,
							buildPageSuffix(pnum, pdig),
							layout, design, itemItr);
				if(prog.updateRunning(sheetFolio != null && validateFolio(sheetFolio.folio))) {
					doc = buildDocument(getPageLayout(), sheetFolio.folio, nameStr);
					if(prog.updateRunning(doc != null)) {
						// The sheet's flip flag is stored with its document so the layout knows
						// the page is rotated.
						layout.putDesign(nameStr, doc, sheetFolio.flipped);
						prog.updateProgress(pnum);
						++pnum;
						// pdig grows with pnum, so at 10 one zero is trimmed and names keep their
						// width.
						pdig = countDigits(pnum);
					}
				}
				sheetFolio = null;
			}
		}
		return prog.isRunning();
	}

	/**
	 * Runs only for a layout reporting done, otherwise it just returns the running state. It pads
	 * the page prefix and suffix, resolves each cover and group image to a file and records it in
	 * the layout. It returns whether the progress view is still running.
	 */
	private boolean collectImages(ProgressView prog, FolioLayout layout, FolioDesign design) {
		if(layout != null && layout.isDone()) {
			// Appends one zero per digit of the sheet count (countDigits plus one): 25 sheets give
			// two zeros, 100 sheets three.
			int i = 0, pgd = countDigits(layout.getSheetCount());
			items.clear();
			pagePrefix = new String(layout.getPagePrefix());
			pageSuffix = new String(layout.getPageSuffix());
			while(i <= pgd) {
				pagePrefix = new StringBuffer(pagePrefix).append("0").toString();
				pageSuffix = new StringBuffer(pageSuffix).append("0").toString();
				++i;
			}
			prog.showStatus("Preparing portfolio - collecting images");
			prog.startProgress(layout.getSheetCount());
			ImageGroup ig = null;
			Iterator igItr      = null,
                     itemItr    = null;
			ImageItem item = null;
			// Cover pictures are registered in the layout so the order includes them, but they are
			// not added to items and never fill sheets.
			if(design.hasCover()) {
				DigitalTemplatePanel coverPanel =
					design.createCoverTemplate(getPageLayout(), getStudio());
				List covEleItr = coverPanel.getElements();
				Iterator coverItr = covEleItr.iterator();
				ImageSlot eleNxt;
				while(coverItr.hasNext()) {
					if((eleNxt = (ImageSlot)coverItr.next()).hasPicture()) {
						item = eleNxt.getPicture();
						// A local page is looked up on disk and a remote one is fetched; a null
						// file clears the running flag through updateRunning.
						if(prog.isRunning() && getStudio().isLocalPage(item)) {
							prog.setProgressText(item.getName());
							File f = getStudio().locatePageFile(item, prog);
							if(prog.updateRunning(f != null)) {
								item.setOriginalFile(f);
							}
						}
						if(prog.isRunning() && getStudio().isRemotePage(item)) {
							prog.setProgressText(item.getName());
							File f = getStudio().getRemoteFile(item, prog);
							if(prog.updateRunning(f != null)) {
								item.setOriginalFile(f);
							}
						}
						layout.putItem(item.getKey(), item);
					}
				}
				prog.updateProgress(prog.getProgressValue());
			}
			
			igItr = layout.iterateGroups();
			while(igItr.hasNext()) {
				ig = (ImageGroup)igItr.next();
				itemItr = ig.getImages().iterator();
				while(prog.isRunning() && itemItr.hasNext()) {
					item = (ImageItem)itemItr.next();
					if(prog.isRunning() && getStudio().isLocalPage(item)) {
						prog.setProgressText(item.getName());
						File f = getStudio().locatePageFile(item, prog);
						if(prog.updateRunning(f != null))
							item.setOriginalFile(f);
					}
					if(prog.isRunning() && getStudio().isRemotePage(item)) {
						prog.setProgressText(item.getName());
						File f = getStudio().getRemoteFile(item, prog);
						if(prog.updateRunning(f != null))
							item.setOriginalFile(f);
					}
					// Trashed images still have their files resolved above but are left out of
					// items and the layout.
					if(!item.isTrashed()) {
						items.add(new ComponentItem(item, ig));
						layout.putItem(item.getKey(), item);
					}
				}
				prog.updateProgress(prog.getProgressValue());
			}
		}
		return prog.isRunning();
	}
	
	/**
	 * Preview counterpart of collectImages: same padding and item collection, but no file lookup,
	 * no progress updates, and a layout with zero sheets returns false.
	 */
	private boolean prepareComponents(FolioLayout layout, FolioDesign design) {
		boolean aok = false;
		if(layout != null && layout.getSheetCount() > 0) {
			pagePrefix = new String(layout.getPagePrefix());
			pageSuffix = new String(layout.getPageSuffix());
			int i = 0,
			    pgd = countDigits(layout.getSheetCount());
			while(i <= pgd) {
				pagePrefix = new StringBuffer(pagePrefix).append("0").toString();
				pageSuffix = new StringBuffer(pageSuffix).append("0").toString();
				++i;
			}
			items.clear();
			Iterator groupItr = null,
			         imageItr = null;
			ImageGroup grp = null;
			groupItr = layout.iterateGroups();
			while(groupItr.hasNext()) {
				grp = (ImageGroup)groupItr.next();
				imageItr = grp.getImages().iterator();
				while(imageItr.hasNext()) {
					ImageItem img = (ImageItem)imageItr.next();
					if(!img.isTrashed()) {
						items.add(new ComponentItem(img, grp));
					}
				}
			}
			aok = (pagePrefix != null && pageSuffix != null);
		}
		return aok;
	}
	
	/**
	 * Places one image into a layer's first slot. It picks or creates a crop mask, then either
	 * adjusts the crop to the frame (design state set) or resizes the frame to the image's aspect
	 * ratio.
	 */
	private void layoutComponent(
			FolioDesign design, Layer panelLayer, ComponentItem componentItem) {
		ImageSlot pic = panelLayer.getFirstArea();
		CropMask cropSet = null;
		// Finished designs reuse the crop already saved for the current order; otherwise a
		// full-frame mask (0,0 to 1,1) in mode 5 is created and added to the image.
		if (design.isStateDone()) {
			cropSet = componentItem.component
					.getCropMaskFor(getStudio().getImageProject().getCurrentOrder());
		} else {
			cropSet = new CropMask(new Rectangle2D.Double(0, 0, 1, 1), 0, 0);
			cropSet.setMode(5);
			componentItem.component.addCropMask(cropSet, false);
		}
		Rectangle2D area = panelLayer.getDisplayBounds();
		Dimension targ = componentItem.component.getRotatedSize();
		double lar = area.getWidth() / area.getHeight(),
		brel = targ.getWidth() / targ.getHeight();
		Rectangle2D layerBounds = panelLayer.getDisplayBounds();
		Rectangle2D.Double layerNewBounds =
			new Rectangle2D.Double(layerBounds.getX(), layerBounds.getY(),
					layerBounds.getWidth(), layerBounds.getHeight());
		if(design.isStateSet()) {
			// The layer aspect ratio and rotated image size are passed to CropMask.fitToSize to
			// adjust the crop, and the frame keeps its original bounds.
			CropMask.fitToSize(lar, 1.0, new double[] {targ.getWidth(), targ.getHeight()}, cropSet, true);
			panelLayer.setDisplayBounds(layerBounds);
		} else {
			// maintain picture-frame aspect ratio
			if(brel >= 1.0) {
				double newWidth = layerBounds.getWidth();
				double newHeight = newWidth / brel;
				layerNewBounds.setRect(
						layerBounds.getX(),
						layerBounds.getY() + (layerBounds.getHeight() - newHeight) / 2.0,
						newWidth,
						newHeight);
			} else {
				double newHeight = layerBounds.getHeight();
				double newWidth = newHeight * brel;
				layerNewBounds.setRect(
						layerBounds.getX() + (layerBounds.getWidth() - newWidth) / 2.0,
						layerBounds.getY(),
						newWidth,
						newHeight);
			}
			panelLayer.setDisplayBounds(layerNewBounds);
		}
		pic.setCropSet(cropSet);
		pic.setPicture(componentItem.component);
	}
	
	/**
	 * Makes three full passes over the layers: refresh shadows, reset the first area's shape, then
	 * write mask files, skipping text layers in the last two. Each pass finishes for every layer
	 * before the next begins. Any exception makes the result false; a null folio returns true.
	 */
	private boolean validateFolio(DigitalTemplatePanel folio) {
		boolean oof = true;
		if(folio != null) {
			Iterator layers = null;
			try {
				layers = folio.getLayers().iterator();
				while(oof && layers.hasNext()) {
					Layer lyr = (Layer)layers.next();
					if(lyr.getShadow() != null) {
						lyr.getShadow().refreshShadow();
					}
				}
				layers = folio.getLayers().iterator();
				while(oof && layers.hasNext()) {
					Layer lyr = (Layer)layers.next();
					if(!(lyr instanceof TextLayer2)) {
						lyr.getFirstArea().resetShape();
					}
				}
				layers = folio.getLayers().iterator();
				while(oof && layers.hasNext()) {
					Layer lyr = (Layer)layers.next();
					if(!(lyr instanceof TextLayer2)) {
						lyr.writeMaskFile();
					}
				}
			} catch(Exception e) {
				oof = false;
				e.printStackTrace(System.err);
			}
		}
		return oof;
	}
	
	/**
	 * Renames the panel to the page name before serializing it, so the XML carries that name.
	 * Returns null if serialization throws.
	 */
	private Document buildDocument(
			TemplateEditor pageLayout, DigitalTemplatePanel coverPanel, String name) {
		Document doc = null;
		if(coverPanel != null) {
			try {
				coverPanel.setName(name);
				doc = coverPanel.toXml(true, true);
				coverPanel.setModified(false);
			} catch(IOException ie) {
				ie.printStackTrace(System.err);
			} catch(ParserConfigurationException pce) {
				pce.printStackTrace(System.err);
			}
		}
		return doc;
	}
	
	/** Tells the user that the login could not be checked because the server was not reached. */
	private void showConnectionError(ProgressView prog, IOException ie) {
		ie.printStackTrace(System.err);
		DialogUtils.showMessage(prog.getParentFrame(),
				"<html>Could not connect to the server to check your login.",
				"Could not connect to server",
				JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Login is checked only when the current lab requires it or the app is in trial mode. When
	 * isConnected reports false, aok stays true and the order goes ahead. An unreachable lab
	 * server shows a warning and returns false.
	 */
	protected boolean verifyLogin(ProgressView prog, FolioLayout layout) throws IOException {
		boolean aok = true;
		boolean canLog = (ImageMain.instance.getCurrentLab().requiresLogin() || ImageMain.instance.isTrialMode());
		if(canLog && ConnectionChecker.isConnected(prog.getParentFrame())) {
			if(ConnectionChecker.isReachable(AppSettings.labServerUrl)) {
				String lkey = fetchLoginStatus(prog);
				// A "decline" or "error" status leads to a password-only login; any other value is
				// passed on as the key for a keyed login.
				if(lkey.equals("decline") || lkey.equals("error")) {
					aok = promptLogin(prog);
				} else {
					aok = checkServerLogin(prog, lkey);
				}
			} else {
				DialogUtils.showMessage(prog.getParentFrame(),
				"<html>Could not connect to the Acme Imaging server to validate <p>" +
				"your password. Please try again in a couple of <p>minutes. If this problem persists, please notify <p>" +
				"Acme Imaging of this problem.<p>",
				"Could not connect to server",
				JOptionPane.WARNING_MESSAGE);
				aok = false;
			}
		}
		return aok;
	}
	
	/**
	 * Returns the first element of the status response, or "error" if the request throws
	 * IOException; the response must contain at least one element.
	 */
	private String fetchLoginStatus(ProgressView prog) throws IOException {
		Lab settings = getStudio().getImageProject().getLab();
		String lkey = "error";
		try {
			ArrayList resp = LoginService.fetchStatus(settings.getServerUrl());
			lkey = (String)resp.get(0);
		} catch(IOException ie) {
			lkey = "error";
		}
		return lkey;
	}
	
	/**
	 * Uses saved credentials unless both account and password are blank or the password is not
	 * remembered, in which case the dialog is shown first. Only the password is sent to the
	 * server. The user is asked again until the server answers "accept" (any case), the dialog is
	 * cancelled or the progress view stops.
	 */
	private boolean promptLogin(ProgressView prog) throws IOException {
		Lab settings = getStudio().getImageProject().getLab();
		String user = settings.getAccountNumber();
		settings.loadCredentials();
		String pass = AppSettings.getSavedLogin();
		if(pass == null)
			pass = "";
		boolean rmmbr = settings.isRememberPassword();
		boolean aok = false, offspr = false;
		if(("".equals(user) && "".equals(pass)) || !rmmbr) {
			offspr = true;
			// Remember-password is switched on before the dialog so it opens with that box
			// preselected.
			settings.setRememberPassword(true);
			LoginDialog lde = showLoginDialog(prog, settings, pass, null, false, false);
			if(lde == null || lde.isCancelled()) {
				return false;
			}
			pass = lde.getPassword();
			user = lde.getAccountNumber();
		}
		ArrayList res = null;
		try {
			res = LoginService.checkLogin(
					settings.getServerUrl(),
					pass);
		} catch(IOException ie) {
			showConnectionError(prog, ie);
		}
		if (res != null && res.size() > 0 && "accept".equalsIgnoreCase((String)res.get(0))) {
			aok = true;
		}
		while(prog.isRunning() && !aok) {
			LoginDialog dlgg = showLoginDialog(prog, settings, pass,
					(offspr ? "<html><font color=red>Login incorrect. Please try again." : null),
					false, false);
			if(dlgg == null || dlgg.isCancelled()) {
				return false;
			}
			pass = dlgg.getPassword();
			String offspr2 = dlgg.getAccountNumber();
			offspr = true;
			res = null;
			try {
				// Connection failures during retries are swallowed and count as a rejection.
				res = LoginService.checkLogin(
						settings.getServerUrl(),
						pass);
			} catch(IOException ie) {}
			if (res != null && res.size() > 0 && "accept".equalsIgnoreCase((String)res.get(0))) {
				aok = true;
			}	
		}
		return aok;
	}
	
	/**
	 * Same flow as promptLogin, but it sends the status key, account number and password, and its
	 * dialogs are modal and also update the saved login. Each retry uses the account number typed
	 * in the latest dialog.
	 */
	private boolean checkServerLogin(ProgressView prog, String lkey) throws IOException {
		Lab settings = getStudio().getImageProject().getLab();
		String user = settings.getAccountNumber();
		settings.loadCredentials();
		String pass = AppSettings.getSavedLogin();
		if(pass == null) {
			pass = "";
		}
		boolean rmmbr = settings.isRememberPassword();
		boolean aok = false, offspr = false;
		if(("".equals(user) && "".equals(pass)) || !rmmbr) {
			offspr = true;
			settings.setRememberPassword(true);
			LoginDialog lde = showLoginDialog(prog, settings, pass, null, true, true);
			if(lde == null || lde.isCancelled()) {
				return false;
			}
			pass = lde.getPassword();
			user = lde.getAccountNumber();
		}
		ArrayList res = null;
		try {
			res = LoginService.requestLoginWithPassword(
					lkey,
					user,
					pass);
		} catch(IOException ie) {
			showConnectionError(prog, ie);
		}
		if (res != null && res.size() > 0 && "accept".equalsIgnoreCase((String)res.get(0))) {
			aok = true;
		}
		while(prog.isRunning() && !aok) {
			LoginDialog dlgg = showLoginDialog(prog, settings, pass,
					(offspr ? "<html><font color=red>Login incorrect. Please try again." : null),
					true, true);
			if(dlgg == null || dlgg.isCancelled()) {
				return false;
			}
			pass = dlgg.getPassword();
			String offspr2 = dlgg.getAccountNumber();
			offspr = true;
			res = null;
			try {
				res = LoginService.requestLoginWithPassword(
						lkey,
						offspr2,
						pass);
			} catch(IOException ie) {}
			if (res != null && res.size() > 0 && "accept".equalsIgnoreCase((String)res.get(0))) {
				aok = true;
			}
		}
		return aok;
	}
	
	/**
	 * Runs the dialog through SwingUtilities.invokeAndWait, so it must be called from a thread
	 * other than the event dispatch thread. If that call fails, an error message is shown and null
	 * is returned. The title argument is the message line shown in the dialog.
	 */
	protected LoginDialog showLoginDialog(ProgressView prog,
			Lab settings, String pass, String title, boolean lkey, boolean modal) {
		LoginDialog lde = new LoginDialog(pass, title, prog.getParentFrame(),
				settings, settings.isRememberPassword(), true, modal);
		try {
			SwingUtilities.invokeAndWait(lde);
		} catch(Exception e) {
			DialogUtils.showMessage((Component)ImageMain.instance,
					(Object)("<html>There was a problem creating your order. " +
					"<p>Please restart the application and try again."),
					"Could Not Create Order!",
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
		if(!lde.isCancelled()) {
			// The password is stored only when the user chose to remember it; otherwise an empty
			// string is saved.
			settings.setAccountPassword(
					(lde.isRemembered() ? lde.getPassword() : ""));
			settings.setAccountNumber(lde.getAccountNumber());
			settings.setRememberPassword(lde.isRemembered());
			settings.save();
			// Only keyed logins (lkey true) also save the password to the application-wide saved
			// login.
			if(lkey) {
				AppSettings.setSavedLogin(lde.isRemembered() ? lde.getPassword() : "");
			}
			AppSettings.save();
		}		
		return lde;
	}
	
	/**
	 * Returns the digit count minus one: 7 gives 0, 25 gives 1, 100 gives 2; zero and negative
	 * values give 0.
	 */
	int countDigits(int i) {
		int d = 0;
		while(i > 9) {
			i /= 10;
			++d;
		}
		return d;
	}
}
