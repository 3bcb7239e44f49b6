/*
 * Base for generating a template file from code. exportFile creates a blank template panel for the
 * current project, lets the subclass draw into it through drawContent, and saves the result
 * through a template editor, returning the file that createTemplate produces.
 */
package com.torberel.client.album.flush.gen;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.TemplateEditor;
import com.torberel.client.album.flush.DigitalTemplatePanel;
import com.torberel.client.album.flush.TemplateGroup;
import com.torberel.utils.OrderContext;

import java.awt.Dimension;
import java.io.File;

public abstract class PageExporter
{
	private String 				fileName 	= null;
	/**
	 * The template group the result is saved into; exportFile's local panel variable is also named
	 * template, so inside that method this field is reached only as this.template.
	 */
	private TemplateGroup template 	= null;
	private OrderContext			size 		= null;
	private double						width 		= 0;
	private double						height 		= 0;
	
	public PageExporter(String fileName, TemplateGroup template, OrderContext size, double width, double height)
	{
		this.fileName = fileName;
		this.template = template;
		this.size = size;
		this.width = width;
		this.height = height;
	}

	public File exportFile() throws Exception
	{
		ImageMain main = ImageMain.instance;
		ImageProject project = main.getCurrentProject();
		TemplateEditor editor =
			TemplateEditor.createTemplateEditor(main, new Dimension(600, 600));
		DigitalTemplatePanel template =
			DigitalTemplatePanel.createBlank(project, editor, width, height, 72);
		// The print size is set before drawContent runs, so subclasses receive a panel that
		// already has it.
		template.setDefaultPrintSize(size);
	
		// have the subclass draw the actual content
		drawContent(template);
		
		return editor.createTemplate(template, fileName, this.template, false);
	}

	protected abstract void drawContent(DigitalTemplatePanel template);	
}
