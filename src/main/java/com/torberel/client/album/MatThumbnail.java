package com.torberel.client.album;

import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Renders thumbnail images of the mats of an album.
 */
public class MatThumbnail
{
    private boolean outline = false;

    private boolean pending = false;

    private boolean showLabels = true;

    private ArrayList mats = new ArrayList();

    private Dimension size = null;

    private Color outlineColor = null;

    /**
     * Creates a new thumbnail for the given album item. The max side is the maximum size in pixels of the longest
     * side of the mat, the other dimension os scaled to maintain the aspect ratio.
     * 
     * @param maxSide the length in pixels of the longest side
     * @param album the albumPanel containing the mat
     * @param outline if true only a black outline of the page is drawn; otherwise the page is filled with the
     *            mat's background color.
     * @param labels if true the image names are added to the bottom of the mats.
     */
    public MatThumbnail(int maxSide, AlbumPanel2 album, boolean outline, boolean labels)
    {
        this.showLabels = labels;
        // Scales the longest page side to maxSide and keeps the aspect ratio. A 1200 by 800 page
        // with maxSide 100 gives 100 by 66, truncated. Square pages take the else branch at 100 by
        // 100.
        Dimension pageSize = album.getPageSize();
        if ((pageSize.getWidth() / pageSize.getHeight()) > 1)
        {
            size = new Dimension(maxSide, (int) (maxSide * (pageSize.getHeight() / pageSize.getWidth())));
        } else
        {
            size = new Dimension((int) (maxSide * (pageSize.getWidth() / pageSize.getHeight())), maxSide);
        }
        this.outline = outline;
        // Keeps pages only up to the last one with image shapes. The album's own list is left
        // unchanged.
        mats = trimToLastLabelled(new ArrayList(album.getPages()));
    }

    public void setSize(Dimension size)
    {
        this.size = size;
    }

    /**
     * Sets whether the pages will have an outline or be filled with background.
     * @param state
     */
    public void setOutline(boolean state)
    {
        this.outline = state;
    }

    public ArrayList getMats()
    {
        return mats;
    }

    /**
     * Covers and mat panels come back as new scaled copies on every call. Any other item is
     * returned as stored. The cover font is 12% of the width, so 12 for a 100 pixel thumbnail.
     */
    public AlbumItem getMat(int index)
    {
        AlbumItem item = (AlbumItem) mats.get(index);
        if (item instanceof CoverPage)
        {
            Color textColor = outline ? Color.black : ((CoverPage) item).getTextColor();
            item = new CoverPage(null, null, size, size, ((CoverPage) item).getBackground(), textColor, (int) (size.getWidth() * .12));
        } else if (item instanceof AlbumMatPanel)
        {
            // A 0 by 0 crop box and no resampling are used.
            MatComponent scaledMat = ((AlbumMatPanel) item).createSubPanel(size, new Dimension(0, 0), false);
            scaledMat.setShowLabels(showLabels);
            if (scaledMat instanceof ClosableAlbumItem)
                ((ClosableAlbumItem) scaledMat).setClosable(true);
            item = (AlbumMatPanel) scaledMat;
        }
        return item;
    }

    /**
     * Returns a new RGB image on each call. In outline mode only a black border is drawn;
     * otherwise the whole area is filled with the item's background. Labels go on top of the item.
     * release() is then called on what getMat returned, which for item types other than covers and
     * mat panels is the stored item itself.
     */
    public BufferedImage render(int index)
    {
        BufferedImage result = null;
        AlbumItem item = getMat(index);
        result = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = result.createGraphics();
        Rectangle bounds = new Rectangle(0, 0, size.width, size.height);
        if (outline)
        {
            g.setColor(Color.black);
            g.draw(bounds);
            g.setColor(outlineColor);
        } else
        {
            g.setColor(item.getBackground());
            g.fill(bounds);
        }
        item.draw(g);
        if (showLabels)
            drawLabels(g, item, size);
        g.dispose();
        item.release();
        return result;
    }

    /**
     * Only mat panels get labels. Each shape that has an image at its location is labelled with
     * the image name, centred on the shape's bottom edge. Clipping is cleared so a label may
     * extend past its shape.
     */
    private void drawLabels(Graphics2D g, AlbumItem item, Dimension size)
    {
        if (!(item instanceof AlbumMatPanel))
            return;
        if (item.getShapes() == null)
            return;
        ImageItem image = null;
        for (Iterator it = item.getShapes().entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            image = (ImageItem) ((AlbumMatPanel) item).imagesByLocation.get(entry.getKey());
            Shape area = (Shape) item.getShapes().get(entry.getKey());
            if (image != null)
            {
                String name = image.getName().trim();
                Rectangle bounds = area.getBounds();
                int x = bounds.x + (bounds.width / 2);
                int y = bounds.y + bounds.height;
                // Keeps a label for a shape that runs past the thumbnail's bottom edge inside the
                // image.
                if (y > size.getHeight())
                    y = size.height;
                g.setColor(Color.white);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                g.setFont(new Font("Arial", Font.PLAIN, 9));
                g.setClip(null);
                FontMetrics fontMetrics = g.getFontMetrics();
                // The white box is as wide as the text and one font height tall, ending at y. The
                // baseline sits maxDescent above y, so descenders stay inside the box.
                g.fillRect((x - (fontMetrics.stringWidth(name) / 2)), y - fontMetrics.getHeight(), fontMetrics.stringWidth(name), fontMetrics.getHeight());
                g.setClip(null);
                g.setColor(Color.black);
                g.drawString(name, (x - (fontMetrics.stringWidth(name) / 2)), y - fontMetrics.getMaxDescent());
            }
        }

    }

    // keeps the mats up to the last one that has image shapes
    private ArrayList trimToLastLabelled(ArrayList mats)
    {
        // Starting at 1 keeps at least the first two items even when no page has shapes.
        int last = 1;
        int size = mats.size();
        int i = 0;
        ArrayList result = new ArrayList();

        for (i = 0; i < size; i++)
        {
            // Only even indices are examined, each together with the following odd item. The odd
            // item is cast to AlbumMatPanel, so it must be one. When the even item is a cover or
            // not a mat panel, its pair is skipped.
            if (i % 2 != 1)
            {
                AlbumItem item = (AlbumItem) mats.get(i);
                if (item instanceof CoverPage || !(item instanceof AlbumMatPanel))
                    continue;

                int border = 0;
                if (((AlbumMatPanel) item).getShapes() != null)
                    last = i;
                if (i + 1 < size)
                {
                    AlbumItem lh = (AlbumItem) mats.get(i + 1);
                    if (((AlbumMatPanel) lh).getShapes() != null)
                        last = i + 1;
                }
            }
        }

        size = mats.size();
        i = 0;
        // For example, with 6 items and shapes only at index 3, items 0 to 3 are kept. An empty
        // list gives an empty result.
        while (i <= last && i < size)
        {
            result.add(mats.get(i));
            i++;
        }

        return result;
    }
}
