/*
 * Lets the user pick, in a modal dialog, the default mat for each number of images a mat can hold
 * at the album's current size. chosenMats maps an image count to a mat id; it starts from the
 * first mat in each defaults list and is updated by selectMat. Choosing a count in the combo box
 * calls setNumImages, which rebuilds the controls and fills the scrolling preview with a MatPanel
 * for each catalog mat available at that size and count. Saving writes chosenMats to the album
 * size file, hands it to the album and starts the album's defaults thread. Cancelling or closing
 * the window discards the choices.
 */
package com.torberel.client.album;

import com.torberel.utils.AppSettings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;

import layout.TableLayout;

public class MatChooserDialog extends JDialog
{
    private JPanel previewPanel;

    private JPanel controlPanel;

    /**
     * Supplies company, design, size and page fields, as well as the mats available for each size
     * and image count.
     */
    private AlbumCatalog catalog;

    public AlbumPanel2 album;

    /**
     * Size setting read from the album; populatePreview uses it to ask the catalog for mats.
     */
    private String sizeId;

    private JScrollPane scrollPane;

    /**
     * Image count currently previewed; setNumImages rebuilds only when it is asked for a different
     * value.
     */
    private int numImages;

    private JToolBar toolBar;

    /**
     * Panel highlighted as the current choice; selectMat turns it back to black before
     * highlighting the next one.
     */
    private MatPanel selectedMat = null;

    /**
     * Maps each image count to an ArrayList of mats; only the first element of each list is used,
     * as the starting choice.
     */
    private Map defaultMats;

    /**
     * Shares cell 1,4 with the large preview of a chosen mat, so it is hidden while a mat is
     * selected.
     */
    private JLabel hintLabel = new JLabel("   Select a mat from the right.");

    private JLabel selectedIdLabel = null;

    /**
     * Current choice for each image count, written out by saveDefaults; the constructor reassigns
     * it before seeding it.
     */
    private Map chosenMats = new HashMap();

    JComboBox numImagesBox = new JComboBox();

    /**
     * When true, the combo box listener ignores selection changes; buildControls sets it back to
     * false.
     */
    public boolean suppressEvents = false;

    Dimension thumbSize = new Dimension(75, 75);

    /**
     * Two thumbnails side by side plus a 5 pixel gap, 75*2+5 = 155 wide and 75 high, used for
     * double-page mats.
     */
    Dimension spreadSize = new Dimension((int) (thumbSize.getWidth() * 2 + 5), (int) thumbSize.getHeight());

    Dimension selectedSize = new Dimension(200, 200);

    Dimension smallSize = new Dimension(50, 50);

    Dimension doublePageSize = new Dimension(50, 100);

    Dimension singlePageSize = new Dimension(100, 100);

    public MatChooserDialog(AlbumCatalog catalog, AlbumPanel2 album, Map defaults)
    {
        this.catalog = catalog;
        this.album = album;
        this.defaultMats = defaults;
        chosenMats = new HashMap();
        for (Iterator it = defaultMats.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            // Seeds each count's choice with the first mat in its defaults list.
            chosenMats.put(entry.getKey(), ((ArrayList) entry.getValue()).get(0));
        }
        sizeId = album.getAlbumSetting("AlbumSizeID");
        setModal(true);
        setSize(new Dimension(620, 540));
        setTitle("Choose Default Mats");
        this.addWindowListener(new WindowAdapter()
        {
            final MatChooserDialog dialog = MatChooserDialog.this;

            public void windowClosing(WindowEvent e)
            {
                dialog.close();
            }

        });
        Rectangle d = album.mainFrame.getBounds();
        // Offsets of 275 and 235 are roughly half of the 620x540 dialog, which places it near the
        // centre of the album's main frame.
        this.setLocation((int) (d.getWidth() / 2 - 275 + d.getX()), (int) (d.getHeight() / 2 - 235 + d.getY()));
        double[][] cells =
        { { 10, 225, 15, 350, 10 }, { 65, 435, 10 } };

        getContentPane().setLayout(new TableLayout(cells));
        String companyId = album.getAlbumSetting("AlbumCompanyID");
        String companyName = catalog.getCompanyField(companyId, "CompanyName");
        String designId = album.getAlbumSetting("AlbumDesignID");
        String designName = catalog.getDesignField(designId, "AlbumName");
        String sizeId = album.getAlbumSetting("AlbumSizeID");
        String sizeName = catalog.getSetting(sizeId, "SizeDescription");
        StringBuffer buff = new StringBuffer("<html><font size=4><b>");
        buff.append("Default mats for : ").append(companyName).append("- ").append(designName).append(", ").append(sizeName);
        JLabel title = new JLabel(buff.toString());
        this.getContentPane().add(title, "1,0,3,0");
        buildPreview();
        // get the list of numbers of images.
        ArrayList imgNums = new ArrayList();
        // Collects each distinct nonzero NumImages value across the size's entries; values 2, 1, 0
        // and 2 give 1 and 2 after sorting.
        for (Iterator it = this.catalog.getSizeEntries(this.sizeId).values().iterator(); it.hasNext();)
        {
            Map m = (Map) it.next();
            // new Integer throws NumberFormatException if an entry's NumImages is missing or not
            // numeric.
            Integer numImg = new Integer((String) m.get("NumImages"));
            if (!imgNums.contains(numImg) && (numImg.intValue() != 0))
                imgNums.add(numImg);
        }
        // sort the numbers
        Collections.sort(imgNums);
        // add to combo box
        int i = 0;
        for (Iterator it = imgNums.iterator(); it.hasNext();)
        {
            numImagesBox.addItem(it.next());
            i++;
        }
        numImagesBox.addActionListener(new ActionListener()
        {
            final MatChooserDialog dialog = MatChooserDialog.this;

            public void actionPerformed(ActionEvent e)
            {
                // Count changes reach setNumImages only while suppressEvents is false.
                if (!dialog.suppressEvents)
                    dialog.setNumImages((Integer) ((JComboBox) e.getSource()).getSelectedItem());
            }

        });
        selectedIdLabel = new JLabel();
        controlPanel = new JPanel();
        buildControls();
        scrollPane = new JScrollPane(previewPanel);

        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this.getContentPane().add(controlPanel, "1,1");
        this.getContentPane().add(scrollPane, "3,1");
        // setNumImages acts only when the count changes. Setting a different count first forces the
        // initial build for the combo box's first count, or 1 image when the box is empty.
        Integer firstNum = numImagesBox.getItemCount() > 0 ? (Integer) numImagesBox.getItemAt(0) : new Integer(1);
        numImages = firstNum.intValue() + 1;
        setNumImages(firstNum);
        validate();
        setVisible(true);
    }

    private void buildPreview()
    {
        previewPanel = new JPanel();
        previewPanel.setPreferredSize(new Dimension(350, 850));
        previewPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));

    }

    private void buildControls()
    {
        // Clears everything, including any large preview added by selectMat, and lays the fixed
        // controls out again; both setNumImages and selectMat start from this state.
        controlPanel.removeAll();
        double[][] controlCells =
        { { 8, 35, 35, 60, 35, 35, 5 }, { 5, 22, 22, 30, 200, 50, 22, 55, 0, 0 } };
        controlPanel.setLayout(new TableLayout(controlCells));
        controlPanel.setBorder(BorderFactory.createRaisedBevelBorder());
        String numberOfImages = "   Number Of Images:";
        if (AppSettings.shortLabels)
            numberOfImages = "Number Of Images:";
        controlPanel.add(new JLabel(numberOfImages), "1,2,3,2");
        suppressEvents = false;
        controlPanel.add(numImagesBox, "4,2,5,2");
        controlPanel.add(selectedIdLabel, "1,3,5,3");
        controlPanel.add(hintLabel, "1,4,5,4");
        double[][] buttonCells =
        { { 5, 90, 5, 90, 5 }, { 55 } };
        JPanel buttonPanel = new JPanel(new TableLayout(buttonCells));
        String blank = "";

        String caption;
        if (AppSettings.compactButtons || AppSettings.shortLabels)
            caption = "<html>Save and Close";
        else
            caption = "<html><align=center>Save and<p>Close";
        JButton button = new JButton(caption);
        button.addActionListener(new ActionListener()
        {
            final MatChooserDialog dialog = MatChooserDialog.this;

            public void actionPerformed(ActionEvent e)
            {
                dialog.saveDefaults();
            }

        });
        buttonPanel.add(button, "3,0");
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener()
        {
            final MatChooserDialog dialog = MatChooserDialog.this;

            public void actionPerformed(ActionEvent e)
            {
                dialog.close();
            }

        });
        buttonPanel.add(cancelButton, "1,0");
        controlPanel.add(buttonPanel, "1,7,6,8");

    }

    /**
     * Writes the choices to the album size file before giving them to the album and starting its
     * defaults thread, then closes the dialog.
     */
    private void saveDefaults()
    {
        AlbumStorage.writeKeyValueFile(chosenMats, album.getAlbumSizeFile());
        album.setMatDefaults(chosenMats);
        album.startDefaultsThread();
        close();
    }

    private void populatePreview(int numImgs)
    {
        int perRow = 4;
        int cnt = 0;
        previewPanel.removeAll();
        numImages = numImgs;
        // Mats for this size and count, keyed by mat id; the loop walks getAlbumNames, so panels
        // appear in that order, and it keeps only ids found here.
        Map sizeMats = catalog.getSizeMats(sizeId, String.valueOf(numImgs));
        MatPanel selected = null;
        if (sizeMats == null || sizeMats.size() <= 0)
            previewPanel.add(new JLabel("<html>There are no mats available for the selected <p>number of images</p></html>"));
        else
        {
            for (Iterator it = catalog.getAlbumNames().iterator(); it.hasNext();)
            {
                String matId = (String) it.next();
                if (sizeMats.containsKey(matId))
                {
                    Map matEntry = album.lookupSize(matId);
                    // double pages take up two slots
                    if (isDoublePage(matId))
                    {
                        cnt += 2;
                        previewPanel.add(new MatPanel(this, matEntry, matId, spreadSize, album.getPageSize(), true, doublePageSize));
                    } else
                    {
                        cnt++;
                        previewPanel.add(new MatPanel(this, matEntry, matId, thumbSize, album.getPageSize(), true, singlePageSize));
                    }
                }
            }
        }
        // Rows of thumbnails used for the preferred height: 9 slots give 2, so the height is 2*75
        // + 2*5 + 150 = 310, while the FlowLayout wraps panels within the 350 pixel width.
        double pg = Math.ceil((cnt / perRow));
        previewPanel.setPreferredSize(new Dimension(350, (int) (pg * thumbSize.getHeight() + pg * 5 + 150)));
        previewPanel.validate();
        scrollPane.validate();
        previewPanel.repaint();

    }

    /**
     * True only when the catalog's "Pages" field for the mat is exactly "2"; a null or empty id, a
     * missing catalog or a missing field all count as a single page.
     */
    private boolean isDoublePage(String matId)
    {
        if (matId == null || catalog == null)
            return false;
        if ("".equals(matId))
            return false;
        String pages = catalog.getPageField(matId, "Pages");
        if (pages == null)
            return false;
        if ("2".equals(pages))
            return true;
        return false;

    }

    public void setNumImages(Integer numImgs)
    {
        // For the same count nothing is rebuilt, which also keeps the current selection.
        if (numImgs.intValue() != numImages)
        {
            buildControls();
            selectedIdLabel.setText("");
            hintLabel.setVisible(true);
            controlPanel.validate();
            controlPanel.repaint();
            populatePreview(numImgs.intValue());
            // select the mat that is already set
            if (chosenMats.containsKey(numImgs))
            {
                String matId = (String) chosenMats.get(numImgs);
                Map matEntry = album.lookupSize(matId);

                // Builds a separate panel for the saved mat, with its flag false unlike the
                // preview thumbnails, so that selectMat can show it and record it again.
                MatPanel selected = new MatPanel(this, matEntry, matId, new Dimension(75, 75), album.getPageSize(), false, isDoublePage(matId) ? doublePageSize
                        : singlePageSize);
                selectMat(selected);
            }
        }
    }

    public void onShow()
    {

    }

    /**
     * Hides and disposes the dialog without saving; both Cancel and the window's close button use
     * this.
     */
    public void close()
    {
        setVisible(false);
        dispose();
    }

    /**
     * Hides the dialog but does not dispose it.
     */
    public void closeForSelection(String matId)
    {
        setVisible(false);
    }

    /**
     * Records the mat as the choice for the count selected in the combo box, highlights it in
     * blue, shows its catalog ID and places a large preview in the hint's cell.
     */
    public void selectMat(MatPanel mat)
    {
        if (this.selectedMat != null)
            this.selectedMat.setBackground(Color.black);
        // The rebuild removes the previous large preview before the new one goes into cell 1,4.
        buildControls();
        selectedMat = mat;
        selectedMat.setBackground(Color.blue);
        String matId = selectedMat.getId();
        // The key is the combo box's selected count, not the count passed to setNumImages.
        Integer numImages = (Integer) numImagesBox.getSelectedItem();
        // default mats are also stored in the album size file
        chosenMats.remove(numImages);
        chosenMats.put(numImages, matId);
        selectedIdLabel.setText(catalog.getPageField(matId, "ID"));
        Map matEntry = album.lookupSize(matId);
        hintLabel.setVisible(false);
        boolean isDouble = isDoublePage(matId);
        // Double-page mats pass smallSize (50x50) instead of singlePageSize (100x100).
        MatPanel selMat = new MatPanel(this, matEntry, matId, selectedSize, album.getPageSize(), false, isDouble ? smallSize : singlePageSize);
        controlPanel.add(selMat, "1,4,5,4");
        controlPanel.validate();
        controlPanel.repaint();

    }

    public AlbumCatalog getDatabase()
    {
        return catalog;
    }

}
