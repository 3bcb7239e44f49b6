package com.torberel.imagealigner.view;

import com.torberel.utils.AppSettings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

/**
 * 
 * A {@link javax.swing.JPanel} that shows a huge label with 
 * an instruction for the user to drag the images in the area. Once more images
 * than a given threshold are in the image list, the label disappears. 
 * 
 */
public class DragDropPanel extends JPanel
{
	
	ImageListView imageList; 
	
	/**
	 * This panel will paint a custom background.
	 */
	Color background = new Color(AppSettings.getLightTableBackground());
	private String hintText = "Drag images here"; 
	private int hintThreshold = 1; // if at the most 1 images is dropped the hint is shown
	
	
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g); 

		Graphics2D g2 = (Graphics2D) g; 
		g2.setPaint(background); 
		
		// Only the area below the image list gets the background. A negative start is clamped to
		// 0.
		int yStart = imageList.getHeight(); 
		Dimension size = this.getSize(); 
		
		g2.fillRect(0, yStart > 0? yStart: 0, size.width, size.height - yStart);

		
		// Draw the hint 
		if(shouldShowHint())
		{
			g2.setPaint(Color.WHITE);
			Font font = new Font("Serif", Font.BOLD, 25); 
			g2.setFont(font);

		    FontRenderContext frc = g2.getFontRenderContext();
		    
			// measure the text's width...
		    Rectangle2D bounds = font.getStringBounds(hintText, frc); 
		    double x,y; 
		    
		    // to center both vertically and horizontally..	
		    x = (getWidth() - bounds.getWidth()) / 2; // center horizontally
		    // getY() is negative for text above the baseline, so subtracting it turns the centred
		    // top into a baseline, e.g. height 400, text 30 high, y -23 gives 208.
		    y = (getHeight() - bounds.getHeight()) / 2 + -bounds.getY(); // center vertically

		    g2.drawString( hintText, (int)x, (int)y);
	    }

	}
	
	
	public ImageListView getImageList()
	{
		return imageList;
	}

	/**
	 * Let the client set some hint to be drawn in the middle of this panel.
	 * @param hint - the hint text
	 * @param hiddenIfSizeIs - the hint is hidden once the image list holds more entries than this
	 */
	public void setHint(String hint, int hiddenIfSizeIs)
	{
		hintText = hint; 
		hintThreshold = hiddenIfSizeIs; 
	}
	
	public void setImageList(ImageListView list)
	{
		imageList = list;
	}
	
	
	boolean shouldShowHint()
	{
		// check if there is something to "unhide"
		if((imageList != null && imageList.getItems() != null) && 
		   imageList.getItems().size() > hintThreshold)
		{
			return false; 
		}
		else 
		{
			return true; 
		}

	}
}
