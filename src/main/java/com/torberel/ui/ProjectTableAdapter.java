/*
 * Sits between a TableModel and a JTable as a sorted view: rows maps each shown row to a model
 * row, and every read goes through that mapping. The adapter listens to the model and rebuilds the
 * mapping on each change before passing the event on. Header clicks sort only after setTableHeader
 * has been called; until then rows appear in model order.
 */
package com.torberel.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Shows the rows of a table model sorted by the column whose header was clicked last;
 * a second click on the same header reverses the order.
 */
public class ProjectTableAdapter extends AbstractTableModel implements TableModelListener
{
	private TableModel model;
	private Integer[] rows;
	private int sortColumn = -1;
	private boolean ascending = true;

	public ProjectTableAdapter(TableModel model)
	{
		this.model = model;
		model.addTableModelListener(this);
		sort();
	}

	public void setTableHeader(final JTableHeader header)
	{
		header.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int column = header.columnAtPoint(e.getPoint());
				if(column < 0)
					return;
				// The clicked view column is turned into a model index, so sorting reads the right
				// field even after columns have been dragged around.
				column = header.getColumnModel().getColumn(column).getModelIndex();
				// A new column starts ascending and a repeated click flips the order. For example,
				// three clicks on column 2 give ascending, then descending, then ascending.
				ascending = column != sortColumn || !ascending;
				sortColumn = column;
				sort();
				fireTableDataChanged();
			}
		});
	}

	/** The row of the underlying model that is shown in the given row. */
	public int modelIndex(int row)
	{
		return rows[row].intValue();
	}

	private void sort()
	{
		rows = new Integer[model.getRowCount()];
		for(int i = 0; i < rows.length; i++)
			rows[i] = new Integer(i);
		if(sortColumn < 0)
			return;

		// Arrays.sort is stable for objects, so rows with equal values keep their model order.
		Arrays.sort(rows, new Comparator() {
			public int compare(Object a, Object b) {
				Object va = model.getValueAt(((Integer) a).intValue(), sortColumn);
				Object vb = model.getValueAt(((Integer) b).intValue(), sortColumn);
				int result;
				// A null counts as 0 and any value as 1, so nulls sort first when ascending and
				// two nulls compare as equal.
				if(va == null || vb == null)
					result = (va == null ? 0 : 1) - (vb == null ? 0 : 1);
				else if(va instanceof Comparable && va.getClass() == vb.getClass())
					result = ((Comparable) va).compareTo(vb);
				else
					result = va.toString().compareToIgnoreCase(vb.toString());
				return ascending ? result : -result;
			}
		});
	}

	public void tableChanged(TableModelEvent e)
	{
		sort();
		// The mapping is rebuilt before the event goes on, so the table never reads through stale
		// row indexes.
		if(e.getFirstRow() == TableModelEvent.HEADER_ROW)
			fireTableStructureChanged();
		else
			fireTableDataChanged();
	}

	public int getRowCount()
	{
		return rows.length;
	}

	public int getColumnCount()
	{
		return model.getColumnCount();
	}

	public String getColumnName(int column)
	{
		return model.getColumnName(column);
	}

	public Class getColumnClass(int column)
	{
		return model.getColumnClass(column);
	}

	/** Nothing for no row (-1, as getSelectedRow gives with nothing selected). */
	public Object getValueAt(int row, int column)
	{
		if(row < 0)
			return null;
		return model.getValueAt(modelIndex(row), column);
	}
}
