/*
 * Handles the Relink tab's Process button. It reads the directory in the path field and the group
 * chosen in the ToolBox, then points each image of that group at the file of the same name in that
 * directory. A message reports how many were relinked and lists those that were not; a path that
 * does not exist gets an Invalid Path message instead.
 */
package com.torberel.client;

import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageItem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

	class RelinkListener implements ActionListener
		{

		RelinkListener(LightTablePanel.ToolBox toolBox, JTextField pathField)
			{
			this.toolBox = toolBox;
			this.pathField = pathField;
			}

		final LightTablePanel.ToolBox toolBox;

		private final JTextField pathField;

		public void actionPerformed(ActionEvent e)
			{
			// look for each image's file in the chosen directory
			ArrayList errorList = new ArrayList();
			
			File relativePath = null;
			if(pathField.getText() != null)
				{
				relativePath = new File(pathField.getText());
				if(! relativePath.exists())
					{
					relativePath = null;
					}
				}
			
			// The group is looked up by the string chosen in groupCombo, read at click time.
			if(pathField != null && relativePath != null && relativePath.exists())
				{
				// get the image files from the selected group
				ArrayList images = LightTablePanel.groupOf(toolBox.getPanel()).findGroupByName(
						(String) toolBox.groupCombo.getSelectedItem()).getImages();
				
				for (int x = 0; x < images.size(); x++)
					{
					// Only getFileName is joined to the chosen directory, so subfolders are not
					// searched; a match replaces the original file and refreshes the image.
					File file = new File(relativePath,((ImageItem) images.get(x)).getFileName());
					if(file.exists())
						{
						((ImageItem) images.get(x)).setOriginalFile(file);
						((ImageItem) images.get(x)).refreshFile();
						}
					else
						{
						errorList.add(images.get(x));
						}
					}

					// The success count is images minus failures: 10 images with 3 missing gives
					// "7 files successfully relinked."
					String completeString = new StringBuffer("<html>").append(images.size()-errorList.size()).append(" files successfully relinked.").toString();
					JPanel panel = new JPanel();
					panel.setLayout(new BorderLayout());
					
					if(errorList.size() > 0)
						{
						// add some of the errors
						completeString = new StringBuffer(String.valueOf(completeString)).append("<p>").append("Unable to relink the following images:<p>").toString();
						String errorString = "";
						int stringWidth = 0;
						// Failed names are joined with ", ", with no separator after the last; the
						// wrapped text area breaks the lines.
						for(int x = 0; x < errorList.size(); x++)
							{
							stringWidth += errorList.get(x).toString().length();
							if(stringWidth < 40)
								{
								errorString = new StringBuffer(String.valueOf(errorString)).append(errorList.get(x)).append(x == errorList.size()-1?"":", ").toString();
								}
							else
								{
								stringWidth = errorList.get(x).toString().length();
								errorString = new StringBuffer(String.valueOf(errorString)).append(errorList.get(x)).append(x == errorList.size()-1?"":", ").toString();
								}
							}
						
						JTextArea errorArea = new JTextArea(errorString);
							errorArea.setEditable(false);
							
							errorArea.setLineWrap(true);
							errorArea.setWrapStyleWord(true);
							errorArea.setColumns(35);
							JScrollPane errorScroll = new JScrollPane(errorArea);
							errorScroll.setPreferredSize(new Dimension(150,100));
							
							panel.add(errorScroll,BorderLayout.CENTER);
						}
					
					panel.add(new JLabel(completeString),BorderLayout.NORTH);
					
					final JPanel finalPanel = panel;
					// The result dialog is deferred with invokeLater and parented to the panel's
					// current ToolBox.
					SwingUtilities.invokeLater(new Runnable()
					{
					public void run()
						{
						JOptionPane.showMessageDialog((Component)LightTablePanel.toolBoxOf(toolBox.getPanel()),finalPanel,"Relink Complete",JOptionPane.INFORMATION_MESSAGE);
						}
					});
					}
				else
					DialogUtils.showMessage(LightTablePanel.toolBoxOf(toolBox.getPanel()),"The location path is not valid.","Invalid Path",JOptionPane.INFORMATION_MESSAGE);
			}
		}
