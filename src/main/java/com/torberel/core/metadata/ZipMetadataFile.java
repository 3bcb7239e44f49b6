/*
 * Opens a zip file whose entries are themselves zip archives and reads those nested archives.
 * findEntryStream and extractTo each wrap one outer entry in a ZipInputStream. The first returns
 * that stream positioned at a named inner entry. The second writes the inner files into a
 * directory, checking that each path stays inside it. printListing prints the outer entries,
 * expanding those whose names end in lpt, and close records that the file is closed.
 */
package com.torberel.core.metadata;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipMetadataFile extends ZipFile 
{
	// - Buffer size
    private static final int BUFFER_SIZE = 2048;
    
    protected File file;

    /**
     * Starts true because the ZipFile constructor has opened the file; close sets it false only
     * after super.close returns.
     */
    private boolean open = true;

	public boolean isOpen()
	{
		return this.open;
	}

    public ZipMetadataFile(final File file) throws IOException
    {
        super(file);  // - superclass constructor
        this.file = file;
    }

	/**
	 * Scans the inner archive of extractEntry and stops at the first entry whose name after its
	 * last slash equals searchResourceName, so meta.xml matches both meta.xml and data/meta.xml.
	 * It returns the ZipInputStream itself, positioned at that entry, so reading it yields that
	 * entry's bytes and the caller closes it. With no match or on an IOException it returns null.
	 */
	public InputStream findEntryStream(final ZipEntry extractEntry, final String searchResourceName )
	{
		boolean firstMatch = true;
		InputStream resourceStream = null;
		
		ZipInputStream inputStream;
		try
		{
		    inputStream = new ZipInputStream(this.getInputStream(extractEntry));

			ZipEntry rawEntry;
			while(firstMatch && (rawEntry = inputStream.getNextEntry()) != null)
			{
				final String rawEntryName = rawEntry.getName();
				final String entryName = rawEntryName.substring(rawEntry.getName().lastIndexOf('/') + 1);

				if (entryName.equals(searchResourceName))
				{
					resourceStream = inputStream;
					firstMatch = false;
				}
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		return resourceStream;
	}

	/**
	 * Any exception stops the extraction and returns false; files written before it stay on disk.
	 */
	public boolean extractTo(final ZipEntry extractEntry, final File fromLocation)
	{
		boolean isComplete = true;

		ZipInputStream inputStream = null;
		BufferedOutputStream bufferedOut;
		File extractedResourceFile = fromLocation;
		try
		{
		    inputStream = new ZipInputStream(this.getInputStream(extractEntry));

			int bytesRead;
			ZipEntry rawEntry;
			while ((rawEntry = inputStream.getNextEntry()) != null)
			{
				if (rawEntry.isDirectory())
				{
					// A directory entry becomes the target for the files after it; for example,
					// imgs/ followed by imgs/a.jpg writes fromLocation/imgs/a.jpg.
					extractedResourceFile = new File(fromLocation, rawEntry.getName());
					if (!isWithin(fromLocation, extractedResourceFile))
					{
						throw new IOException("Entry is outside of the target directory: " + rawEntry.getName());
					}
					extractedResourceFile.mkdir();
				}
				else
				{
					// - Files go into the most recently created directory
					File entryFile = new File(extractedResourceFile,
						rawEntry.getName().substring(rawEntry.getName().lastIndexOf("/")+1));
					if (!isWithin(fromLocation, entryFile))
					{
						throw new IOException("Entry is outside of the target directory: " + rawEntry.getName());
					}
					FileOutputStream fout = new FileOutputStream(entryFile);
					bufferedOut = new BufferedOutputStream(fout, BUFFER_SIZE);
					bytesRead = 0;
					byte[] databuffer = new byte[BUFFER_SIZE];
					while ((bytesRead = inputStream.read(databuffer, 0, BUFFER_SIZE)) != -1)
					{
							bufferedOut.write(databuffer, 0 , bytesRead);
					}
					bufferedOut.flush();
					bufferedOut.close();
					bufferedOut = null;
					fout = null;
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace(System.err);
			isComplete = false;
		}

		return isComplete;
	}

	/**
	 * Compares canonical paths, so .. segments are resolved first. The separator is appended so
	 * that a sibling such as /out2 does not count as inside /out.
	 */
	private static boolean isWithin(final File base, final File target) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	/**
	 * Prints each outer entry, preceded by the inner entry names of any entry ending in lpt;
	 * errors while reading an inner archive are ignored.
	 */
	public void printListing()
	{
		Enumeration zipContent = this.entries();
		ZipEntry entry;
		System.out.println("================================================================");
		while(zipContent.hasMoreElements())
		{
			entry = (ZipEntry)zipContent.nextElement();
			if(entry.getName().endsWith("lpt"))
			{
				try
				{
					ZipInputStream entryZipStream = new ZipInputStream(this.getInputStream(entry));
					System.out.println("\t-----------------------------------------------------------");
					ZipEntry innerEntry;
					while ((innerEntry = entryZipStream.getNextEntry()) != null)
					{
						System.out.println("\t'" + innerEntry.getName() + "'");
					}
					System.out.println("\t-----------------------------------------------------------");
					entryZipStream.close();
				}
				catch(Exception ex)
				{
				}
			}
			System.out.println(entry);
		}
		System.out.println("================================================================");
	}

	public File getFile()
    {
        return file;
    }

    public void close() throws IOException
    {
        super.close();
        open = false;
    }
}
