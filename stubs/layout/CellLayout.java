/*
 * Stand-in for the old CellLayout of the "layout" library: the same cell sizes and "col,row"
 * constraints as TableLayout, so it hands on to info.clearthought.layout.TableLayout.
 */
package layout;

public class CellLayout extends info.clearthought.layout.TableLayout {

	public CellLayout(double[][] size) {
		super(size);
	}
}
