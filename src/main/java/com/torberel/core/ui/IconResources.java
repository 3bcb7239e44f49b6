/*
 * Loads images bundled on the class path into Swing icons. The static initializer stores this
 * class's loader once. loadIcon joins folder and name into a resource path, readResource copies
 * the whole stream into a byte array, and an ImageIcon is built from those bytes. A missing
 * resource or a read error gives null instead of an exception.
 */
package com.torberel.core.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ImageIcon;

public class IconResources
{
	private static ClassLoader cl = null;
	static Class ownClass;

	static
	{
		// resolve this class by name to get the loader for the image resources
		Class clazz = ownClass;
		if (clazz == null)
			try
			{
				clazz = ownClass = Class.forName("com.torberel.core.ui.IconResources");
			}
			catch (ClassNotFoundException classnotfoundexception)
			{
				// If the class cannot be found, class initialization fails with this error.
				throw new NoClassDefFoundError(classnotfoundexception.getMessage());
			}
		cl = clazz.getClassLoader();
	}

	/**
	 * The folder is prepended as given, so it needs a trailing slash: "image/" plus "open.png"
	 * gives "image/open.png".
	 */
	public static ImageIcon loadIcon(String name, String folder)
	{
		StringBuffer stringbuffer = new StringBuffer(folder);
		stringbuffer.append(name);
		byte[] bytes;
		return ((bytes = readResource(stringbuffer.toString())) != null) ? new ImageIcon(bytes) : null;
	}

	public static ImageIcon loadIcon(String name)
	{
		return loadIcon(name, "image/");
	}

	private static byte[] readResource(String path)
	{
		try
		{
			InputStream inputstream;
			// Null means no resource exists at that path.
			if ((inputstream = cl.getResourceAsStream(path)) == null)
				return null;
			try
			{
				ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(4096);
				int count = 0;
				byte[] buffer = new byte[4096];
				// Reads chunks of up to 4096 bytes until read returns -1; the output stream grows
				// as needed.
				while ((count = inputstream.read(buffer)) != -1)
					bytearrayoutputstream.write(buffer, 0, count);
				bytearrayoutputstream.flush();
				return bytearrayoutputstream.toByteArray();
			}
			finally
			{
				inputstream.close();
			}
		}
		catch (IOException ioexception)
		{
			// Any IOException, including one thrown by close, becomes a null result.
			return null;
		}
	}
}
