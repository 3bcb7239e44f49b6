/*
 * Follows one path through the Preferences window. The Gallery Wrap Setup page's fields are filled
 * in, and Generate Template appends a template to the designer's group list. On the Default Size
 * Setup page, a print size from the current lab is then chosen for that template's row. The test
 * checks the row's size column, the size stored for the template in the project, and the
 * template's XML file. Text fields are found by their order in the component tree, not by name.
 */
package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torberel.client.album.flush.TemplateEditor;
import com.torberel.client.album.flush.TemplateEntry;
import com.torberel.client.album.flush.TemplateSizes;
import com.torberel.testing.Ui;
import com.torberel.utils.OrderContext;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The template setup pages of Setup → Preferences: Gallery Wrap Setup makes a template in the
 * composite designer, and Default Size Setup writes a print size into it.
 */
public class TemplateSetupPagesTest {

	/**
	 * Returns the index-th JTextField of the page in depth-first order, so the values typed depend
	 * on the page's layout. An index past the count throws.
	 */
	private static JTextField field(Container page, int index) {
		List fields = new java.util.ArrayList();
		collect(page, fields);
		return (JTextField) fields.get(index);
	}

	/**
	 * Recurses into every child container that is not itself a text field; text fields are
	 * collected but not searched inside.
	 */
	private static void collect(Container c, List into) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			if (c.getComponent(i) instanceof JTextField)
				into.add(c.getComponent(i));
			else if (c.getComponent(i) instanceof Container)
				collect((Container) c.getComponent(i), into);
		}
	}

	@Test(timeout = 120000)
	public void aGalleryWrapTemplateGetsADefaultSize() throws Exception {
		Ui.newHome();
		final ImageMain main = Ui.showMain();
		File shoot = Files.createTempDirectory("shoot").toFile();
		Ui.jpeg(shoot, "a.jpg", Color.red);
		final ImageProject project = Ui.newProject(main, "Wrap", shoot);
		TemplateEditor designer = main.getDesignerPanel().getSelectionModel();
		// The designer loads its group list later. This loop and the others below have no limit of
		// their own and are bounded only by the test's timeout.
		while (designer.getGroupList() == null)
			Thread.sleep(50);
		List templates = designer.getGroupList().getTemplates();
		// The count before the click is the index of the template that Generate Template appends.
		// It is also that template's row in the size table below.
		int before = templates.size();

		Ui.clickMenu(main, "Preferences");
		Window prefs = Ui.waitForWindow("Preferences");
		final Container wrap = Ui.page(prefs, "Gallery Wrap Setup");
		Ui.onEdt(new Runnable() {
			public void run() {
				// One value per field, in tree order; the first is the template name. With 10 and
				// 8 here, the made template's aspect ratio is checked as 10 / 8 = 1.25.
				String[] values = {"Canvas", "10", "8", "1.5", "1.5", "Studio"};
				for (int i = 0; i < values.length; i++)
					field(wrap, i).setText(values[i]);
			}
		});
		Ui.click(wrap, "Generate Template");
		while (templates.size() == before)
			Thread.sleep(50);
		TemplateEntry made = (TemplateEntry) templates.get(before);
		assertEquals("Canvas", made.getName());
		assertEquals(1.25, made.getAspectRatio(), 0.01);
		Ui.click(prefs, "Cancel");
		Ui.waitForClose("Preferences");

		Ui.clickMenu(main, "Preferences");
		prefs = Ui.waitForWindow("Preferences");
		final Container sizes = Ui.page(prefs, "Default Size Setup");
		JTable table = null;
		while ((table = (JTable) Ui.find(sizes, JTable.class, null)) == null)
			Thread.sleep(50);
		// Column 2 of the template's row holds its default size and starts empty.
		assertEquals("", table.getValueAt(before, 2));
		final JTable rows = table;
		final int row = before;
		// The lab's second print size is the one set, so the lab needs at least two sizes.
		final OrderContext size = (OrderContext) main.getCurrentLab().getPrintSizes().get(1);
		// The row selection and the combo choice are made together on the event thread, before Set
		// Default Size is pressed.
		Ui.onEdt(new Runnable() {
			public void run() {
				rows.setRowSelectionInterval(row, row);
				((JComboBox) Ui.find(sizes, JComboBox.class, null)).setSelectedItem(size);
			}
		});
		Ui.click(sizes, "Set Default Size");
		while ("".equals(table.getValueAt(before, 2)))
			Thread.sleep(50);
		assertEquals(size.getDescription(), table.getValueAt(before, 2));
		// The default size is also read back from the project's store for the template's directory
		// and matched by id, not only as shown in the table.
		OrderContext saved = TemplateSizes.getDefaultSize(project, made.getTemplateDir());
		assertNotNull(saved);
		assertEquals(size.getId(), saved.getId());
		Ui.click(prefs, "Cancel");
		assertTrue(new File(made.getTemplateDir(), "template.xml").exists());
	}
}
