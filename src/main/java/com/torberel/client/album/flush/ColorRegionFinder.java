/*
 * Scans an image for rectangular blocks of one exact RGB color and collects those larger than 50
 * pixels in each direction as Rectangles. findRegions copies every pixel into the shared pixels
 * array, then calls examinePixel for each pixel in row order. examinePixel reads that array, so it
 * needs findRegions to have loaded it first. For each matching pixel not already inside a found
 * rectangle, it measures how far the color runs to the right along the row and down the column,
 * and makes a rectangle from those two lengths. Diagnostic lines go to a log file throughout, and
 * the writer is closed when the scan ends.
 */
package com.torberel.client.album.flush;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;

public class ColorRegionFinder
{
    private BufferedImage image = null;

    private int red = -1;
    private int blue = -1;
    private int green = -1;

    private int height = -1;
    private int width = -1;

    private int[] pixels = null;

    /**
     * Holds the found Rectangles and is never cleared, so a second findRegions keeps the earlier
     * results and skips pixels inside them. The returned list is this same field.
     */
    private ArrayList regions = new ArrayList();

    public ColorRegionFinder(BufferedImage img, Color c)
    {
        red = c.getRed();
        blue = c.getBlue();
        green = c.getGreen();
        height = img.getHeight();
        width = img.getWidth();
        image = img;
    }

    public void examinePixel(int x, int y, int argb)
    {
        int[] rgb = unpackArgb(argb);
        writeLog(new StringBuffer(" x ").append(x).append(" y ").append(y).append(" pixel ").append(argb).
                   append(" r ").append(rgb[0]).append(" g ").append(rgb[1]).append(" b ").append(rgb[2]).toString());
        // Alpha is ignored, so only the three RGB channels must match the target exactly.
        if (rgb[0] == red && rgb[1] == green && rgb[2] == blue)
        {
            boolean isInSomeRect = false;
            // Skipping pixels inside a rectangle that was already found keeps one block from
            // adding a new rectangle at every pixel inside it.
            for(Iterator i = regions.iterator(); i.hasNext(); )
            {
                Shape r = (Shape)i.next();
                if (r.contains(x, y))
                {
                    isInSomeRect = true;
                    break;
                }
            }
            if (isInSomeRect) return;
            int endx = -1;
            int i=x+1;
            // The loop condition stops the scan at the first mismatching pixel, because endx is no
            // longer -1 after it.
            for(; i<width && endx==-1 ; i++)
            {
                int val = pixels[y*width + i];
                rgb = unpackArgb(val);
                writeLog(new StringBuffer(" FINDING END X ct ").append(i).
                               append(" r ").append(rgb[0]).append(" g ").append(rgb[1]).append(" b ").append(rgb[2]).toString());
                if (rgb[0] != red || rgb[1] != green || rgb[2] != blue)
                {
                    endx = i;
                }
            }
            // Reaching the edge without a mismatch means the run ends there. On a 200-wide image,
            // a run from x=120 gives width 80. A first mismatch at 181 gives endx 181 and width
            // 61.
            if (endx == -1) endx = width;
            writeLog(new StringBuffer(" end x ").append(endx).toString());
            int endy = -1;
            int j=y+1;
            // The height is measured only down the starting column, and the result assumes the
            // block is a true rectangle below its whole top row.
            for(; j<height && endy==-1 ; j++)
            {
                int val = pixels[j*width + x];
                rgb = unpackArgb(val);
                if (rgb[0] != red || rgb[1] != green || rgb[2] != blue)
                {
                    endy = j;
                }
            }
            if (endy == -1) endy = height;
            writeLog(new StringBuffer(" end y ").append(endy).toString());
            // Both sides must be strictly greater than 50. With x=10, endx=61 gives a width of 51
            // and is kept, while endx=60 gives 50 and is dropped.
            if((endx - x > 50) && (endy - y > 50)) {
                Rectangle r = new Rectangle(x, y, (endx -x), (endy-y));
                regions.add(r);
                writeLog(new StringBuffer(" adding r ").append(r).toString());
            }
        }
    }

    private int[] unpackArgb(int pixel)
    {
        int[] rgb = new int[4];
        // Shifting left 24 and then arithmetically right 24 sign-extends the red byte, and the
        // mask turns it back into 0–255. For red 0x80, this gives 0xFFFFFF80 and then 128.
        int value = pixel >> 16; value = value << 24; value = value >> 24;
        rgb[0] = value & 0xff;// red
        rgb[1] = (pixel >> 8) & 0xff;
        rgb[2] = pixel & 0xff;
        // The shift binds tighter than the mask, so this is (pixel >> 24) & 0xff, which is the
        // alpha value from 0 to 255.
        rgb[3] = pixel >> 24 & 0xff;
        return rgb;
    }

    public ArrayList findRegions()
    {
        pixels = new int[width*height];
        // getRGB returns default ARGB ints in row order with a scan length of width, which is why
        // a pixel sits at index y*width + x.
        pixels = image.getRGB(0, 0, width, height, pixels, 0, width);

        for(int y=0; y<height; y++)
        {
            for(int x=0; x<width; x++)
            {
                int val = pixels[y*width + x];
                examinePixel(x, y, val);
            }
        }
        writeLog(new StringBuffer(" total num pixels ").append(pixels.length).toString());
        // A failure to close is only printed to standard output. The writer is still set to null,
        // so later logging reopens the file.
        if (logWriter != null) try { logWriter.close(); } catch(IOException e) {
            System.out.println(new StringBuffer(" err ").append(e).toString());
        }
        logWriter = null;
        return regions;
    }

    /**
     * The log path is fixed, so every instance writes to the same file.
     */
    File logFile = new File("c:\\output.txt");
    OutputStreamWriter logWriter = null;

    /**
     * Each instance opens the log file on its first message, and again after a scan closes it,
     * and overwrites it rather than appending.
     */
    private void writeLog(String text)
    {
        // If the file cannot be opened, the writer stays null and the next line drops the message.
        if(logWriter==null) try {logWriter = new FileWriter(logFile); } catch(IOException e) {}
        if(logWriter==null) return;

        try{
            logWriter.write(new StringBuffer(String.valueOf(text)).append("\r\n").toString());
        }catch(IOException e) {
            System.out.println(new StringBuffer(" err ").append(e).toString());
        }
    }

}
