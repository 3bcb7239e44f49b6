/*
 * Mouse handling for an InteractivePageView. In design mode a double-click opens the crop editor
 * for the clicked image, or the layout chooser on empty space. Popup triggers and control-clicks
 * open the page menu, and in touch mode a press held for 400 ms opens it too.
 */
package com.torberel.client.album;

import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PageViewMouseListener extends MouseAdapter {
	final InteractivePageView view;

	PageViewMouseListener(InteractivePageView view) {
		this.view = view;
	}

	public void mouseClicked(MouseEvent e) {
		// A location without an image does nothing; only a click outside every location opens the
		// layout chooser.
		if (e.getClickCount() == 2 && this.view.album.mainFrame.getToolPanel().isDesignMode()) {
			String location = this.view.locationAt(e.getPoint());
			if (location != null) {
				if (this.view.imagesByLocation.containsKey(location)) {
					// The location's crop set id selects which of the photo's crop masks the
					// editor loads.
					Long cropSetId = (Long) this.view.cropSetIds.get(location);
					CropMask cropMask = ((ImageItem) this.view.imagesByLocation.get(location)).findCropById(cropSetId);
					this.view.album.mainFrame.getToolPanel().getCropEditor().setUp((ImageItem) this.view.imagesByLocation.get(location), cropMask, InteractivePageView.designPanelOf(this.view));
				}
			} else {
				this.view.selectPageLayout();
			}
		}

	}

	public void mouseReleased(MouseEvent e) {
		// && binds tighter than ||, so a popup trigger always opens the menu while a control-click
		// does so only when no drag is running; both press and release are checked because
		// platforms report the trigger on either one.
		if (e.isPopupTrigger() || e.isControlDown() && !this.view.dragging) {
			this.view.showPopupMenu(e);
		}

		// Clearing pressed here is what cancels a pending long-press menu.
		this.view.pressed = false;
	}

	public void mousePressed(MouseEvent evt) {
		if (evt.isPopupTrigger() || evt.isControlDown() && !this.view.dragging) {
			this.view.showPopupMenu(evt);
		} else {
			this.view.pressed = true;
			if (AppSettings.touchMode) {
				// A long press opens the popup menu.
				(new Thread(new Runnable() {
					final PageViewMouseListener listener;
					private final MouseEvent pressEvent;

					{
						this.listener = PageViewMouseListener.this;
						this.pressEvent = evt;
					}

					public void run() {
						try {
							Thread.sleep(400L);
						} catch (Exception ex) {
							System.err.println("COULD NOT SLEEP " + ex);
						}

						// After the 400 ms wait the menu opens only if the button is still down
						// and no drag began, so a short tap or a drag shows nothing.
						if (this.listener.view.pressed && !this.listener.view.dragging) {
							this.listener.view.showPopupMenu(this.pressEvent);
							this.listener.view.repaint();
						}

					}
				})).start();
			}
		}

	}
}
