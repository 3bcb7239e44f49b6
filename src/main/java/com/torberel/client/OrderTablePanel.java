/*
 * Builds a read-only Swing table that summarises the current lab order. It has one row per
 * selected image with ordered sizes, one column per print size, a per-image subtotal column and a
 * final Total row. The constructor does all the work in one pass: it reads sizes and quantities
 * from the project's current order, prices each quantity with its size's price, and advances the
 * supplied progress bar once per image. The static helpers list the album images recorded as
 * unordered in an UnorderedImages file in the project directory. They also turn size strings such
 * as 6x4 into oriented labels like H-4x6.
 */
package com.torberel.client;

import com.torberel.client.album.AlbumStorage;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ImageItem;
import com.torberel.utils.OrderContext;
import layout.TableLayout;

import java.awt.Color;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class OrderTablePanel extends JPanel
{

    /**
     * Needs a non-null progress bar and a project with a current order. The bar's maximum becomes
     * the number of selected images, and its value counts every image processed, whether or not
     * that image has ordered sizes.
     */
    public OrderTablePanel(ImageProject project, JProgressBar progressBar)
    {
        orderManager = null;
        this.progressBar = null;
        priceFormat = new DecimalFormat("0.00");
        this.project = null;
        this.progressBar = progressBar;
        progressBar.setString("Building Order Table");
        // Grid for TableLayout: the first array holds the column sizes and the second the row
        // sizes. The order table is placed in row 1, spanning columns 1 and 2.
        double size[][] = {
            {
                1.0D, -1D, 150D, 1.0D
            }, {
                10D, 0.98999999999999999D, 1.0D
            }
        };
        setLayout(new TableLayout(size));
        setOpaque(true);
        setBackground(Color.white);
        orderManager = project.getCurrentOrder();
        this.project = project;
        ArrayList sizeList = new ArrayList();
        Map contextTable = new HashMap();
        Map totalsSizeMap = new HashMap();
        // These are the sizes that have a quantity anywhere in the order; the loop uses them to
        // decide whether an earlier size still earns a column.
        ArrayList sizesWithQuantities = new ArrayList(project.getCurrentOrder().getSizeTotals(true).keySet());
        int idx = 0;
        int orderContextListSize = project.getAvailableSizes(true).size();
        // The last 13 sizes are always shown; earlier ones only when they have quantities
        for (Iterator it = project.getAvailableSizes(true).iterator(); it.hasNext();)
        {
            OrderContext orderContext = (OrderContext)it.next();
            String orderContextName = orderContext.getDescription();
            // Only sizes with idx at or above count minus 13 are always kept. With 20 sizes that
            // is idx 7 to 19, so the last 13. Any earlier size is kept only if it has a quantity
            // somewhere in the order.
            if (idx >= orderContextListSize - 13)
            {
                // Columns are keyed by description, so contextTable lets the quantity and price
                // lookups get from a column name back to its OrderContext. Two sizes with the same
                // description share one entry.
                sizeList.add(orderContextName);
                contextTable.put(orderContextName, orderContext);
            } else
            if (sizesWithQuantities.contains(orderContext))
            {
                sizeList.add(orderContextName);
                contextTable.put(orderContextName, orderContext);
            }
            idx++;
        }

        // Reversing flips the available-size order, then Name becomes column 0 and SubTotal the
        // last column: with sizes A, B, C available the header reads Name, C, B, A, SubTotal.
        Collections.reverse(sizeList);
        sizeList.add(0, "Name");
        sizeList.add(sizeList.size(), "SubTotal");
        ArrayList imageList = orderManager.getSelectedImagesWithCrops();
        Object data[][] = new Object[imageList.size() + 1][sizeList.size()];
        int numberRead = 0;
        int imageCount = 0;
        int numberOfSizes = 0;
        double subTotal = 0.0D;
        double orderTotal = 0.0D;
        progressBar.setMaximum(imageList.size());
        Collections.sort(imageList);
        for (Iterator it = imageList.iterator(); it.hasNext();)
        {
            ImageItem image = (ImageItem)it.next();
            if (orderManager.hasOrderedSizes(image))
            {
                subTotal = 0.0D;
                data[imageCount][0] = image.getName();
                // Index of the next size cell. It starts at 1, after the name, and ends equal to
                // the SubTotal column index, which the Total row and the column sizing after the
                // loop rely on.
                numberOfSizes = 1;
                for (Iterator sizeIt = sizeList.iterator(); sizeIt.hasNext();)
                {
                    String sizeName = (String)sizeIt.next();
                    if (!sizeName.equals("SubTotal") && !sizeName.equals("Name"))
                    {
                        int quantity = orderManager.getImageSizeQuantity(image, (OrderContext)contextTable.get(sizeName));
                        // Zero quantities show as blank cells, but the zero is still added to the
                        // size total and the subtotal, so every size column gets an entry in
                        // totalsSizeMap once any image is processed.
                        data[imageCount][numberOfSizes++] = quantity != 0 ? ((Object) (String.valueOf(quantity))) : "";
                        if (totalsSizeMap.containsKey(sizeName))
                        {
                            int currentSizeTotal = ((Integer)totalsSizeMap.get(sizeName)).intValue();
                            totalsSizeMap.put(sizeName, new Integer(currentSizeTotal + quantity));
                        } else
                        {
                            totalsSizeMap.put(sizeName, new Integer(quantity));
                        }
                        // Example: three prints of a size priced 2.5 add 7.5, which is shown as
                        // $7.50.
                        subTotal += ((OrderContext)contextTable.get(sizeName)).getPrice() * (double)quantity;
                    }
                }

                data[imageCount][numberOfSizes] = (new StringBuffer("$")).append(priceFormat.format(subTotal)).toString();
                orderTotal += subTotal;
            } else
            {
                // This cancels the increment below, so an image with nothing ordered takes no row
                // and the next ordered image reuses the same row index.
                imageCount--;
            }
            numberRead++;
            progressBar.setValue(numberRead);
            imageCount++;
        }

        int tableWidth = sizeList.size();
        // imageCount now equals the number of rows filled, so the Total row sits directly under
        // the last ordered image.
        data[imageCount][0] = "Total";
        for (int count = 1; count < numberOfSizes; count++)
        {
            if (count < tableWidth)
            {
                Integer totalForSize = (Integer)totalsSizeMap.get(sizeList.get(count));
                // A size whose quantities summed to zero shows a dash in the Total row rather than
                // 0.
                if (totalForSize.intValue() == 0)
                {
                    data[imageCount][count] = "-";
                } else
                {
                    data[imageCount][count] = totalForSize;
                }
            } else
            {
                data[imageCount][count] = "";
            }
        }

        // The grand total is the sum of all image subtotals, placed in the SubTotal column of the
        // Total row.
        data[imageCount][numberOfSizes] = (new StringBuffer("$")).append(priceFormat.format(orderTotal)).toString();
        JTable orderTable = new JTable(data, sizeList.toArray());
        orderTable.getColumnModel().getColumn(0).setPreferredWidth(150);
        orderTable.getColumnModel().getColumn(numberOfSizes).sizeWidthToFit();
        orderTable.setEnabled(false);
        orderTable.setRowSelectionAllowed(true);
        orderTable.setColumnSelectionAllowed(false);
        if (AppSettings.compactMode)
        {
            orderTable.setGridColor(Color.darkGray);
        }
        add(new JScrollPane(orderTable), "1,1,2,1");
        JScrollPane unorderedListPane = new JScrollPane(buildUnorderedImagesList(project));
        unorderedListPane.setColumnHeaderView(new JLabel("Unordered Album Images"));
        validate();
    }

    /**
     * Builds one line per image and size pair in the form "(count) size name". For example, img1
     * counted twice at 4x6 gives "(2) V-4x6 img1". An empty store yields the single line "No
     * unordered images".
     */
    private static JList buildUnorderedImagesList(ImageProject project)
    {
        Map unorderedImages = loadUnorderedImages(project);
        List stringList = new ArrayList();
        if (unorderedImages.size() > 0)
        {
            for (Iterator it = unorderedImages.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry entry = (Map.Entry)it.next();
                Map imageSizes = (Map)entry.getValue();
                for (Iterator sizeIt = imageSizes.entrySet().iterator(); sizeIt.hasNext();)
                {
                    Map.Entry countEntry = (Map.Entry)sizeIt.next();
                    Integer count = (Integer)countEntry.getValue();
                    stringList.add((new StringBuffer("(")).append(String.valueOf(count)).append(") ").append(formatSizeString((String)countEntry.getKey())).append(" ").append((String)entry.getKey()).toString());
                }
            }

        } else
        {
            stringList.add("No unordered images");
        }
        return new JList(stringList.toArray());
    }

    /**
     * Splits at the first x, parses each side as a number and truncates it to int: 6x4 gives
     * H-4x6, 4x6 gives V-4x6, 5x5 gives S-5x5 and 4.5x6 gives V-4x6. A string without an x comes
     * back unchanged, and a non-numeric side makes Double.parseDouble throw NumberFormatException.
     */
    public static String formatSizeString(String sizeString)
    {
        String s = sizeString;
        if (sizeString.indexOf("x") != -1)
        {
            double width = Double.parseDouble(sizeString.substring(0, sizeString.indexOf("x")));
            double height = Double.parseDouble(sizeString.substring(sizeString.indexOf("x") + 1));
            s = formatOrientedSize((int)width, (int)height);
        }
        return s;
    }

    /**
     * The label always lists the smaller dimension first; the prefix records which argument was
     * larger: H- for the first, V- for the second, S- when they are equal.
     */
    public static String formatOrientedSize(int firstSize, int secondSize)
    {
        String prefix = null;
        String suffix = null;
        if (firstSize > secondSize)
        {
            prefix = "H-";
            suffix = (new StringBuffer(String.valueOf(secondSize))).append("x").append(String.valueOf(firstSize)).toString();
        } else
        if (secondSize > firstSize)
        {
            prefix = "V-";
            suffix = (new StringBuffer(String.valueOf(firstSize))).append("x").append(String.valueOf(secondSize)).toString();
        } else
        {
            prefix = "S-";
            suffix = (new StringBuffer(String.valueOf(firstSize))).append("x").append(String.valueOf(secondSize)).toString();
        }
        return (new StringBuffer(String.valueOf(prefix))).append(suffix).toString();
    }

    /**
     * A missing UnorderedImages file counts as no unordered images and gives an empty map, not an
     * error.
     */
    private static Map loadUnorderedImages(ImageProject project)
    {
        File unorderedImagesStore = new File(project.getProjectDir(), "UnorderedImages");
        if (unorderedImagesStore.exists())
        {
            return (new AlbumStorage.OpenUnorderedImages(unorderedImagesStore)).getImages();
        } else
        {
            return new HashMap();
        }
    }

    private LabOrder orderManager;
    private String columnNames[];
    private JProgressBar progressBar;
    /**
     * Two fixed decimals with at least one integer digit, so 7.5 becomes 7.50 and 0.333 becomes
     * 0.33.
     */
    public DecimalFormat priceFormat;
    private ImageProject project;
}
