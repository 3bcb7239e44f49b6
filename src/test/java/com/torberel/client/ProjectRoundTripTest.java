/*
 * Builds a project on lab "1" through ImageProject's methods rather than the dialogs, closes it
 * through the menu, and reopens it from the Welcome dialog. Images are imported under explicit
 * names into one ImportInstance. The project is then opened in the main window, and the test waits
 * for the import queue before adding a group, a ranking and a cropped order line. The reopened
 * project must be a different object, so every check reads state brought back by reopening, not
 * state held by the first object.
 */
package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.RankingGroup;
import com.torberel.testing.Ui;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.Lab;
import com.torberel.utils.OrderContext;

import java.awt.Color;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A project on the demo lab gets a folder of images (two with the same name, one that is no
 * image), a group, a ranking and an order; closed, and opened again from the welcome dialog's
 * list, it has them all back.
 */
public class ProjectRoundTripTest {

	@BeforeClass
	public static void start() throws Exception {
		Ui.newHome();
	}

	@Test
	public void projectComesBackWithImagesGroupsAndOrder() throws Exception {
		Ui.click(Ui.startProgram(), "Cancel");
		final ImageMain main = ImageMain.instance;
		File folder = Files.createTempDirectory("shoot").toFile();
		File a = Ui.jpeg(folder, "a.jpg", Color.red);
		File b = Ui.jpeg(folder, "b.jpg", Color.blue);
		File otherA = Ui.jpeg(new File(folder, "second card"), "a.jpg", Color.green);
		File broken = new File(folder, "broken.jpg");
		FileOutputStream out = new FileOutputStream(broken);
		out.write("not an image".getBytes());
		out.close();

		Lab demo = LabRegistry.getInstance().getLab("1");
		final ImageProject project = ImageProject.createNewProject("Smith Wedding", demo);
		// All images use this import's timestamp, which ties them to the one ImportInstance added
		// to the project.
		ImportInstance shoot = new ImportInstance(folder);
		project.addImportInstance(shoot);
		project.importImageNamed(a, "a.jpg", shoot.getTimeStamp());
		project.importImageNamed(b, "b.jpg", shoot.getTimeStamp());
		// the second a.jpg goes in under the name the importer gives a duplicate
		project.importImageNamed(otherA, "a_1.jpg", shoot.getTimeStamp());
		// importImageNamed must reject the broken file with IllegalArgumentException; reaching
		// fail means the file was accepted.
		try {
			project.importImageNamed(broken, "broken.jpg", shoot.getTimeStamp());
			fail("a file that is no image is refused");
		}
		catch (IllegalArgumentException expected) {
		}
		Ui.onEdt(new Runnable() {
			public void run() {
				// openProject runs on the event thread because it changes the Swing window.
				main.openProject(project);
			}
		});
		ImportQueue queue = project.getImportQueue();
		// Allows up to 200 × 50 ms = 10 s for the import queue; the assertion after it fails if
		// the queue is still busy.
		for (int i = 0; i < 200 && !queue.isFinished(); i++)
			Thread.sleep(50);
		assertTrue(queue.isFinished());

		project.createGroup("Favorites");
		project.findGroupByName("Favorites").addImage(project.getImageByKey("b.jpg"));
		((RankingGroup) project.findGroupByName("Ranking - 3")).applyTo(new ImageItem[] {project.getImageByKey("a.jpg")});
		ImageItem second = project.getImageByKey("a_1.jpg");
		// The crop covers the rectangle (0, 0, 1, 1); saveChanges stores it with the image so the
		// reopened image can find it by id.
		CropMask crop = new CropMask(new Rectangle2D.Double(0, 0, 1, 1), 0, 0);
		second.getCropMasks().add(crop);
		second.saveChanges();
		OrderContext fiveBySeven = demo.findSizeById("5x7");
		// Orders 2 prints of that crop at 5x7; getCropSizeQuantity reads the count back after
		// reopening.
		project.getCurrentOrder().addQuantity(second, crop, fiveBySeven, 2);

		Ui.clickMenu(main, "Close Project");
		// Allows up to 100 × 50 ms = 5 s for the project to close.
		for (int i = 0; i < 100 && main.getCurrentProject() != null; i++)
			Thread.sleep(50);
		assertNull(main.getCurrentProject());
		Ui.clickMenu(main, "Open Project");
		Window welcome = Ui.waitForWindow("Welcome");
		JTable projects = (JTable) Ui.find(welcome, JTable.class, null);
		// The home is new and holds only this project, so the first row is it.
		assertEquals("Smith Wedding", String.valueOf(projects.getValueAt(0, 0)));
		Ui.click(welcome, "Open");
		for (int i = 0; i < 200 && main.getCurrentProject() == null; i++)
			Thread.sleep(50);
		ImageProject reopened = main.getCurrentProject();

		// A different object shows that the project was loaded again rather than handed back from
		// memory.
		assertTrue(reopened != project);
		assertEquals("Smith Wedding", reopened.getProjectName());
		assertEquals("1", reopened.getLab().getLabId());
		Set names = new HashSet();
		for (Iterator it = reopened.getAllImagesList().iterator(); it.hasNext();) {
			ImageItem image = (ImageItem) it.next();
			names.add(image.getName());
			assertNotNull(image.getName(), image.getThumbnail());
			assertTrue(image.getLocalFile().exists());
		}
		assertEquals(new HashSet(java.util.Arrays.asList(new String[] {"a.jpg", "b.jpg", "a_1.jpg"})), names);
		// each of the two a.jpg keeps its own picture
		assertTrue(Ui.near(Color.green, reopened.getImageByKey("a_1.jpg").getLowResImage().getRGB(30, 20)));
		assertTrue(Ui.near(Color.red, reopened.getImageByKey("a.jpg").getLowResImage().getRGB(30, 20)));
		ImageGroup favorites = reopened.findGroupByName("Favorites");
		assertEquals(1, favorites.getImages().size());
		assertTrue(favorites.containsImage(reopened.getImageByKey("b.jpg")));
		assertTrue(reopened.findGroupByName("Ranking - 3").containsImage(reopened.getImageByKey("a.jpg")));
		assertTrue(!reopened.findGroupByName("Ranking - 0").containsImage(reopened.getImageByKey("a.jpg")));
		ImageItem again = reopened.getImageByKey("a_1.jpg");
		// The crop is looked up again by its id from before closing, and it must still carry 2
		// prints at 5x7.
		assertEquals(2, reopened.getCurrentOrder().getCropSizeQuantity(again, again.findCropById(new Long(crop.getId())), reopened.getLab().findSizeById("5x7")));
	}
}
