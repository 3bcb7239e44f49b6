package com.torberel.core.design;

import java.util.Set;

/**
 * An abstract editing task for making layout changes to a design.
 */
public abstract class DesignTask {
	// Worker thread for the task.
	Thread worker = null;
		/**
		 * Start the page design editing task.
		 */
		public abstract void start();
		/**
		 * Pause the page design editing task.
		 */
		public abstract void pause();
		/**
		 * Check whether work has started.
		 */
		protected abstract boolean isStarted();
		/**
		 * Stop the work of the task.
		 * @return true if the task was stopped without problems
		 */
		protected abstract boolean stopWork();
		/**
		 * Stops the work if the task is active.
		 * @param bWait wait for work to finish
		 * @return true if the work was stopped without problems
		 */
		public boolean cancelIfActive(boolean bWait) {
			// Stop the work, then optionally wait for the worker thread to finish.
			boolean bResult = true;
			if (isActive()) {
				bResult = stopWork();
				Thread t = worker;
				if (bWait && t != null && t != Thread.currentThread()) {
					try {
						t.join();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
			// True unless stopping the work reported a problem.
			return bResult;
		}
		/**
		 * Check if the page layout is complete.
		 */
		public abstract boolean isDone();
		/**
		 * Check that the folio has been sized and calibrated.
		 */
		public abstract boolean isValid();
		/**
		 * Check that there is some work to save.
		 */
		public abstract boolean canSave();
		/**
		 * Check that there is some work to undo.
		 */
		public abstract boolean canUndo();
		/**
		 * Check that there is some work to redo.
		 */
		public abstract boolean canRedo();
		/**
		 * Check if the page layout is being edited.
		 */
		public abstract boolean isActive();
		/**
		 * Gets a set of preview design names.
		 */
		public abstract Set getViews();
		/**
		 * Gets a set of template design names.
		 */
		public abstract Set getTemplates();
		/**
		 * Gets the layout indexed by a design name.
		 * @param id design name (or null)
		 */
		public abstract ProductBase getLayout(String id);
		/**
		 * Gets a design indexed by name.
		 * @param id design name (or null)
		 */
		public abstract ProductBase getDesignByName(String id);
		/**
		 * Gets a design preview indexed by name.
		 * @param id design name (or null)
		 */
		public abstract DesignBase getPreviewFor(String id);
		/**
		 * Gets a design thumbnail indexed by name.
		 * @param id design name (or null)
		 */
		public abstract DesignBase getThumbnail(String id);
		/**
		 * Adds a design layout.
		 * @param layer design layout to add
		 */
		public abstract boolean addLayout(ProductBase layer);
		/**
		 * Adds a design preview.
		 * @param preview design preview to add
		 */
		public abstract boolean addPreview(DesignBase preview);
		/**
		 * Renders the cover and first sheet previews of the current product.
		 */
		public abstract void startPreview();
		/**
		 * Lays out the pages of the current product.
		 */
		public abstract void startLayout();
		/**
		 * Builds the order of the laid out pages.
		 */
		public abstract void startOrders();
		/**
		 * Uploads the laid out pages to the lab.
		 */
		public abstract void startUpload();
		/**
		 * Stops the running work.
		 */
		public abstract void cancel();
}
