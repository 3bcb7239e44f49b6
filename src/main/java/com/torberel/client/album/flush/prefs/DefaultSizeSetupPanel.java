/*
 * Preferences page that lists templates with their aspect ratio and current default size, and lets
 * the user set a chosen size as the default for selected templates. initialize lays out the panel
 * and starts LoadTableThread, which builds the table in the background behind a progress dialog;
 * until that thread finishes, the table field is null. The apply button's listener calls
 * applyDefaultSizes, which rewrites each selected template's XML file and updates the Default Size
 * column. Table row numbers are used directly as indices into templateInfos.
 */
package com.torberel.client.album.flush.prefs;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.TemplateEditor;
import com.torberel.client.album.flush.DigitalTemplatePanel;
import com.torberel.client.album.flush.TemplateEntry;
import com.torberel.client.album.flush.TemplateSizes;
import com.torberel.utils.MathUtils;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.OrderContext;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import layout.TableLayout;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;

public class DefaultSizeSetupPanel extends TitledPrefsPanel
{
	private JTable				table = null;
	private JComboBox 			templateCombo = null;
	private JButton				applyButton = null;
	private JPanel				titlePanel = null;
	/**
	 * sizes holds the OrderContext choices for the combo; templateInfos holds one TemplateEntry
	 * per table row, in the same order.
	 */
	private List				sizes = null;
	private List				templateInfos = null;
	
	public DefaultSizeSetupPanel(List pSizes, List pTemplateInfos)
	{
		sizes = pSizes;
		templateInfos = pTemplateInfos;
	}

	
	/**
	 * parentWindow must be a Frame or a Dialog, because the loading thread parents its progress
	 * dialog on it.
	 */
	public void initialize(Window parentWindow)
	{
		double border = 5.0;
		double 	Fill = TableLayout.FILL, 
				Prf = TableLayout.PREFERRED;
		double rows[][] = 
						{{ border, 	Fill, 	Prf, 	Fill,	border},
						 { border,  Fill,  10, 		Prf,	border}};
		setLayout(new TableLayout(rows));
		
		titlePanel = buildTitlePanel();
		// The title panel spans columns 1 to 3; the loading thread adds the table into it later.
		this.add(titlePanel, "1,1,3,1");
		
		JPanel mainPanel = buildMainPanel();
		this.add(mainPanel, "2,3");
		
		// Loading runs on its own thread, so initialize returns before every template's default
		// size has been read.
		LoadTableThread t = new LoadTableThread(parentWindow);
		t.start();
	}
	
	/**
	 * Drops the component references; with table null, the apply listener does nothing until a new
	 * load finishes.
	 */
	public void reset()
	{
		table = null;
		templateCombo = null;
		applyButton = null;
	}

	private JPanel buildTitlePanel()
	{
		double 	Fill = TableLayout.FILL, 
				Prf = TableLayout.PREFERRED;
		double rows[][] = 
						{{Fill},
						 {Prf, 5, Fill}};
		JPanel panel = new JPanel(new TableLayout(rows));
	    JLabel label = new JLabel("Templates",JLabel.CENTER);
		panel.add(label, "0,0");
		return panel;
	}
	
	private JPanel buildMainPanel()
	{
		double 	Fill = TableLayout.FILL, 
				Prf = TableLayout.PREFERRED;
		double rows[][] = 
						{{Fill,	Prf,	Fill},
						 {Fill, Prf, 5,	Prf, 	Fill}};
		JPanel panel = new JPanel(new TableLayout(rows));
		JPanel sizePanel = new JPanel();
		templateCombo = buildSizeCombo();
		sizePanel.add(new JLabel("Set selected templates to:"));
		sizePanel.add(templateCombo);
		panel.add(sizePanel, "1,1");
		applyButton = new JButton("Set Default Size");
		applyButton.addActionListener(new DefaultSizeSetupPanelListener(this));
		panel.add(applyButton, "1,3");
		return panel;
	}
		
	private JComboBox buildSizeCombo()
	{
		JComboBox combo = new JComboBox();
		for (Iterator it = sizes.iterator(); it.hasNext();)
			combo.addItem(it.next());
		return combo;
	}
	
	private void setDefaultSizes(int[] rows)
	{
		// get the selected size
		OrderContext sizeCombo = (OrderContext)templateCombo.getSelectedItem();
		// iterate thru selected rows, and write out sizes as needed 
		for (int i = 0; i < rows.length; i++)
		{
			int modelRowIndex = rows[i];
			// The selected row number is used as the index into templateInfos, which relies on the
			// table rows keeping the list's order.
			TemplateEntry ti = (TemplateEntry)templateInfos.get(modelRowIndex);
			try
			{
				// read the template
				DigitalTemplatePanel template = loadTemplate(ti.getTemplateDir());
				// set the default size
				template.setDefaultPrintSize(sizeCombo);
				// write out the new xml
				Document dom = template.toXml(false, false);
				// The template is loaded, given the new default size, and serialized back over its
				// own template file; the finally block closes the stream even when writing fails.
				OutputStream out = new FileOutputStream(template.getTemplateFile());
				try {
					((XmlDocument)dom).write(out);
					out.flush();
				} finally {
					out.close();
				}
				// update the table
				table.setValueAt(sizeCombo.getDescription(),
						modelRowIndex, 2);
			}
			catch (Exception e)
			{
				// A failure on one template shows an error dialog, and the loop then moves on to
				// the next selected row.
				DialogUtils.showMessageDialog((Component)this,
						(Object)("<html>An error was encountered while setting the default size."
						+ "<br><br>" + e),
						"Error Setting Default Size", 
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
    /**
     * Opens template.xml in the given directory as a panel, creating a new editor for the current
     * project on each call.
     */
    private DigitalTemplatePanel loadTemplate(File templateDir)  throws Exception
    {		
    	File templateFile = new File(templateDir, "template.xml");
		ImageMain main = ImageMain.instance;
		ImageProject project = main.getCurrentProject();
		TemplateEditor editor =
			TemplateEditor.createTemplateEditor(main, new Dimension(600,600));
		return new DigitalTemplatePanel(editor, project, templateFile, true);
    }
    
	public String toString()
	{
		return "Default Size Setup";
	}
	
	public String getTitle()
	{
		return this.toString();
	}
	
	/**
	 * Ready only when the apply button is enabled; the other flags are ignored.
	 */
	public boolean isReady(boolean preferredSizeSelected,
		boolean okButtonEnabled, boolean println,
		boolean applyButtonEnabled, boolean printSceenButtonEnabled)
	{
		return applyButtonEnabled;
	}
	
	/**
	 * Package-private so that DefaultSizeSetupPanelListener can reach the table and trigger the
	 * update.
	 */
	JTable getTable()
	{
		return table;
	}
	
	void applyDefaultSizes(int[] rows)
	{
		setDefaultSizes(rows);
	}
	
	/**
	 * Builds the table rows: the name, the aspect ratio rounded with MathUtils.round, and the
	 * current default size's description, or an empty string when none is set. A parent that is
	 * neither a Frame nor a Dialog makes run throw IllegalArgumentException on this thread, so no
	 * table is built.
	 */
	private class LoadTableThread extends Thread
	{
		private Window parentWindow = null;
		
		public LoadTableThread(Window parentWindow)
		{
			this.parentWindow = parentWindow;
		}
		
		public void run()
		{
			String[] headers = {"Name", "Aspect Ratio", "Default Size"};
			Object[][] dataValues = null;
			JDialog dialog = null; 
			String title = "Loading Default Sizes";
			if (parentWindow instanceof Frame)
				dialog = new JDialog((Frame)parentWindow, title);
			else if (parentWindow instanceof Dialog)
				dialog = new JDialog((Dialog)parentWindow, title);
			else
				throw new IllegalArgumentException("Parent window must be a frame or dialog");
	   		// Progress runs from 0 to the number of templates and advances by one after each row,
	   		// so it shows 3 of 10 after the third row.
	   		JProgressBar pBar = new JProgressBar(0, templateInfos.size());
	    	dialog.getContentPane().add(pBar);
	    	dialog.setSize(300, 50);
	    	dialog.setLocationRelativeTo(parentWindow);
	    	dialog.setVisible(true);
	    	dataValues = new Object[templateInfos.size()][3];
			for (int i = 0; i < templateInfos.size(); i++)
			{
				TemplateEntry ti = (TemplateEntry)templateInfos.get(i);
				dataValues[i][0] = ti.getName();
				dataValues[i][1] = new Double(MathUtils.round(ti.getAspectRatio(), 3.0));
				OrderContext current = TemplateSizes.getDefaultSize(ImageMain.instance.getCurrentProject(), ti.getTemplateDir());
				dataValues[i][2] = (current == null ? "" : current.getDescription());
				pBar.setValue(i+1);
			}
	    	dialog.dispose();
			// The table field is assigned only after every row is filled, so the listener sees
			// either null or a complete table.
			table = new JTable(dataValues, headers);
			titlePanel.add(new JScrollPane(table), "0,2");
			titlePanel.validate();
		}
	}
}
