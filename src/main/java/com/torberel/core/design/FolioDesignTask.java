package com.torberel.core.design;

import com.torberel.client.ImageProject;
import com.torberel.core.TorbeRelException;
import com.torberel.core.studio.StudioApplication;
import com.torberel.core.studio.StudioProject;
import com.torberel.core.system.LabSystem;
import com.torberel.core.ui.WizardPane;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

/**
 * The folio design task of a project: it keeps the project's proof products (one folder each
 * under "Folios" in the project folder), shows the five-step wizard in its own frame and runs the
 * generator's preview, layout and order work on a worker thread, reporting back to the wizard on
 * the event thread.
 */
public class FolioDesignTask extends DesignTask {
	private LabSystem lab;
	private ImageProject project;
	private File folioDir;
	private FolioGenerator generator;
	private WizardPane frame;
	private FolioDesignWizard wizard;
	// Products by name, and the one the wizard works on.
	private Map layouts = new TreeMap();
	private FolioLayout current = null;

	public FolioDesignTask(StudioApplication application, ImageProject project) throws TorbeRelException {
		StudioProject studio = new StudioProject(project);
		this.project = project;
		lab = application.getLab(project.getLab().getLabId());
		folioDir = new File(project.getProjectDir(), "Folios");
		generator = new FolioGenerator(studio);
		File[] dirs = folioDir.listFiles();
		for (int i = 0; dirs != null && i < dirs.length; i++) {
			try {
				addLayout(new FolioLayout(lab, project, this, dirs[i], new File(dirs[i], "work")));
			} catch (IOException e) {
				e.printStackTrace(System.err);
			}
		}
		frame = new WizardPane("Folio Design");
		wizard = new FolioDesignWizard(frame.contentListener, this, frame, frame, lab.getFolioCatalog(), studio);
		frame.setPage(wizard);
		frame.setMainSize(760, 620);
		frame.buildHelpPane(360, 620);
	}

	public void start() {
		frame.showOnEdt();
	}

	public void pause() {
		stopWork();
	}

	protected boolean isStarted() {
		return worker != null;
	}

	/**
	 * The generator stops at its next check of the frame's running flag.
	 */
	protected boolean stopWork() {
		frame.updateRunning(false);
		return true;
	}

	/**
	 * Saves every product; the wizard calls this when it closes.
	 */
	public boolean isDone() {
		boolean done = true;
		for (Iterator it = layouts.values().iterator(); it.hasNext();)
			done &= save((FolioLayout) it.next());
		return done;
	}

	public boolean isValid() {
		return current != null && current.isReady();
	}

	public boolean canSave() {
		return current != null && current.isDone();
	}

	public boolean canUndo() {
		return false;
	}

	public boolean canRedo() {
		return false;
	}

	public boolean isActive() {
		return worker != null && worker.isAlive();
	}

	public Set getViews() {
		return layouts.keySet();
	}

	public Set getTemplates() {
		return layouts.keySet();
	}

	/**
	 * Makes a new product in its own folder under the project's "Folios" folder.
	 */
	public ProductBase getLayout(String id) {
		File dir = new File(folioDir, id);
		File work = new File(dir, "work");
		work.mkdirs();
		current = new FolioLayout(lab, project, this, id);
		current.setCanvasFile(dir);
		current.setDesignFile(work);
		current.getDocument().setName(id);
		current.getDocument().setCanvasFile(dir);
		current.getDocument().setDesignFile(dir);
		current.getDocument().setOverlayFile(work);
		addLayout(current);
		return current;
	}

	public ProductBase getDesignByName(String id) {
		current = (FolioLayout) layouts.get(id);
		return current;
	}

	/**
	 * A null name gives the design for a new product.
	 */
	public DesignBase getPreviewFor(String id) {
		if (id == null)
			return new FolioDesign(lab, "");
		return getThumbnail(id);
	}

	public DesignBase getThumbnail(String id) {
		return ((ProductBase) layouts.get(id)).design;
	}

	public boolean addLayout(ProductBase layer) {
		return layouts.put(layer.getName(), layer) == null;
	}

	/**
	 * Designs belong to their products, so there is nothing to add on its own.
	 */
	public boolean addPreview(DesignBase preview) {
		return false;
	}

	public void startPreview() {
		final FolioLayout layout = current;
		work(new Runnable() {
			public void run() {
				generator.generatePreview(layout, layout.getDocument(), frame);
				report(new Runnable() {
					public void run() {
						wizard.onOrderCancelled();
					}
				});
			}
		});
	}

	/**
	 * Lays out the pages; in save mode the order file is written too.
	 */
	public void startLayout() {
		final FolioLayout layout = current;
		work(new Runnable() {
			public void run() {
				final boolean done = generator.createPortfolio(layout, layout.getDocument(), frame)
						&& (layout.isUploadMode() || generator.createOrder(layout, layout.getDocument(), frame));
				save(layout);
				report(new Runnable() {
					public void run() {
						if (done)
							wizard.onGenerationFinished();
						else
							wizard.onGenerationFailed("The portfolio could not be created.");
					}
				});
			}
		});
	}

	public void startOrders() {
		final FolioLayout layout = current;
		work(new Runnable() {
			public void run() {
				final boolean done = generator.createOrder(layout, layout.getDocument(), frame);
				save(layout);
				report(new Runnable() {
					public void run() {
						if (done)
							wizard.onOrderCreated();
						else
							wizard.onOrderCancelled();
					}
				});
			}
		});
	}

	public void startUpload() {
		report(new Runnable() {
			public void run() {
				wizard.onUploadStarted();
			}
		});
	}

	public void cancel() {
		cancelIfActive(false);
	}

	private void work(Runnable job) {
		frame.markRunning();
		worker = new Thread(job, "Folio Design");
		worker.start();
	}

	private void report(Runnable callback) {
		SwingUtilities.invokeLater(callback);
	}

	private boolean save(FolioLayout layout) {
		return layout.getCanvasFile() == null || layout.getDocument().getSheetFile() == null
				|| (layout.load(layout.getCanvasFile()) && layout.getDocument().loadFromFile(layout.getCanvasFile()));
	}
}
