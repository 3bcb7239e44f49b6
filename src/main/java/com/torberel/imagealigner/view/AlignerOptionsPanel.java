/*
 * Builds the options side of the aligner view: a tool combo, a show/hide button and a scrollable
 * details panel whose rows are rebuilt for the chosen tool. The tool combo and the toggle button
 * both call refreshToggle and then updateToggle. While the panel is expanded, updateToggle clears
 * every row and hands this panel to the current tool's showOptions, which lets one of the show
 * methods add its rows. Image names arrive through onFilesDropped or setImageFiles and fill the
 * exposure combo, and the size field is parsed into maxSizeMb on focus loss or Enter. A run reads
 * the selections through buildOptions, getExposureTarget and getSelectedTool, and can lock them
 * with setControlsEnabled.
 */
package com.torberel.imagealigner.view;

import com.torberel.client.ImageProject;
import com.torberel.client.LabRegistry;
import com.torberel.client.registration.Registration;
import com.torberel.core.utils.TypedEnum;
import com.torberel.imagealigner.CropMode;
import com.torberel.imagealigner.AlignerListener;
import com.torberel.imagealigner.AlignerOptions;
import com.torberel.imagealigner.LayoutType;
import com.torberel.imagealigner.ToolType;
import com.torberel.imagealigner.ProcessRunner;
import com.torberel.imagealigner.DynamicRangeMode;
import com.torberel.imagealigner.ImageAligner;
import com.torberel.utils.IconLoader;
import com.torberel.utils.ImageItem;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * A GUI for the Image Aligner tool's options
 *
 */
public class AlignerOptionsPanel extends JPanel implements FilesDropListener {
    
    // Cached option classes used to build the combo boxes
    static Class toolClass, croppingClass, dynamicRangeClass, layoutClass;

    // Show / hide options
    static String showOptionsText = "Show options";
    /**
     * The texts and icons are static, so they are loaded once per class and shared by every panel;
     * updateToggle swaps them on the button.
     */
    static Icon showIcon = IconLoader.getIcon("Down16.gif");
    static String hideOptionsText = "Hide options";
    static Icon hideIcon = IconLoader.getIcon("Up16.gif");
    // Controls
    String emptyText = "";
    /**
     * Holds the last value parsed from maxSizeField. It starts at 0 and changes only when the
     * field loses focus or the user presses Enter, so text typed without either of these is not
     * seen by buildOptions.
     */
    long maxSizeMb;
    JComboBox croppingBox = null, dynamicRangeBox = null, layoutBox = null;
    JTextField maxSizeField = null;
    JCheckBox horizonCheck = null, motionCheck = null, autoCropCheck = null;
    JPanel layoutRow, dynamicRangeRow, croppingRow, exposureRow, maxSizeRow, checkRow;
    // Components
    JComboBox exposureBox = null;
    /**
     * Placeholder model shown while no images are known; getExposureTarget detects it by comparing
     * with this exact instance, not by its text.
     */
    ComboBoxModel noImagesModel = new DefaultComboBoxModel(new Object[]{"No images!"});
    ActionListener toolChangeListener = null;
    // The current tool
    ToolType currentTool = ToolType.MONTAGE;
    // Tool type combo
    JComboBox toolBox;
    // The top panel holding the show / hide button
    JPanel optionsPanel;
    // A panel holding the rows of options
    JPanel detailsPanel;
    // Show / hide options button
    JButton toggleButton;
    // Are options shown?
    boolean expanded = false;
    AlignerListener observer = null;
    // Selected list of image files..
    File[] selectedFiles;
    // The owner passed in at construction
    ProcessRunner host;

    /**
     * Launches the view on its own: each command-line argument is taken as an image path and
     * imported into a new project. The project name carries the current time in milliseconds, so
     * repeated launches get distinct names, and no arguments give an empty image array.
     */
    public static void main(String[] args) throws Exception {
        // the trial records the aligner's banner reads, as the client's start loads them
        Registration.startRegistrationCheck(0);
        JFrame frame = new JFrame(ImageAligner.appName);
        frame.setSize(300, 600);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setLocationRelativeTo(null);
        // the image files named on the command line, in a project of their own on the demo lab
        ImageProject project = ImageProject.createNewProject(ImageAligner.appName + " " + System.currentTimeMillis(), LabRegistry.getInstance().getLab("1"));
        ImageItem[] images = new ImageItem[args.length];
        for (int i = 0; i < args.length; i++)
            images[i] = project.importImageNamed(new File(args[i]), new File(args[i]).getName(), System.currentTimeMillis());
        AlignerPanel panel = new AlignerPanel();
        panel.attachClient(project);
        panel.beginAlignment(images);
        frame.getContentPane().add(panel);
        frame.setVisible(true);
    }

    /**
     * The constructor builds every row up front, whether or not the first tool uses it, so the
     * show methods only attach existing components.
     */
    public AlignerOptionsPanel(ProcessRunner host) {

        this.host = host;

        // TableLayout size codes
        double preferred = -2.0;
        // In TableLayout, -1 makes a column or row take the remaining space and values between 0
        // and 1 are shares of the container, so each option row gives 40% of its width to the
        // label and 55% to the control.
        double fill = -1.0;
        double labelWeight = .4;
        double controlWeight = .55;

        // Layout of the top options panel
        double[][] top = {
                {2, fill, 2},
                {2, preferred, 2, preferred, 2}
        };

        // Two-pixel margins surround a single fill column; row 1 stays empty and row 3 holds the
        // toggle button.
        TableLayout topLayout = new TableLayout(top);
        optionsPanel = new JPanel();
        optionsPanel.setOpaque(false);
        optionsPanel.setBorder(BorderFactory.createTitledBorder(""));
        optionsPanel.setLayout(topLayout);

        // Each option class is looked up once and kept in a static field shared by all panels. A
        // failed lookup is rethrown as NoClassDefFoundError, which is an Error, so the constructor
        // declares no checked exception.
        if (toolClass == null) {
            try {
                toolClass = Class.forName("com.torberel.imagealigner.ToolType");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }

        toolBox = TypedEnum.createComboBox(toolClass);
        toolBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ToolType tool = (ToolType) toolBox.getSelectedItem();
                // Choosing the tool that is already current is ignored, compared by identity, so
                // the rows are not cleared and rebuilt.
                if (tool == currentTool) {
                    return;
                }
                currentTool = tool;
                // Rows are rebuilt only while expanded; when collapsed, the new tool's rows are
                // added on the next expand.
                refreshToggle(AlignerOptionsPanel.this);
            }
        });

        // The tool row is built but not added to the panel
        new LabeledRow("Tool:", toolBox, labelWeight, controlWeight);
        JPanel buttonPanel = new JPanel();
        // The button starts in the show state to match expanded being false.
        toggleButton = new JButton(showOptionsText, showIcon);
        buttonPanel.add(toggleButton);
        // Cell "1,3" is the fill column and the second preferred row, with the button centred both
        // ways.
        optionsPanel.add(buttonPanel, "1,3,c,c");

        // Layout of the option rows
        double[][] details = {
                {2, fill, 2},
                {2, preferred, preferred,
                        preferred, preferred, preferred, 2}
        };

        // This is the panel that holds the subsequent rows
        detailsPanel = new JPanel();
        detailsPanel.setBorder(BorderFactory.createTitledBorder(""));
        // Rows 1 to 5 are preferred-height slots between two-pixel margins; a slot without a
        // component takes no height, so a tool that adds three rows leaves no gaps.
        TableLayout detailsLayout = new TableLayout(details);
        detailsLayout.setVGap(1);

        detailsPanel.setLayout(detailsLayout);

        if (croppingClass == null) {
            try {
                croppingClass = Class.forName("com.torberel.imagealigner.CropMode");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }

        // Build options rows
        croppingBox = TypedEnum.createComboBox(croppingClass);
        // Each LabeledRow pairs a label and a control using the shared 0.4 / 0.55 weights; rows
        // are made non-opaque so the details panel background shows through.
        croppingRow = new LabeledRow("Cropping:", croppingBox, labelWeight, controlWeight);
        croppingRow.setOpaque(false);

        if (dynamicRangeClass == null) {
            try {
                dynamicRangeClass = Class.forName("com.torberel.imagealigner.DynamicRangeMode");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }

        dynamicRangeBox = TypedEnum.createComboBox(dynamicRangeClass);
        dynamicRangeRow = new LabeledRow("Dynamic Range:", dynamicRangeBox, labelWeight, controlWeight);
        dynamicRangeRow.setOpaque(false);

        if (layoutClass == null) {
            try {
                layoutClass = Class.forName("com.torberel.imagealigner.LayoutType");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }

        layoutBox = TypedEnum.createComboBox(layoutClass);
        layoutRow = new LabeledRow("Layout:", layoutBox, labelWeight, controlWeight);
        layoutRow.setOpaque(false);

        // The exposure combo shows the placeholder model until setImageFiles receives at least one
        // file.
        exposureBox = new JComboBox(noImagesModel);
        exposureRow = new LabeledRow("Target Exposure:", exposureBox, labelWeight, controlWeight);
        exposureRow.setOpaque(false);

        maxSizeField = new JTextField();
        maxSizeRow = new LabeledRow("Max Image Size (pixels):", maxSizeField, labelWeight, controlWeight);
        maxSizeRow.setOpaque(false);

        // The three check boxes share one row under the panel's default flow layout; the show
        // methods decide which of them are visible.
        checkRow = new JPanel();
        checkRow.setOpaque(false);
        horizonCheck = new JCheckBox("Distortion correction", false);
        motionCheck = new JCheckBox("Remove Motion", false);
        autoCropCheck = new JCheckBox("Auto-crop", false);

        checkRow.add(horizonCheck);
        checkRow.add(motionCheck);
        checkRow.add(autoCropCheck);

        // When the size field gains focus, its text turns black again and is fully selected, so
        // typing replaces a red error message. Losing focus and pressing Enter both store the
        // parsed value.
        class TextListener implements FocusListener, ActionListener {
            public void focusGained(FocusEvent e) {
                maxSizeField.setForeground(Color.black);
                maxSizeField.selectAll();
            }

            public void focusLost(FocusEvent e) {
                maxSizeMb = parseMaxSize();
            }

            public void actionPerformed(ActionEvent e) {
                maxSizeMb = parseMaxSize();
            }
        }

        TextListener tl = new TextListener();
        maxSizeField.addFocusListener(tl);
        maxSizeField.addActionListener(tl);

        // Main layout
        double[][] mainPanel = {
                {fill},
                {preferred, 2, fill}
        };

        // The options panel takes its preferred height at the top, a two-pixel gap follows, and
        // the scroll pane around the details panel fills the rest.
        setLayout(new TableLayout(mainPanel));
        add(optionsPanel, "0,0");
        add(new JScrollPane(detailsPanel), "0,2");

        toggleButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // expanded is flipped before the refresh because updateToggle reads it to choose
                // between showing rows and collapsing.
                expanded = !expanded;
                refreshToggle(AlignerOptionsPanel.this);
            }
        });

        // The panel starts with no rows attached and, since expanded is false, with the details
        // panel hidden.
        hideOptionRows();
    }

    public void resetSelections() {
        // Index 0 requires each combo to hold at least one item; the tool combo, the exposure
        // combo, the size field and the check boxes keep their current state.
        croppingBox.setSelectedIndex(0);
        dynamicRangeBox.setSelectedIndex(0);
        layoutBox.setSelectedIndex(0);
    }

    /**
     * Builds the processing options from the user's selections
     */
    public AlignerOptions buildOptions() {
        // The casts require the combos to hold CropMode, DynamicRangeMode and LayoutType values,
        // the classes they were built from.
        CropMode cropping = (CropMode) croppingBox.getSelectedItem();
        DynamicRangeMode dynamicRange = (DynamicRangeMode) dynamicRangeBox.getSelectedItem();
        LayoutType layout = (LayoutType) layoutBox.getSelectedItem();
        // maxSizeMb holds the size in pixels as entered. For example, 3 gives 3, and 0 from an
        // empty or invalid field gives 0.
        long bytes = maxSizeMb;
        // Distortion correction sets horizon, Remove Motion sets motion removal and Auto-crop sets
        // min crop. A hidden check box still passes its selected state.
        AlignerOptions result = new AlignerOptions.Builder().
                setCrop(cropping).
                setDynamicRange(dynamicRange).
                setLayout(layout).
                setMaxLinearDim(bytes).
                setHorizon(horizonCheck.isSelected()).
                setRemoveMotion(motionCheck.isSelected()).
                setMinCrop(autoCropCheck.isSelected()).
                build();

        return result;
    }

    private int parseMaxSize() {
        // Surrounding spaces are trimmed, so " 800 " gives 800; an empty field gives 0 and keeps
        // its colour.
        String text = maxSizeField.getText().trim();
        if (text.length() == 0 || text.equals(emptyText)) {
            return 0;
        }

        int size = 0;
        try {
            // Integer.parseInt accepts a sign, so "-5" gives -5. Input such as "abc", or a value
            // beyond int range such as "99999999999", throws; the text then turns red, is replaced
            // by a message and 0 is returned. The message itself does not parse, so parsing again
            // before the user edits the field gives 0 again.
            size = Integer.parseInt(text);
            maxSizeField.setForeground(Color.black);
        } catch (Exception e) {
            maxSizeField.setForeground(Color.RED);
            maxSizeField.setText("Invalid value, default is used..");
            size = 0;
        }
        return size;
    }

    /**
     * Sets the users available image files..
     */
    public void setImageFiles(File[] flist) {

        // An empty array shows the placeholder model and leaves selectedFiles and the layout as
        // they were; a null array throws on length.
        if (flist.length == 0) {
            exposureBox.setModel(noImagesModel);
            return;
        }

        String[] items = new String[flist.length];
        selectedFiles = flist;
        for (int i = 0; i < flist.length; i++) {
            items[i] = flist[i].getName();
        }
        // A DefaultComboBoxModel built from an array selects its first entry. For example, files
        // a.jpg and b.jpg show both names with a.jpg as the default target.
        exposureBox.setModel(new DefaultComboBoxModel(items));
        validate();
        repaint();
    }

    /**
     * Returns the user selected exposure target...
     */
    public String getExposureTarget() {
        // With the placeholder model the target is a single space instead of the placeholder text;
        // otherwise it is the selected file name.
        String target = exposureBox.getSelectedItem().toString();
        if (exposureBox.getModel() == noImagesModel) {
            target = " ";
        }
        return target;
    }

    /**
     * Shows all available options
     */
    public void showFullOptions() {
        // The show methods only add rows; they never remove them. updateToggle calls
        // hideOptionRows first, so rows left from another tool do not share cells. The cells "1,1"
        // to "1,5" match the five preferred rows of the details layout.
        detailsPanel.add(layoutRow, "1,1");
        detailsPanel.add(dynamicRangeRow, "1,2");
        detailsPanel.add(exposureRow, "1,3");
        detailsPanel.add(maxSizeRow, "1,4");
        detailsPanel.add(checkRow, "1,5");
        // Only this layout shows the auto-crop and distortion boxes; the motion box stays hidden
        // because hideOptionRows hid it just before.
        autoCropCheck.setVisible(true);
        horizonCheck.setVisible(true);
    }

    /**
     * Shows the cropping, size and motion options
     */
    public void showCroppingOnly() {
        // Three rows fill slots 1 to 3 and leave slots 4 and 5 empty; only the motion box is
        // visible in the check row.
        detailsPanel.add(croppingRow, "1,1");
        detailsPanel.add(maxSizeRow, "1,2");
        detailsPanel.add(checkRow, "1,3");
        motionCheck.setVisible(true);
    }

    /**
     * Shows layout and cropping options
     */
    public void showLayoutAndCropping() {
        // Uses the same slots as showFullOptions, with cropping in place of dynamic range and only
        // the motion box shown.
        detailsPanel.add(layoutRow, "1,1");
        detailsPanel.add(croppingRow, "1,2");
        detailsPanel.add(exposureRow, "1,3");
        detailsPanel.add(maxSizeRow, "1,4");
        detailsPanel.add(checkRow, "1,5");
        motionCheck.setVisible(true);
    }

    public void showCroppingWithMotion() {
        // Attaches the same rows and check box as showCroppingOnly.
        detailsPanel.add(croppingRow, "1,1");
        detailsPanel.add(maxSizeRow, "1,2");
        detailsPanel.add(checkRow, "1,3");
        motionCheck.setVisible(true);
    }

    /**
     * Hides all options
     */
    private void hideOptionRows() {
        // Container.remove does nothing for a component that is not a child, so every row can be
        // removed whatever the previous tool added.
        detailsPanel.remove(croppingRow);
        detailsPanel.remove(dynamicRangeRow);
        detailsPanel.remove(layoutRow);
        detailsPanel.remove(exposureRow);
        detailsPanel.remove(maxSizeRow);
        detailsPanel.remove(checkRow);
        motionCheck.setVisible(false);
        autoCropCheck.setVisible(false);
        horizonCheck.setVisible(false);
        // The panel's visibility follows expanded, so the call from the constructor leaves it
        // hidden.
        detailsPanel.setVisible(expanded);
    }

    /**
     * Lets the anonymous listeners reach the private updateToggle.
     */
    static void refreshToggle(AlignerOptionsPanel p) {
        p.updateToggle();
    }

    /**
     * Updates the behavior of the show / hide link
     */
    private void updateToggle() {
        // Collapsing only hides the details panel and keeps its rows. Expanding clears the rows
        // before the current tool's showOptions adds its rows, so only that tool's rows remain.
        detailsPanel.setVisible(expanded);
        if (expanded) {
            hideOptionRows();
            toggleButton.setText(hideOptionsText);
            toggleButton.setIcon(hideIcon);
            currentTool.showOptions(this);
        } else {
            toggleButton.setText(showOptionsText);
            toggleButton.setIcon(showIcon);
        }
        // The container is laid out at once and then revalidated; the details panel is revalidated
        // too because its set of rows may just have changed.
        getLayout().layoutContainer(this);
        revalidate();
        repaint();
        detailsPanel.revalidate();
    }

    /**
     * Enables / disables options control
     */
    public void setControlsEnabled(boolean enabled) {
        // Covers all ten controls, including the tool combo and the toggle button, so while
        // disabled the user can neither change the tool nor open or close the rows.
        croppingBox.setEnabled(enabled);
        dynamicRangeBox.setEnabled(enabled);
        layoutBox.setEnabled(enabled);
        maxSizeField.setEnabled(enabled);
        horizonCheck.setEnabled(enabled);
        motionCheck.setEnabled(enabled);
        exposureBox.setEnabled(enabled);
        toolBox.setEnabled(enabled);
        toggleButton.setEnabled(enabled);
        autoCropCheck.setEnabled(enabled);
    }

    /**
     * Every element must be an ImageItem, or the cast in the loop fails. Items are mapped to their
     * original files in order, so three dropped items give three files; an empty list gives an
     * empty array, which restores the placeholder model.
     */
    public void onFilesDropped(List droped) {
        File[] filesArray = null;

        if (droped.size() != 0) {
            filesArray = new File[droped.size()];
            int i = 0;
            for (ImageItem image : (List<ImageItem>) droped) {
                filesArray[i++] = image.getOriginalFile();
            }
        } else {
            filesArray = new File[0];
        }

        setImageFiles(filesArray);
    }

    public ToolType getSelectedTool() {
        // Reads the combo itself; the tool listener keeps currentTool equal to this after each
        // change.
        return (ToolType) toolBox.getSelectedItem();
    }

}
