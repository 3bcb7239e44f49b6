/*
 * Extends the template browser with a bottom row of controls: a label for the selected size, two
 * guide check boxes and a Done button. All of them report to actionPerformed, which forwards the
 * change to the projection frame. setOrderItem and setGuides let the caller bring the label and
 * boxes up to date.
 */
package com.torberel.client.projectionsales;

import com.torberel.client.ImageProject;
import com.torberel.client.labtemplates.TemplatesPanel;
import com.torberel.utils.OrderContext;
import layout.TableLayout;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The templates tab of the projection window: the designer's template browser, whose templates
 * take the projected image, with the selected size, the guide switches and the way back to the
 * order bar below.
 */
public class ProjectionTemplatePanel
  extends TemplatesPanel
  implements ActionListener
{
  private ProjectionSalesFrame frame;
  private JLabel sizeLabel = new JLabel();
  private JCheckBox leftGuideBox = new JCheckBox("Left Guide");
  private JCheckBox rightGuideBox = new JCheckBox("Right Guide");
  
  public ProjectionTemplatePanel(ProjectionSalesFrame frame, ImageProject project)
  {
    // The frame's selection model serves as the editor, so double-clicked templates are applied
    // through it.
    super(frame.getSelectionModel(), project);
    this.frame = frame;
    ((TableLayout)getLayout()).insertRow(3, TableLayout.PREFERRED);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.setBackground(Color.black);
    this.sizeLabel.setForeground(Color.white);
    buttons.add(this.sizeLabel);
    addButton(buttons, this.leftGuideBox, "left");
    addButton(buttons, this.rightGuideBox, "right");
    addButton(buttons, new JButton("Done"), "done");
    // The parent's layout has rows 0 to 2 (combo, gap, list). The preferred-height row 3 inserted
    // above makes room for this panel at the bottom, so the insert must come before this add.
    add(buttons, "0,3");
  }
  
  private void addButton(JPanel panel, AbstractButton button, String command)
  {
    // Each control's action command selects its branch in actionPerformed.
    button.setActionCommand(command);
    button.addActionListener(this);
    button.setBackground(Color.black);
    button.setForeground(Color.white);
    panel.add(button);
  }
  
  public void setOrderItem(OrderContext orderItem)
  {
    // Shows "null" when no item is given, because of String.valueOf.
    this.sizeLabel.setText(String.valueOf(orderItem));
  }
  
  public void setGuides(boolean left, boolean right)
  {
    // setSelected fires no action event, so updating the boxes here does not call back into the
    // frame.
    this.leftGuideBox.setSelected(left);
    this.rightGuideBox.setSelected(right);
  }
  
  public void actionPerformed(ActionEvent e)
  {
    if ("left".equals(e.getActionCommand())) {
      // The check box already holds its new state when the action fires, so that state is what the
      // frame receives, together with this panel.
      this.frame.setLeftGuide(this.leftGuideBox.isSelected(), this);
    } else if ("right".equals(e.getActionCommand())) {
      this.frame.setRightGuide(this.rightGuideBox.isSelected(), this);
    } else if ("done".equals(e.getActionCommand())) {
      this.frame.setShowTemplates(false);
    }
  }
}
