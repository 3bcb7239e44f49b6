package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torberel.testing.Ui;

import java.awt.Window;

import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

	@BeforeClass
	public static void home() throws Exception {
		Ui.newHome();
	}

	@Test
	public void programStartsWithWelcome() throws Exception {
		Window welcome = Ui.startProgram();
		ImageMain main = ImageMain.instance;
		assertTrue(main.isShowing());
		JTable table = (JTable) Ui.find(welcome, JTable.class, null);
		assertNotNull(table);
		for (int i = 0; i < table.getRowCount(); i++)
			System.err.println("ROW " + table.getValueAt(i, 0));
		Thread.sleep(3000);
	}
}
