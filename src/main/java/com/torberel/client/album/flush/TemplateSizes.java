package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.utils.OrderContext;
import com.torberel.utils.XmlUtils;

import java.io.File;

/**
 * The default print size a template names in its template.xml.
 */
public class TemplateSizes {

	/**
	 * Returns null when the template names no size or its file can't be read.
	 */
	public static OrderContext getDefaultSize(ImageProject project, File templateDir) {
		try {
			String key = XmlUtils.getRootElementText(XmlUtils.parseXml(new File(templateDir, TemplateEditor.TEMPLATE_FILE)),
					DigitalTemplatePanel.DEFAULT_PRINT_SIZE_KEY);
			return key == null ? null : project.getLab().findSizeById(key);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
