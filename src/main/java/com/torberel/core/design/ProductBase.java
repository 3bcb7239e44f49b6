/*
 * Base for products tracked by a LabSystem. Each carries a name, an id taken from the creation
 * time in milliseconds, design and canvas files, an optional DesignBase, an item count, a sequence
 * number, a tag, an expiry value and an open/closed state. Subclasses supply opening, loading, XML
 * saving and parsing, and the ready, locked and done checks. Orders are gathered in an
 * insertion-ordered set through the package-level addItem, which keeps itemCount equal to the set
 * size, though setItemCount can still overwrite it. Equality and hashing go by name.
 */
package com.torberel.core.design;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.XmlWriter;
import com.torberel.core.system.LabSystem;
import com.torberel.core.system.StorefrontOrder;

public abstract class ProductBase
{
	private static final int STATE_OPEN = 0;
	private static final int STATE_CLOSED = 1;

	private String name = null;
	private String id = null;
	private File designFile = null;
	private File canvasFile = null;
	public DesignBase design = null;
	private int itemCount = 0;
	private int sequence = 0;
	private String tag = null;
	protected Set items = null;
	/**
	 * A product starts open; only package code can change the state, through markOpen and
	 * markClosed.
	 */
	private int state = STATE_OPEN;
    
	private long expiryMillis = 734003200L;
    
	private LabSystem system = null;
	
	public final LabSystem getSystem()
	{
		return this.system;
	}
	
	/**
	 * @return String
	 */
	public String getDesignName()
	{
		// Requires design to be set; with a null design this throws NullPointerException.
		return design.getName();
	}
	
	/**
     * @return String
     */
    public String getName()
    {
        return this.name;
    }
    
	/**
     * @param name
     */
    protected void setName(String name)
    {
        this.name = name;
    }

	/**
	 * @param id
	 */
	protected void setId(String id)
	{
		this.id = id;
	}
    
    /**
     * @return int
     */
    public int getItemCount()
    {
    	return itemCount;
    }

    /**
     * @param itemCount
     */
    public void setItemCount(int itemCount)
    {
    	this.itemCount = itemCount;
    }

    /**
     * @return int
     */
    public int getSequence()
    {
    	return sequence;
    }

    /**
     * @param sequence
     */
    public void setSequence(int sequence)
    {
    	this.sequence = sequence;
    }
    
    public final void setTag(String tag)
    {
    	this.tag = tag;
    }
    
    public final String getTag()
    {
    	return this.tag;
    }
    
    public abstract boolean isReady();

    public abstract boolean isLocked();

    public abstract boolean isDone();

    
    /**
     * @param system
     * @param name
     */
	public ProductBase(LabSystem system, String name)
    {
		super();
		initialize(system, name);
    }
	
    /**
     * @param system
     * @param designFile
     * @throws FileNotFoundException
     */
    public ProductBase(LabSystem system, File designFile) throws FileNotFoundException
    {
    	super();
    	// A product built from a file has no name: toString returns null, hashCode is 0, and
    	// equals holds only for the same instance.
    	initialize(system, null);
    	this.designFile = designFile;
    }
    
    private final void initialize(LabSystem system, String name)
    {
    	this.system = system;
    	this.name = name;
       	this.id = String.valueOf(System.currentTimeMillis());
    	// A LinkedHashSet keeps orders in the order they were added and drops any order that
    	// equals one already present.
    	this.items = new LinkedHashSet();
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
        // Example: two products both named "Album" are equal even though their ids differ, while a
        // product whose name is null equals only itself.
        return other == this || (other != null && this.name != null && this.name.equals(other.toString()));
    }

    public int hashCode()
    {
        return this.name == null ? 0 : this.name.hashCode();
    }
	
	public abstract boolean open();
	public abstract boolean load(File input);
	public abstract void save(XmlWriter output) throws IOException;
    public abstract void parse(MetadataReader reader) throws IOException;
	
    
    public File getCanvasFile()
    {
        return canvasFile;
    }
    
    public void setCanvasFile(File canvasFile)
    {
        this.canvasFile = canvasFile;
    }
    
    public File getDesignFile()
    {
        return designFile;
    }
    
    public void setDesignFile(File designFile) throws NullPointerException
    {
    	// Unlike setCanvasFile, this rejects null, so once set the design file cannot be cleared.
    	if (designFile == null)
    	{
    		throw new NullPointerException("design-path is null");
    	}
    
        this.designFile = designFile;
    }
    
    public String getId()
    {
        return id;
    }


	public final long getExpiry()
	{
		return this.expiryMillis;
	}
	
	public final void setExpiry(long millis)
	{
		this.expiryMillis = millis;
	}
	
	
    public final int getStateCode()
    {
    	return this.state;
    }
    
    public final boolean isOpen()
    {
    	return state == STATE_OPEN;
    }
    
    public final boolean isClosed()
    {
    	return state == STATE_CLOSED;
    }
    
    final void markOpen()
    {
    	state = STATE_OPEN;
    }
    
    final void markClosed()
    {
    	state = STATE_CLOSED;
    }
    
    final void addItem(StorefrontOrder item)
    {
    	items.add(item);
    	// Adding an order already in the set leaves the count unchanged; adding three distinct
    	// orders gives a count of 3.
    	this.itemCount = items.size();
    }
    
    final Set getItems()
    {
    	return items;
    }
}
