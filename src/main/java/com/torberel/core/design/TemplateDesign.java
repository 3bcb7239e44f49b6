/*
 * Describes one digital template offered for a product: its source name, name, optional display
 * title, enabled flag, background colour, and the JPEG images of its design and canvas. loadDesign
 * parses the design XML with ImageProductReader, which creates a LayerItem for each Layer element;
 * that item's ImageLayerReader fills in the layer's size, colour and image-holding values. On the
 * layer's closing text, the product reader counts image-holding layers and takes the colour of a 1
 * x 1 layer. The count becomes designInfo and the template width and height become metadata; those
 * two plus the title decide ordering and equality.
 */
package com.torberel.core.design;

import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.system.IntegerKey;
import com.torberel.core.system.ProductType;
import com.torberel.core.system.ScaleOption;
import com.sun.image.codec.jpeg.JPEGCodec;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;

public class TemplateDesign implements Comparable
{

	private static final String TEMPLATE_TAG = "DigitalTemplate";
	private static final String LAYER_TAG = "Layer";
	
	Document designDocument = null;
	ImageProductReader designReader = null;
	Document canvasDocument = null;
	ImageProductReader canvasReader = null;
    
    private String sourceName = null;
    private String title = null;
    private String name = null;
	private ProductType product = null;
	private IntegerKey designInfo = null;
	private ScaleOption metadata = null;
	private boolean enabled = false;
	private BufferedImage designImage = null;
    private BufferedImage canvasImage = null;
    private Color color;
	
    public TemplateDesign(
		ProductType product,
		String sourceName,
		String name,
		String enabled)
    {
		this.product = product;
		this.sourceName = sourceName;
		this.name = name;
        // Only the exact string "yes" enables the template; a null argument throws
        // NullPointerException.
        this.enabled = enabled.equals("yes");
     }
    
    public String toString()
    {
        // The custom title is shown when it is non-empty; otherwise the template name is shown.
        return title != null && !title.equals("") ? title : name;
    }
	
    public final boolean isEnabled()
    {
        return this.enabled;
    }
    
	public Color getColor()
	{
		return color;
	}

	/**
     * @return Returns the canvasImage.
     */
    final BufferedImage getCanvasImage()
    {
        return canvasImage;
    }

    /**
     * @return	design image
     */
    final BufferedImage getDesignImage()
    {
		return this.designImage;
	}

    /**
     * @param title The custom title to set.
     */
    public final void setTitle(String title)
    {
        this.title = title;
    }
    
    /**
     * @return Returns the custom title
     */
    public final String getTitle()
    {
        return this.title;
    }

    /**
     * @return Returns the actual template name
     */
    public final String getName()
    {
        return this.name;
    }

    /**
     * @return Returns the actual product type
     */
    public final ProductType getProduct()
    {
        return this.product;
    }

    public final ScaleOption getMetadata()
    {
        return this.metadata;
    }

    public final IntegerKey getDesignInfo()
    {
        return this.designInfo;
    }
    
    public final String getSourceName()
    {
        return this.sourceName;
    }
    
    public boolean loadDesign(String label, InputStream stream)
    {
    	// A new reader is used on every call and both results are cleared first, so a failed read
    	// never leaves values from an earlier design. Example: a design with three image-holding
    	// layers and a 10 by 8 template gives IntegerKey(3) and ScaleOption(label, 10.0, 8.0).
    	designReader = new ImageProductReader();
    	designInfo = null;
    	metadata = null;
    	if (designReader.readFrom(stream))
    	{
    		designInfo = new IntegerKey(designReader.getLayerCount());
    		metadata = new ScaleOption(label, designReader.getTemplateWidth(), designReader.getTemplateHeight());
    	}
    	// a design is only kept when both its layer info and its size were read
    	if (designInfo == null || metadata == null)
    	{
    		metadata = null;
    		designInfo = null;
    		designReader = null;
    	}
    	if (designReader != null)
    	{
    		return true;
    	}
    	return false;
    }
    
    public boolean loadCanvas(String label, InputStream stream)
    {
    	// The canvas is only parsed here. canvasReader is kept on success and set to null on
    	// failure.
    	canvasReader = new ImageProductReader();
    	if (!canvasReader.readFrom(stream))
    	{
    		canvasReader = null;
    	}
    	if (canvasReader != null)
    	{
    		return true;
    	}
    	return false;
    }
    
    public boolean loadDesignImage(InputStream stream)
    {
    	try
    	{
    		// Decoding uses the com.sun JPEG codec. An IOException leaves the image null and
    		// returns false, while other exceptions propagate.
    		designImage = JPEGCodec.createJPEGDecoder(stream).decodeAsBufferedImage();
    	}
    	catch (IOException ioe)
    	{
    		designImage = null;
    	}
    	if (designImage != null)
    	{
    		return true;
    	}
    	return false;
    }
    
    public boolean loadCanvasImage(InputStream stream)
    {
    	try
    	{
    		// Follows the same rules as loadDesignImage, for the canvas image.
    		canvasImage = JPEGCodec.createJPEGDecoder(stream).decodeAsBufferedImage();
    	}
    	catch (IOException ioe)
    	{
    		canvasImage = null;
    	}
    	if (canvasImage != null)
    	{
    		return true;
    	}
    	return false;
    }
    
    public int compareTo(Object other)
    {
    	// A non-TemplateDesign always sorts after (result 1). Otherwise metadata decides, then
    	// designInfo when the metadata is equal, then the title when both are equal. This design's
    	// metadata and designInfo, and both titles when those match, must be non-null.
    	int result = 1;
    	if (other instanceof TemplateDesign)
    	{
    		TemplateDesign design = (TemplateDesign) other;
    		if (metadata.equals(design.metadata))
    		{
    			if (designInfo.equals(design.designInfo))
    			{
    				result = title.compareTo(design.title);
    			}
    			else
    			{
    				result = designInfo.compareTo(design.designInfo);
    			}
    		}
    		else
    		{
    			result = metadata.compareTo(design.metadata);
    		}
    	}
    	return result;
    }
    
    public boolean equals(Object other)
    {
    	boolean result = false;
    	if (other instanceof TemplateDesign)
    	{
    		TemplateDesign design = (TemplateDesign) other;
    		// Equality needs this design's metadata, designInfo and title all set. When any of
    		// them is null the result is false, even when compared with itself.
    		if (design != null && metadata != null && designInfo != null && title != null)
    		{
    			result = metadata.equals(design.metadata) && designInfo.equals(design.designInfo) && title.equals(design.title);
    		}
    	}
    	return result;
    }
    
    /**
     * Lets the reader set the colour of the design it belongs to; the colour stays null until a 1
     * x 1 layer is read.
     */
    static void setColor(TemplateDesign design, Color color)
    {
    	design.color = color;
    }
    
    /**
     * Reads a design or canvas file, using depth as its state: 0 outside a layer and 1 after a
     * Layer start. At that start the element is handed to a new LayerItem, whose reader stores the
     * layer's values. The Layer text at depth 1 then checks those values.
     */
    class ImageProductReader extends MetadataReader
    {
        private static final String WIDTH_KEY = "TemplateWidth";
        private static final String HEIGHT_KEY = "TemplateHeight";
        
        private static final int STATE_IDLE = 1;
        private static final int STATE_LAYER = 2;
        private static final int STATE_DONE = 3;

		private int layerCount = 0;
        private double templateWidth = 0;
        private double templateHeight = 0;
        private LayerItem currentLayer = null;
        
    	ImageProductReader()
    	{
    		super();
    	}
        
        private void openLayer(String tag, Attributes attributes)
        {
            currentLayer = new LayerItem(tag, attributes, this);
        }
        
		public void onElementText(String tag, String value)
		{
            switch (depth)
			{
				case 0 :
				{
					if (tag.equals(TEMPLATE_TAG))
					{
						// Template-level text is passed on through forwardText. Width and height
						// are parsed as doubles, and a non-numeric value throws
						// NumberFormatException out of this method; the layer reader, by contrast,
						// catches it.
						forwardText(tag, value);
					}
                    else if (tag.equals(WIDTH_KEY))
                    {
                        this.templateWidth = Double.parseDouble(value);
                    }
                    else if (tag.equals(HEIGHT_KEY))
                    {
                        this.templateHeight = Double.parseDouble(value);
                    }
					break;
				}
				case 1 :
				{
                    // A layer is counted only when it has a non-zero width and height and its
                    // HoldsImage value was "true". A 1 x 1 layer sets the template colour from its
                    // R, G and B values, each of which must be 0 to 255, or the Color constructor
                    // throws IllegalArgumentException.
                    if (tag.equals(LAYER_TAG) && currentLayer.hasSize())
                    {
                    	if (currentLayer.holdsImage)
                    	{
                    		this.layerCount++;
                    	}
                        if (currentLayer.width == 1 && currentLayer.height == 1)
                        {
                            setColor(TemplateDesign.this, new Color(currentLayer.colorR, currentLayer.colorG, currentLayer.colorB));
                        }
                    }
					// resetDepth() is called after any text at depth 1, whether or not the layer
					// counted.
					resetDepth();
					break;
				}
			}
		}
		
		public void onElementStart(String tag, Attributes attributes)
		{
			switch (depth)
			{
				case 0 :
				{
					// Only a Layer start at depth 0 is acted on. It moves to depth 1 and replaces
					// currentLayer.
					if (tag.equals(LAYER_TAG))
					{
						depth = 1;
						openLayer(tag, attributes);
					}
					break;
				}
			}
		}

		int getLayerCount()
		{
			return layerCount;
		}

		double getTemplateWidth()
		{
			return templateWidth;
		}

		double getTemplateHeight()
		{
			return templateHeight;
		}
    }
    
    /**
     * Holds the values parsed from one Layer element. Width and height start at 0, so a layer
     * missing either size value fails hasSize.
     */
    private class LayerItem
    {
        public double width = 0;
        public double height = 0;
        public int colorR = 0;
        public int colorG = 0;
        public int colorB = 0;
        public boolean holdsImage = false;
        
        private class ImageLayerReader extends MetadataReader
        {
        	private static final String WIDTH_TAG = "Width";
            private static final String HEIGHT_TAG = "Height";
            private static final String COLOR_R_TAG = "ColorR";
            private static final String COLOR_G_TAG = "ColorG";
            private static final String COLOR_B_TAG = "ColorB";
            private static final String LAYER_TYPE_TAG = "LayerType";
            private static final String IMAGE_AREA_TAG = "ImageArea";
            private static final String HOLDS_IMAGE_TAG = "HoldsImage";

            private static final int STATE_WIDTH = 1;
            private static final int STATE_COLOR_R = 2;
            private static final int STATE_COLOR_G = 3;
            private static final int STATE_COLOR_B = 4;
            private static final int STATE_LAYER_TYPE = 5;
            private static final int STATE_IMAGE_AREA = 6;
            
			final LayerItem layerItem;

			public ImageLayerReader(MetadataReader metadataReader)
			{
				super(metadataReader);
				layerItem = LayerItem.this;
			}

			private final void setLayerType(String layerTypeValue)
			{
			}

			private final void setHoldsImage(String holdsImageValue)
			{
				// Only the exact text "true" marks the layer as holding an image.
				layerItem.holdsImage = holdsImageValue.equals("true");;
			}
			
			protected void onLayerType(String value)
			{
			}
			
			public void onElementText(String tag, String value)
			{
				// A width, height or colour value that is not a number calls markFailed() instead
				// of throwing. Example: "12.5" for Width sets width to 12.5.
				try
				{
					switch (depth)
					{
						case 0 :
						{
							if (tag.equals(LAYER_TAG))
							{
								forwardText(tag, value);
							}
							break;
						}
						// Width and Height share STATE_WIDTH, so the tag decides which field is
						// set. Each state except the image-area one calls resetDepth() after its
						// first text.
						case STATE_WIDTH :
						{
							if (tag.equals(WIDTH_TAG))
							{
								layerItem.width = Double.parseDouble(value);
							}
							else if (tag.equals(HEIGHT_TAG))
							{
                                layerItem.height = Double.parseDouble(value);
                            }
							resetDepth();
							break;
						}
						case STATE_COLOR_R :
						{
							if (tag.equals(COLOR_R_TAG))
							{
								layerItem.colorR = Integer.parseInt(value);
							}
                            resetDepth();
							break;
						}
						case STATE_COLOR_G :
						{
							if (tag.equals(COLOR_G_TAG))
							{
								layerItem.colorG = Integer.parseInt(value);
							}
                            resetDepth();
							break;
						}
						case STATE_COLOR_B :
						{
							if (tag.equals(COLOR_B_TAG))
							{
								layerItem.colorB = Integer.parseInt(value);
                            }
                            resetDepth();
							break;
						}
						case STATE_LAYER_TYPE :
						{
							if (tag.equals(LAYER_TYPE_TAG))
							{
								setLayerType(value);
							}
							resetDepth();
							break;
						}
						// This state persists until the ImageArea text itself arrives, so a
						// HoldsImage value read inside it is recorded. Every other state resets
						// after one value.
						case STATE_IMAGE_AREA :
						{
							if (tag.equals(IMAGE_AREA_TAG))
							{
								resetDepth();
							}
							else if (tag.equals(HOLDS_IMAGE_TAG))
							{
								setHoldsImage(value);
							}
							break;
						}
					}
				}
				catch (NumberFormatException nfe)
				{
					markFailed();
				}
			}

			public void onElementStart(String tag, Attributes attributes)
			{
				switch (depth)
				{
					case 0 :
					{
						// An empty or null tag is ignored. Tags other than the listed ones leave
						// depth at 0, so their text is dropped unless the tag is Layer.
						if (tag == null || tag.length() == 0)
						{
							break;
						}
						
						if (tag.equals(WIDTH_TAG))
						{
							depth = STATE_WIDTH;
							break;
						}
						else if (tag.equals(HEIGHT_TAG))
						{
							depth = STATE_WIDTH;
							break;
						}
						else if (tag.equals(COLOR_R_TAG))
						{
							depth = STATE_COLOR_R;
							break;
						}
						else if (tag.equals(COLOR_G_TAG))
						{
							depth = STATE_COLOR_G;
							break;
						}
						else if (tag.equals(COLOR_B_TAG))
						{
							depth = STATE_COLOR_B;
							break;
						}
						else if (tag.equals(LAYER_TYPE_TAG))
						{
							depth = STATE_LAYER_TYPE;
							break;
						}
						else if (tag.equals(IMAGE_AREA_TAG))
						{
							depth = STATE_IMAGE_AREA;
						}
						
						break;
					}
				}
			}
        }
        
        public LayerItem(String tag, Attributes attributes, MetadataReader metadataReader)
        {
            // The layer's start element is dispatched to a new ImageLayerReader chained to the
            // given reader, and the values it parses are written into this item's fields.
            MetadataReader layerReader = new ImageLayerReader(metadataReader);
            layerReader.dispatchStart(tag, attributes);
        }
        
        public boolean hasSize()
        {
            // Any non-zero size counts, including negative values.
            if (width != 0 && height != 0)
            {
                return true;
            }
            return false;
        }
    }
}
