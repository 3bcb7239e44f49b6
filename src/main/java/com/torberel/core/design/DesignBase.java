/*
 * Holds what every design shares: a name, a creation timestamp, the design, canvas and overlay
 * files, and a modified flag. Loading, saving, validation and XML writing are left to subclasses.
 * Identity goes by name: toString returns it, hashCode is its hash (0 when null), and equals
 * matches any object whose toString equals the name, so a plain String with the same text also
 * counts as equal.
 */
package com.torberel.core.design;

import java.io.File;
import java.io.IOException;

import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.XmlWriter;

import org.xml.sax.Attributes;

public abstract class DesignBase
{
	private boolean modified = false;
	
    private String name = null;

    private String timestamp = null;
	private File designFile = null;
    private File canvasFile = null;
    private File overlayFile = null;

    
    public DesignBase()
    {
        super();
        // The no-argument form uses an empty name.
        initialize("");
    }
    
    /**
     * @param name
     */
    public DesignBase(String name)
    {
    	initialize(name);
    }
    
    /**
     * @param name
     */
    private void initialize(String name)
    {
    	this.name = name;
    	// The timestamp is the creation time in milliseconds, held as a decimal string until
    	// setTimestamp replaces it.
    	this.timestamp = String.valueOf(System.currentTimeMillis());
    }
    
    public String getTimestamp()
    {
    	return this.timestamp;
    }

    public void setTimestamp(String timestamp)
    {
        this.timestamp = timestamp;
    }
	
	public File getDesignFile()
	{
		return this.designFile;
	}
	
	public void setDesignFile(File file) throws NullPointerException
	{
		// The file setters reject null with a NullPointerException, so a file once set can be
		// replaced but never cleared.
		if (file == null)
		{
			throw new NullPointerException("design-path is null");
		}
		this.designFile = file;
	}

	public File getCanvasFile()
	{
		return this.canvasFile;
	}
	
	public void setCanvasFile(File file) throws NullPointerException
	{
		if (file == null)
		{
			throw new NullPointerException("canvas-path is null");
		}
		this.canvasFile = file;
	}
	
	
	public File getOverlayFile()
	{
		return this.overlayFile;
	}
	
	public void setOverlayFile(File file) throws NullPointerException
	{
		if (file == null)
		{
			throw new NullPointerException("canvas-path is null");
		}
		this.overlayFile = file;
	}
	
	
    public String getName()
    {
    	return this.name;
    }
    
    public void setName(String name)
    {
    	this.name = name;
    }
    
    public abstract boolean loadFile(File file);
    
    public abstract boolean loadElement(String tag, Attributes attributes, MetadataReader handler);
    
    public abstract boolean loadFromFile(File file);
    
    public abstract boolean save();
    
    public abstract boolean isValid();
    
    public abstract void writeTo(XmlWriter writer) throws IOException;
    
	public final boolean isModified()
	{
		return this.modified;
	}
	
	/**
	 * Only subclasses can change the flag. The new value is returned so a caller can set and test
	 * it in one step.
	 */
	protected final boolean setModified(boolean modified)
	{
		this.modified = modified;
		return this.modified;
	}

    /**
     * @return String
     */
    public String toString()
    {
        return this.name;
    }
 
    public boolean equals(Object other)
    {
        // With a null name, the comparison is false for any object whose toString is non-null.
        if (other == null)
        {
            return false;
        }
        return other.toString().equals(this.name);
    }

    public int hashCode()
    {
        return this.name == null ? 0 : this.name.hashCode();
    }
}
