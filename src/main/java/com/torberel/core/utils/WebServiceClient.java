package com.torberel.core.utils;

import com.torberel.utils.AppSettings;
import com.torberel.utils.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Client of the online web services: an operation is a POST of an XML document to
 * AppSettings.serverUrl + "web_services/" + operation, and the reply is an XML document whose
 * elements with a "key" attribute carry the properties, e.g. &lt;property key="1"&gt;v&lt;/property&gt;.
 */
public class WebServiceClient {

	private static final String SERVICES_PATH = "web_services/";

	/**
	 * secure asks for a TLS connection; the scheme of the server URL setting decides it, so an
	 * https setting gives one.
	 */
	public WebServiceClient(boolean secure) {
	}

	public Document invoke(String operation, Document request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(AppSettings.serverUrl + SERVICES_PATH + operation).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		OutputStream out = connection.getOutputStream();
		try {
			((XmlDocument) request).write(out);
		} finally {
			out.close();
		}
		InputStream in = connection.getInputStream();
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (SAXException | ParserConfigurationException e) {
			throw new IOException(e.toString());
		} finally {
			in.close();
		}
	}

	/**
	 * Maps the "key" attribute of every keyed element of the reply to the element's text.
	 */
	public Map parseProperties(Document reply) {
		Map properties = new HashMap();
		NodeList elements = reply.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			if (element.hasAttribute("key")) {
				properties.put(element.getAttribute("key"), XmlUtils.getText(element));
			}
		}
		return properties;
	}
}
