package com.torberel.imagealigner.view;

import info.clearthought.layout.TableLayout;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A JPanel for a label at the left, and a control, at the right.
 * Mainly used to create rows in the AlignerOptionsPanel class.
 *
 */
class LabeledRow extends JPanel {

    /**
     * The weights are TableLayout sizes. A value between 0 and 1 is a share of the width, -1
     * fills, -2 is preferred, and 1 or more is pixels. The single row fills the height.
     */
    public LabeledRow(String label, Component comp, double leftWeight, double rightWeight) {

        // -1 is TableLayout's fill size
        double[][] size = {
                {leftWeight, rightWeight},
                {-1.0}
        };
        TableLayout lm = new TableLayout(size);
        setLayout(lm);
        add(new JLabel(label), "0,0");
        add(comp, "1,0");
    }

    /**
     * The layout is redone and repainted at once rather than waiting for the next validation.
     */
    public void setColumnWidth(int w) {
        TableLayout lm = (TableLayout) getLayout();
        lm.setHGap(w);
        lm.layoutContainer(this);
        repaint();
    }
}
