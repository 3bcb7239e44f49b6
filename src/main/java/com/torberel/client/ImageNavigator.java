package com.torberel.client;

import com.torberel.utils.IconLoader;
import com.torberel.utils.ImageItem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Toolbar panel with previous/next buttons, an info-dialog toggle and a combo of the images. The
 * eventsSuppressed flag keeps combo changes made from code from reaching the item listener.
 */
public class ImageNavigator extends JPanel {


    public JButton previousButton = null;
    public JButton nextButton = null;
    public JButton infoButton = null;
    public JComboBox imageCombo = null;
    private ImageProject viewState = null;
    private ImageItem currentImage = null;
    private boolean eventsSuppressed = false;

    private String infoText = null;
    public JDialog infoDialog = null;


    /**
     * Sets the image shown as current, selects it in the imageCombo box
     * and refreshes the button states and the info dialog
     */
    public void setCurrentImage(ImageItem newImage) {
        currentImage = newImage;
        // Suppress events so this programmatic selection does not send the image back to
        // ImageMain.instance.showInEditPanelDefault.
        eventsSuppressed = true;
        imageCombo.setSelectedItem(currentImage);
        eventsSuppressed = false;
        // A step of 0 only refreshes the button states. The target is the current image, so
        // nothing new is shown. For example, index 0 of 3 disables previous and enables next.
        navigate(0);

        if (infoDialog != null) {
            updateInfoContent();
        }

    }

    private ArrayList images = null;

    /**
     * @return the list of images currently displayed in the imageCombo box
     */
    public ArrayList getImages() {
        return images;
    }

    /**
     * Set the image data in the imageCombo box
     */
    public void setImages(ArrayList images) {

        // removeAllItems and addItem fire selection events, and adding to an empty combo selects
        // the first item. The flag keeps these from reaching the item listener.
        eventsSuppressed = true;
        // Copied so that later changes to the caller's list leave the navigation order unchanged.
        // Button states are not refreshed here.
        this.images = new ArrayList(images);
        imageCombo.removeAllItems();
        for (Iterator i = this.images.iterator(); i.hasNext(); ) {
            imageCombo.addItem(i.next());
        }
        eventsSuppressed = false;

    }

    /**
     *
     * class that customizes the JComboBox
     * It extends BasicComboBoxRenderer which is the default Renderer for JComboBoxes
     */
    private class ImageDataListCellRenderer extends BasicComboBoxRenderer {

        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            // The renderer by default returns itself as a component;
            // the rendered entry is always shown enabled
            Component comp =
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            comp.setEnabled(true);
            return comp;

        }

    } // end of class ImageDataListCellRenderer


    /**
     * Default ImageNavigator constructor.
     */
    public ImageNavigator() {

        // create all the components
        previousButton = new JButton(IconLoader.getIcon("Back16.gif"));
        previousButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                navigate(-1);
            }
        });
        previousButton.setToolTipText("Previous Image");
        previousButton.setPreferredSize(new Dimension(25, 15));

        nextButton = new JButton(IconLoader.getIcon("Forward16.gif"));
        nextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                navigate(1);
            }
        });
        nextButton.setToolTipText("Next Image");
        nextButton.setPreferredSize(new Dimension(25, 15));

        infoButton = new JButton(IconLoader.getIcon("Information16.gif"));
        infoButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The button toggles: a second click disposes the dialog and drops the reference,
                // so the next click builds a fresh one.
                if (infoDialog == null) {
                    openInfoDialog();
                } else {
                    infoDialog.dispose();
                    infoDialog = null;
                }
            }
        });
        infoButton.setPreferredSize(new Dimension(20, 15));
        infoButton.setToolTipText("Show image information");

        imageCombo = new JComboBox();
        imageCombo.setRenderer(new ImageDataListCellRenderer());
        imageCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // A selection change also fires DESELECTED for the old item. Only SELECTED events
                // that are not suppressed are acted on.
                if (e.getStateChange() == ItemEvent.SELECTED && !eventsSuppressed) {
                    ImageMain.instance.showInEditPanelDefault((ImageItem) e.getItem());
                }
            }
        });
        imageCombo.setToolTipText("Select image to view");
        // always enable the combo box on creation
        imageCombo.enable();

        // set the button enabled states to false
        navigate(0);

    }



    /**
     * ImageNavigator constructor whose previous and next buttons also
     * refresh and repaint the image panel of the given view.
     */
    public ImageNavigator(final ImageView imageView) {

        // create all the components
        previousButton = new JButton(IconLoader.getIcon("Back16.gif"));
        previousButton.addActionListener(new ActionListener() {


            // This variant also refreshes and repaints the view's image panel after each step.
            public void actionPerformed(ActionEvent e) {
                navigate(-1);
                imageView.imagePanel.refresh();
				imageView.imagePanel.repaint();
            }
        });
        previousButton.setToolTipText("Previous Image");
        previousButton.setPreferredSize(new Dimension(25, 15));

        nextButton = new JButton(IconLoader.getIcon("Forward16.gif"));
        nextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                navigate(1);
                imageView.imagePanel.refresh();
				imageView.imagePanel.repaint();
            }
        });
        nextButton.setToolTipText("Next Image");
        nextButton.setPreferredSize(new Dimension(25, 15));

        infoButton = new JButton(IconLoader.getIcon("Information16.gif"));
        infoButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (infoDialog == null) {
                    openInfoDialog();
                } else {
                    infoDialog.dispose();
                    infoDialog = null;
                }
            }
        });
        infoButton.setPreferredSize(new Dimension(20, 15));
        infoButton.setToolTipText("Show image information");

        imageCombo = new JComboBox();
        imageCombo.setRenderer(new ImageDataListCellRenderer());
        imageCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED && !eventsSuppressed) {
                    ImageMain.instance.showInEditPanelDefault((ImageItem) e.getItem());
                }
            }
        });
        imageCombo.setToolTipText("Select image to view");

        // set the button enabled states to false
        navigate(0);

    }




    /**
     * Moves the current image by the given number of steps in the image list,
     * updates the enabled states of the previous and next buttons and shows
     * the new image in the edit panel.
     */
    public void navigate(int stepCount) {

        // With no list, an empty list or no current image, both buttons are disabled and nothing
        // is shown.
        if (images == null || currentImage == null || images.size() == 0) {
            previousButton.setEnabled(false);
            nextButton.setEnabled(false);
            return;
        }
        // indexOf uses equals and gives -1 when the current image is not in the list. In that case
        // a step of 0 fails the bounds check, and the buttons keep their previous state.
        int currentIndex = images.indexOf(currentImage);
        // An out-of-range step changes neither buttons nor image. For example, at index 2 of 3, a
        // step of 1 gives 3 >= 3 and returns.
        if (currentIndex + stepCount < 0 || currentIndex + stepCount >= images.size()) {
            return;
        }

        // The buttons reflect the target index. For example, with 3 images, stepping -1 from index
        // 1 reaches 0, which disables previous and enables next.
        if (currentIndex + stepCount == 0) {
            previousButton.setEnabled(false);
        } else {
            previousButton.setEnabled(true);
        }
        if (currentIndex + stepCount == images.size() - 1) {
            nextButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
        }

        ImageItem newImage = currentImage;
        // The bounds were checked above, so on failure this only logs and newImage stays the
        // current image.
        try {
            newImage = (ImageItem) images.get(currentIndex + stepCount);
        }
        catch (Exception ex) {
            System.err.println(" TRYING TO MOVE IN IMAGE NAVIGATION TO AN IMAGE OUT OF BOUNDS " + ex);
        }

        // Compared by identity. currentImage itself is not changed here; only the edit panel is
        // asked to show the new image.
        if (newImage != currentImage) {
            ImageMain.instance.showInEditPanelDefault(newImage);
        }
    }

/**
     * Creates, fills and displays the info dialog if it is not already open
     */
    public void openInfoDialog() {
        if (infoDialog == null) {
            // Non-modal and owned by ImageMain.instance, so the navigator stays usable while it is
            // open.
            infoDialog = new JDialog(ImageMain.instance, "Image Information", false);
            infoDialog.addWindowListener(new WindowAdapter() {

                // Closing from the window frame also clears the reference, so the info button
                // opens a new dialog next time.
                public void windowClosing(WindowEvent e) {
                    infoDialog.setVisible(false);
                    infoDialog.dispose();
                    infoDialog = null;
                }
            });

            // Content is built before pack. The setSize that follows replaces the packed size with
            // 450x200.
            updateInfoContent();
            infoDialog.setLocation(imageCombo.getLocation());
            infoDialog.pack();
            infoDialog.setSize(450, 200);
            infoDialog.setVisible(true);
        }
    }

  /**
     * Construct and display the meta data for the current image
     */
    public void updateInfoContent() {

        // Without an open dialog there is nothing to build.
        if (infoDialog == null)
            return;

        // Rebuilt from scratch on each call so that rows from the previously shown image do not
        // remain.
        if (infoDialog.getContentPane().countComponents() > 0) {
            infoDialog.getContentPane().removeAll();
        }


        // Without a current image the dialog is left empty. Otherwise its name, size, file and
        // attributes are read without null checks.
        if (currentImage == null) {
            infoDialog.getContentPane().validate();
            infoDialog.getContentPane().repaint();
            return;
        }
        JPanel attsPanel = new JPanel();
        attsPanel.setLayout(new GridBagLayout());
        // gridy starts at 0, but addInfoRow increments it before adding, so the first row lands at
        // gridy 1.
        GridBagConstraints layoutConstraints = new GridBagConstraints();
        layoutConstraints.gridx = 0;
        layoutConstraints.gridy = 0;
        layoutConstraints.anchor = GridBagConstraints.NORTHWEST;

        // put the current name in as the first field
        addInfoRow("Name: ", currentImage.getName(), layoutConstraints, attsPanel);

        Dimension imageSize = currentImage.getRotatedSize();
        addInfoRow("Size: ", String.valueOf(imageSize.width) + "x" +
                   String.valueOf(imageSize.height), layoutConstraints, attsPanel);

        addInfoRow("Location: ", currentImage.getOriginalFile().getAbsolutePath(),
                   layoutConstraints, attsPanel);

        // create and add the rows for attributes if there are any
        HashMap nodeAtts = currentImage.getAttributes();
        if (nodeAtts != null) {

            Object nodeKey = null;
            Object nodeValue = null;

            // create a sorted arraylist of the keys in the hash map
            // so that they are returned in neat alphabetical order
            ArrayList keyList = new ArrayList(nodeAtts.keySet());
            Collections.sort(keyList);

            for (Iterator i = keyList.iterator(); i.hasNext(); ) {

                // Keys and values must be Strings, otherwise these casts throw. Sorting also
                // requires the keys to be mutually comparable.
                nodeKey = (String) i.next();
                nodeValue = (String) nodeAtts.get(nodeKey);

                // Rows whose key or value is null or empty are left out.
                if (nodeKey != null && nodeValue != null && !nodeKey.equals("") && !nodeValue.equals("")) {
                    addInfoRow(nodeKey + ": ", (String) nodeValue, layoutConstraints, attsPanel);
                }

            }

        }

        JScrollPane scrollPane = new JScrollPane(attsPanel);
        // Each scroll-arrow click moves 8 pixels.
        scrollPane.getVerticalScrollBar().setUnitIncrement(8);

        infoDialog.getContentPane().add(scrollPane);
        // The content changed on a dialog that may already be visible, so layout and painting are
        // redone.
        infoDialog.getContentPane().invalidate();
        infoDialog.getContentPane().validate();
        infoDialog.getContentPane().repaint();
    }

      /**
      * Disposes of the info dialog if it is open
      */
     public void disposeInfoDialog() {
         // Safe to call repeatedly; a second call finds null and does nothing.
         if (infoDialog != null) {
             infoDialog.dispose();
             infoDialog = null;
         }
     }

     /**
      * Makes the info dialog visible again if it exists
      */
     public void showInfoDialog() {
         // Shows the same dialog with its current content; nothing is rebuilt.
         if (infoDialog != null) {
             infoDialog.setVisible(true);
         }
     }

     /**
      * Hides the info dialog if it exists
      */
     public void hideInfoDialog() {
         if (infoDialog != null) {
             infoDialog.setVisible(false);
         }
     }

      /**
     * Helper method used to add a name/value row to the info panel
     */
    private void addInfoRow(String name, String value,
                            GridBagConstraints layoutConstraints, Container c) {

        // advance the row
        layoutConstraints.gridy++;
        // create and laydown the component
        layoutConstraints.gridx = 0;
        c.add(new JLabel(name), layoutConstraints);
        layoutConstraints.gridx++;
        c.add(new JLabel(value), layoutConstraints);
    }


} // end of img view panel
