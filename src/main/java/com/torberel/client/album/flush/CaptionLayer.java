/*
 * A text layer whose text comes from an image item and, in MODE_WITH_AUTHOR, also from that item's
 * group name. The mode is fixed by the six-argument constructor and read back by renameMaskFile.
 * setCaptionFrom builds and stores the text, then effectiveOpacity repositions and repaints the
 * layer, but only when the text is not blank.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

import org.w3c.dom.Element;

public class CaptionLayer extends TextLayer2 {
    
    public static final int MODE_PLAIN = 0;
    public static final int MODE_WITH_AUTHOR = 1;
    public static final float DEFAULT_FONT_SIZE = 12f;
    private int mode = MODE_PLAIN;

    public CaptionLayer(DigitalTemplatePanel editor, int position,
                   Rectangle2D worldBounds, ImageProject appContext, Color backgroundColor)
    {
        this(editor, position, worldBounds, appContext, backgroundColor, MODE_PLAIN);
    }

    public CaptionLayer(DigitalTemplatePanel editor, int position,
                   Rectangle2D worldBounds, ImageProject appContext, Color backgroundColor, int mode)
    {
        super(editor, position, worldBounds, appContext, backgroundColor, false);
        // The caption starts empty and gets its text when setCaptionFrom is called.
        textStyle.setText("");
        this.mode = mode;
    }

    public CaptionLayer(DigitalTemplatePanel editor,
                        ImageProject appContext, Element e, boolean forSearch, boolean projOpen)
            throws Exception
    {
        // The mode is not read from the element, so a layer built this way keeps MODE_PLAIN.
        super(editor, appContext, e, forSearch, projOpen);
    }

    public void setCaptionFrom(ImageItem img, ImageGroup group) {
        String captionText;
        // The cases fall through on purpose, and a null image also drops from the plain case to
        // the default. Both paths, like any unknown mode, end with an empty caption.
        switch(mode)
        {
            case(MODE_WITH_AUTHOR):
                if(group != null && img != null) {
                    // Puts the group name and the image name on two lines, so "Trip" and "a.jpg"
                    // give "Trip\na.jpg". String.valueOf turns a null group name into the text
                    // "null".
                    captionText = new StringBuffer(String.valueOf(group.getName())).append("\n").append(img.getName()).toString();
                    break;
                }
                // without a group the plain caption is used
            case(MODE_PLAIN):
                if(img != null) {
                    captionText = img.getName();
                    break;
                }
            default:
                captionText = "";
                break;
        }
        textStyle.setText(captionText);
        effectiveOpacity();
    }

    public void effectiveOpacity()
    {
        // Empty or all-space text skips both the position update and the repaint.
        if(!textStyle.getText().trim().equals(""))
        {
            textStyle.updatePosition();
            getCanvas().repaint();
        }
    }

    public int renameMaskFile()
    {
        return mode;
    }

    public String getDisplayName()
    {
        return "Caption Layer";
    }
}
