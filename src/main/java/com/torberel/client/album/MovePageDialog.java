/*
 * Modal dialog that lets the user pick a page position from 1 to the page count and reports it as
 * a zero-based index. populatePane fills a combo box with the positions, the OK command in
 * onAction calls accept, and createContentPane converts the selection back to an index.
 */
package com.torberel.client.album;

import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.StandardDialog;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JFrame;

public class MovePageDialog extends StandardDialog
{
    private static final long serialVersionUID2 = 0L;

    private static final String COMBO_NAME = "move-page";

    JComboBox pageBox;

    int pageCount;

    int currentPage;

    public MovePageDialog(JFrame parent, int pages)
    {
        super(parent, "Move Page To", 0);
        configure(pages);
    }

    private void configure(int pages)
    {
        pageCount = pages;
        setResizable(false);

        setModal(true);
    }

    protected void populatePane(FormPanel contentPane)
    {
        contentPane.setColumnSize(0, FormPanel.margin);
        contentPane.setColumnSize(1, -1.0);
        contentPane.setColumnSize(2, FormPanel.margin);
        contentPane.setRowSize(0, FormPanel.margin);
        contentPane.setRowSize(1, -1.0);
        contentPane.setRowSize(2, FormPanel.margin);

        pageBox = contentPane.addComboBox(null, COMBO_NAME, "1,1", null, 32);

        int index = 0;
        // Lists one-based positions, so 5 pages give the items 1 to 5.
        for (index = 0; index < pageCount; index++)
            pageBox.addItem(new Integer(index + 1));

    }

    protected void layoutContent()
    {
        pageBox = null;
    }

    protected void onAction(ActionEvent e)
    {
        // Only the OK command is handled here.
        if (okAction.equals(e.getActionCommand()))
            accept();
    }

    public final int createContentPane()
    {
        // Converts back to zero-based, so choosing 3 returns 2; this needs the box built by
        // populatePane and an item selected.
        return ((Integer) pageBox.getSelectedItem()).intValue() - 1;
    }

}
