/*
 * Swing component that draws a BufferedImage centered in its bounds, or a bold centered text
 * message while no image is set. setImage flushes the previous image and repaints. Each paint
 * recomputes the centering offsets, sets the minimum and preferred size to the image size and
 * revalidates, so an enclosing scroll pane can follow the image's size. The main method is a demo:
 * it loads the file named by the first argument and precomputes a copy scaled to 250 pixels on its
 * longer side. It shows the placeholder text for five seconds, then the full image, and a button
 * swaps between the scaled and full copies.
 */
package com.torberel.ui;

import com.torberel.utils.ImageScaler;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * <p>Outputs a BufferedImage to the screen.</p>
 */
public class ImageViewer extends JComponent {

    private BufferedImage image  = null;

    private String text;

    /**
     * Set the image to be displayed
     * @param image the image to show; the previous one is flushed
     */
    public void setImage(BufferedImage image) {

        // The old image is flushed before the new one replaces it, even when the same image is
        // passed back in.
        if (this.image != null) {
            this.image.flush();
            this.image = null;
        }

        this.image = image;


        repaint();
    }

    /**
     * Sets the preferred and minimum size of this component
     * to the size of the currently bound image.
     */
    public void updateSize() {

        // Requires an image to be set, because it reads the image's width and height.
        Dimension dim = new Dimension(image.getWidth(null), image.getHeight(null));

        setMinimumSize(dim);
        setPreferredSize(dim);

    }

    /**
     * paint the component when necessary
     * @param g
     */
    public void paint(Graphics g) {

        super.paint(g);

        Dimension size = null;
        double y = 0.0;
        double x = 0.0;

        if (this.image != null) {

            size = this.getSize();
            // Offsets center the image: for a 400x300 component and a 200x100 image, y = 150 - 50
            // = 100 and x = 200 - 100 = 100; a larger image gives negative offsets.
            y = Math.round(size.getHeight()/2) - (this.image.getHeight(null)/2);
            x = Math.round(size.getWidth()/2) - (this.image.getWidth(null)/2);

            Dimension dim = new Dimension(image.getWidth(null), image.getHeight(null));

            setMinimumSize(dim);
            setPreferredSize(dim);

            g.drawImage(this.image, (int)x, (int)y, null);

        } else {
            drawPlaceholder(g);
        }



        // Re-runs layout so a size change made above reaches the parent container.
        this.revalidate();

    }

    /**
     * Draws the text message, centered, in place of the image.
     * @param g
     */
    private void drawPlaceholder(Graphics g) {

        Graphics2D ga = (Graphics2D) g;

        ga.setPaint(Color.BLACK);

        Font f = new Font("Serif", Font.BOLD, 18);
        ga.setFont(f);

        String message = this.getText();

        // The text is centered by its measured bounds; getY is the negative ascent, so subtracting
        // it moves the box's top down to the baseline.
        Rectangle2D bounds = f.getStringBounds(message, ga.getFontRenderContext());
        ga.drawString(message,
                (int)(((this.getWidth() - bounds.getWidth())/2)),
                (int)(((this.getHeight() - bounds.getHeight())/2) + (-(bounds.getY()))));
    }

    /**
     * Returns the placeholder text, or an empty string if none is set.
     */
    private String getText() {
        // A null text becomes an empty string, so measuring and drawing always get a non-null
        // string.
        return this.text == null ? "" : this.text;
    }

    public void setText(String txt) {
        this.text = txt;
    }

    public static void main(String args[]) throws InterruptedException, OutOfMemoryError, IOException, RuntimeException {

        JFrame frame = new JFrame();
        frame.setSize(500, 500);

        JPanel panel = new JPanel();
        panel.setLayout(new TableLayout(new double[][] {{TableLayout.FILL}, {TableLayout.FILL, TableLayout.PREFERRED}}));

        final ImageViewer imageViewer = new ImageViewer();

        BufferedImage image = ImageScaler.loadImage(new File(args[0]));

        Dimension size = new Dimension(image.getWidth(null), image.getHeight(null));
        Dimension maxSize = new Dimension(250, 250);
        double scaleFactor;

        // The longer side decides the factor: 1000x500 gives 250/1000 = 0.25, which yields
        // 250x125; square images take the height branch with the same result.
        if (size.getWidth() > size.getHeight()) {

            scaleFactor = maxSize.getWidth() / size.getWidth();

        } else {

            scaleFactor = maxSize.getHeight() / size.getHeight();

        }

        final BufferedImage scaledImage = ImageScaler.scale(image, scaleFactor);

        final JButton button = new JButton("Scale");
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(button);
        imageViewer.setText("Reading image");
        panel.add(new JScrollPane(imageViewer), "0,0");
        panel.add(buttonPanel, "0,1");

        final BufferedImage originalImage = image;

        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // The button label holds the toggle state: "Scale" shows the scaled copy, "Fit"
                // restores the original.
                if (button.getText().equals("Scale")) {
                    button.setText("Fit");

                    imageViewer.setImage(scaledImage);


                } else {
                    button.setText("Scale");
                    imageViewer.setImage(originalImage);
                }
            }
        });

        frame.setContentPane(panel);
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        // Keeps the placeholder text visible for five seconds before the full image replaces it.
        Thread.sleep(5000);

        imageViewer.setImage(image);
    }
}
