package com.torberel.client.projectionsales;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.utils.AppSettings;
import com.torberel.utils.PriceList;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The calibration of one screen: a box of BOX_WIDTH x BOX_HEIGHT pixels measures
 * referenceWidth x referenceHeight inches on it, so a print of w inches takes
 * w / referenceWidth * BOX_WIDTH pixels. Also the price list shown on the screen (none means the
 * project's sizes) and whether the order bar stays shown. Stored in ProjectionSales under the
 * screen's id.
 */
public class Layer
{
  private static final int BOX_WIDTH = 400;
  private static final int BOX_HEIGHT = 300;
  private String key;
  private double referenceWidth;
  private double referenceHeight;
  private String priceListName;
  private boolean viewModeLocked;
  
  public Layer(GraphicsDevice device)
  {
    this.key = device.getIDstring() + ".";
    loadDefaults();
    if (isCalibrated())
    {
      this.referenceWidth = Double.parseDouble(ProjectionSales.get(this.key + "ReferenceWidth"));
      this.referenceHeight = Double.parseDouble(ProjectionSales.get(this.key + "ReferenceHeight"));
      this.priceListName = ProjectionSales.get(this.key + "PriceList");
      this.viewModeLocked = "true".equals(ProjectionSales.get(this.key + "ViewModeLocked"));
    }
  }
  
  public boolean isCalibrated()
  {
    return ProjectionSales.get(this.key + "ReferenceWidth") != null;
  }
  
  /**
   * Takes the resolution the system reports for the screen.
   */
  public void loadDefaults()
  {
    double dpi = Toolkit.getDefaultToolkit().getScreenResolution();
    this.referenceWidth = BOX_WIDTH / dpi;
    this.referenceHeight = BOX_HEIGHT / dpi;
    this.priceListName = "";
    this.viewModeLocked = false;
  }
  
  /**
   * Asks for the measured size of a white box and the other settings; true when they were
   * accepted, and then they are saved.
   */
  public boolean showSettingsDialog(Frame owner)
  {
    JPanel box = new JPanel();
    box.setBackground(Color.white);
    box.setBorder(BorderFactory.createLineBorder(Color.gray));
    box.setPreferredSize(new Dimension(BOX_WIDTH, BOX_HEIGHT));
    JSpinner widthSpinner = new JSpinner(new SpinnerNumberModel(this.referenceWidth, 0.1, 1000.0, 0.05));
    JSpinner heightSpinner = new JSpinner(new SpinnerNumberModel(this.referenceHeight, 0.1, 1000.0, 0.05));
    JComboBox priceListBox = new JComboBox(getPriceListNames());
    priceListBox.setSelectedItem(this.priceListName);
    JCheckBox lockBox = new JCheckBox("Always show the order bar", this.viewModeLocked);
    
    JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
    fields.add(new JLabel("Width of the white box (inches):"));
    fields.add(widthSpinner);
    fields.add(new JLabel("Height of the white box (inches):"));
    fields.add(heightSpinner);
    fields.add(new JLabel("Price list:"));
    fields.add(priceListBox);
    fields.add(lockBox);
    Object[] message = { "Measure the white box on this screen and enter its size.", box, fields };
    if (JOptionPane.showConfirmDialog(owner, message, "Screen Settings", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
      return false;
    }
    this.referenceWidth = ((Number)widthSpinner.getValue()).doubleValue();
    this.referenceHeight = ((Number)heightSpinner.getValue()).doubleValue();
    this.priceListName = (String)priceListBox.getSelectedItem();
    this.viewModeLocked = lockBox.isSelected();
    ProjectionSales.put(this.key + "ReferenceWidth", String.valueOf(this.referenceWidth));
    ProjectionSales.put(this.key + "ReferenceHeight", String.valueOf(this.referenceHeight));
    ProjectionSales.put(this.key + "PriceList", this.priceListName);
    ProjectionSales.put(this.key + "ViewModeLocked", String.valueOf(this.viewModeLocked));
    ProjectionSales.save();
    return true;
  }
  
  /**
   * "" (the project's sizes) and the price lists of the project's lab.
   */
  private Vector getPriceListNames()
  {
    Vector names = new Vector();
    names.add("");
    ImageProject project = ImageMain.instance.getCurrentProject();
    String[] files = new File(new File(AppSettings.getLabsDir(), project.getLab().getLabId()), "PriceLists").list();
    for (int i = 0; files != null && i < files.length; i++) {
      if (files[i].endsWith(".xml")) {
        names.add(files[i].substring(0, files[i].length() - 4));
      }
    }
    return names;
  }
  
  /**
   * Null when the project's sizes are shown.
   */
  public PriceList getPriceList()
  {
    if (this.priceListName == null || this.priceListName.length() == 0) {
      return null;
    }
    return PriceList.findPriceList(ImageMain.instance.getCurrentProject().getLab(), this.priceListName);
  }
  
  public boolean isViewModeLocked()
  {
    return this.viewModeLocked;
  }
  
  public double getReferenceWidth()
  {
    return this.referenceWidth;
  }
  
  public double getReferenceHeight()
  {
    return this.referenceHeight;
  }
  
  public double getScreenWidth()
  {
    return BOX_WIDTH;
  }
  
  public double getScreenHeight()
  {
    return BOX_HEIGHT;
  }
}
