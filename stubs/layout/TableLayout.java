/*
 * Stand-in for the old TableLayout library under its first package name "layout": the program
 * imports it from there; it hands everything on to info.clearthought.layout.TableLayout.
 */
package layout;

public class TableLayout extends info.clearthought.layout.TableLayout {

	public TableLayout(double[][] size) {
		super(size);
	}
}
