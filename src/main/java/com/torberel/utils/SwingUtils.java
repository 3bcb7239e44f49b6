package com.torberel.utils;

import layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.InvocationTargetException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class SwingUtils {

	// shows a message but waits for the gui thread to finish
	public static boolean showMessageAndWait(final Component c,
			final String strMessage, final String strTitle,
			final int intOptionType) {
		try {
			// invokeAndWait throws an Error when called on the event dispatch thread, so this
			// overload is for other threads. False means the wait was interrupted or the dialog
			// code threw.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(c, strMessage, strTitle,
							intOptionType);
				}
			});
		} catch (InvocationTargetException ite) {
			System.err
					.println(" COULD NOT WAIT TO SHOW A MESSAGE IN THE SwingUtils.java CLASS "
							+ ite);
			return false;
		} catch (InterruptedException ie) {
			System.err
					.println(" COULD NOT WAIT TO SHOW A MESSAGE IN THE SwingUtils.java CLASS "
							+ ie);
			return false;
		}

		return true;
	}

	// optionally runs the wait for the message on a separate worker thread
	public static boolean showMessageAndWait(
			final Component c,
			final String strMessage,
			final String strTitle,
			final int intOptionType, boolean createThread) {
		boolean result = true;
		if (createThread) {
			final Runnable doRun = new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(c, strMessage, strTitle,
							intOptionType);
				}
			};

			final SwingWorker worker = new SwingWorker() {
				public Object construct() {
					Boolean result = new Boolean(true);
					try {
						SwingUtilities.invokeAndWait(doRun);
					} catch (InvocationTargetException ite) {
						System.err
								.println(" COULD NOT WAIT TO SHOW A MESSAGE IN THE SwingUtils.java CLASS "
										+ ite);
						result = new Boolean(false);
					} catch (InterruptedException ie) {
						System.err
								.println(" COULD NOT WAIT TO SHOW A MESSAGE IN THE SwingUtils.java CLASS "
										+ ie);
						result = new Boolean(false);
					}

					return result;
				}
			};
			if (SwingUtilities.isEventDispatchThread()) {
				doRun.run();
				return true;
			}
			// get() joins the worker, so the caller still blocks until the dialog is dismissed;
			// only the invokeAndWait call moves to the new thread.
			worker.start();
			result = ((Boolean) (worker.get())).booleanValue();
		}

		else {
			result = showMessageAndWait(c, strMessage, strTitle, intOptionType);
		}

		return result;
	}

	public static void showMessageLater(final Component c,
			final Object strMessage, final String strTitle,
			final int intOptionType) {

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(c, strMessage, strTitle,
						intOptionType);
			}
		});
	}

	public static void showMessageLater(final Component c,
			final Object strMessage, final String strTitle,
			final int intOptionType, final Rectangle2D centerBounds) {

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Example: bounds at (100,50) sized 800x600 and a 300x100 dialog give (350,300).
				// The result is not clamped, so a dialog larger than the bounds gets a negative
				// offset.
				JOptionPane optionPane = new JOptionPane(strMessage,
						intOptionType);
				JDialog dialog = optionPane.createDialog(c, strTitle);
				Point point = new Point(
						(int) ((centerBounds.getWidth() - dialog.getWidth()) / 2.0),
						(int) ((centerBounds.getHeight() - dialog.getHeight()) / 2.0));

				point.setLocation(point.getX() + centerBounds.getX(), point
						.getY()
						+ centerBounds.getY());

				dialog.setLocation((int) point.getX(), (int) point.getY());
				dialog.setVisible(true);

			}
		});
	}

	/**
	 * Runs construct() on its own thread, stores the result, then queues finished() on the event
	 * dispatch thread.
	 */
	public static abstract class SwingWorker {
		private Object value; // see getValue(), setValue()

		/**
		 * Class to maintain reference to current worker thread under separate
		 * synchronization control.
		 */
		private static class ThreadVar {
			private Thread thread;

			ThreadVar(Thread t) {
				thread = t;
			}

			synchronized Thread get() {
				return thread;
			}

			synchronized void clear() {
				thread = null;
			}
		}

		protected ThreadVar threadVar;

		/**
		 * Get the value produced by the worker thread, or null if it hasn't
		 * been constructed yet.
		 */
		protected synchronized Object getValue() {
			return value;
		}

		/**
		 * Set the value produced by worker thread
		 */
		final synchronized void setValue(Object x) {
			value = x;
		}

		/**
		 * Compute the value to be returned by the <code>get</code> method.
		 */
		public abstract Object construct();

		/**
		 * Called on the event dispatching thread (not on the worker thread)
		 * after the <code>construct</code> method has returned.
		 */
		public void finished() {
		}

		/**
		 * A new method that interrupts the worker thread. Call this method to
		 * force the worker to stop what it's doing.
		 */
		public void interrupt() {
			Thread t = threadVar.get();
			if (t != null) {
				t.interrupt();
			}
			// Clearing here makes get() return at once with whatever value is set, possibly null.
			threadVar.clear();
		}

		/**
		 * Return the value created by the <code>construct</code> method. Returns
		 * null if either the constructing thread or the current thread was
		 * interrupted before a value was produced.
		 * 
		 * @return the value created by the <code>construct</code> method
		 */
		public Object get() {
			while (true) {
				// The reference is cleared only when construct() ends or interrupt() runs; until
				// then keep joining.
				Thread t = threadVar.get();
				if (t == null) {
					return getValue();
				}
				try {
					t.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt(); // propagate
					return null;
				}
			}
		}

		/**
		 * Start a thread that will call the <code>construct</code> method and
		 * then exit.
		 */
		public SwingWorker() {
			final Runnable doFinished = new Runnable() {
				public void run() {
					finished();
				}
			};

			Runnable doConstruct = new Runnable() {
				public void run() {
					try {
						setValue(construct());
					} finally {
						// Cleared even when construct() throws, so get() then returns null; the
						// exception propagates and finished() is not queued.
						threadVar.clear();
					}

					SwingUtilities.invokeLater(doFinished);
				}
			};

			// Created but not started; start() runs it once. After it finishes the reference is
			// null, so start() and setPriority() do nothing.
			Thread t = new Thread(doConstruct);
			threadVar = new ThreadVar(t);
		}

		/**
		 * Start the worker thread.
		 */
		public void start() {
			Thread t = threadVar.get();
			if (t != null) {
				t.start();
			}
		}

		/**
		 * change priority of worker (invoke directly - asynch with EDT)
		 */
		public void setPriority(int priority) {
			Thread t = threadVar.get();
			if (t != null) {
				t.setPriority(priority);
			}
		}

	} // class SwingWorker

	// very simple class to do "deferred" or "lazy" construction.
	// if you need to allow for interruption and/or catch errors, use SwingWorker.
	public static abstract class SwingDeferredWorker extends SwingWorker {

		/**
		 * invokeLater runs Thread.run(), which calls doConstruct on the event dispatch thread; the
		 * thread itself is never started.
		 */
		public void start() {
			Thread t = threadVar.get();
			if (t != null) {
				// add the construct to the EDT queue
				SwingUtilities.invokeLater(t);
			}
		}

	}

	// if the component contained within the component passed contains no children
	// then it will be automatically enabled or disabled.
	public static boolean enableEntireComponent(Container comp, boolean enabled) {
		try {
			Component[] comps = comp.getComponents();
			for (int ct = 0; ct < comps.length; ct++) {
				// Containers with children are handled depth first before their own state is set.
				// An exception stops the walk and returns false, leaving earlier components
				// already changed.
				if (comps[ct] instanceof Container
						&& ((Container) comps[ct]).getComponentCount() != 0) {
					enableEntireComponent((Container) comps[ct], enabled);
				}
				comps[ct].setEnabled(enabled);
			}
			comp.setEnabled(enabled);

		} catch (Exception e) {
			System.err.println(" COULD NOT ENABLE COMPONENT " + e);
			return false;
		}

		return true;
	}

	public static boolean componentOrChildHasFocus(JComponent comp) {
		if (comp.hasFocus()) {
			return true;
		}

		Component[] comps = comp.getComponents();
		for (int ct = 0; ct < comps.length; ct++) {
			// Only JComponent children are searched recursively; inside plain AWT containers only
			// the container itself is checked.
			if (comps[ct] instanceof JComponent
					&& ((JComponent) comps[ct]).getComponentCount() != 0) {
				if (componentOrChildHasFocus((JComponent) comps[ct])) {
					return true;
				}
			}
			if (comps[ct].hasFocus()) {
				return true;
			}

		}

		return false;
	}

	public static String showGetInputText(Component parent,
			String strMessage,
			String strTitle,
			int intMsgType,
			int intOptionType,
			Icon icon,
			String[] strOptions,
			String strInitialSelection, String strSelectedText) {
		JTextField jText = null;
		double d = TableLayout.PREFERRED;
		// One column; a preferred row for the label, a 10-pixel gap, then a preferred row for the
		// field, hence cells "0,0" and "0,2".
		double[][] size = { { d }, { d, 10, d } };

		JPanel panel = new JPanel(new TableLayout(size));
		panel.add(new JLabel(strMessage), "0,0");
		jText = new JTextField(strSelectedText);
		panel.add(jText, "0,2");
		JOptionPane pane = new JOptionPane(panel, intMsgType, intOptionType,
				icon, strOptions, strInitialSelection);
		JDialog dialog = pane.createDialog(parent, strTitle);
		final JTextField jTextTmp = jText;
		final String strSelectedTextFinal = strSelectedText;
		// focus the text field and put the caret at the end once shown
		dialog.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent ce) {
				jTextTmp.grabFocus();
				// strSelectedText must not be null, since its length places the caret at the end
				// of the text.
				jTextTmp.setCaretPosition(strSelectedTextFinal.length());
			}
		});

		// The dialog from createDialog is modal, so this blocks until it closes.
		dialog.show();
		dialog.dispose();

		// The chosen option is discarded; the field text is returned even after cancel or close.
		pane.getValue();
		return jText.getText();

	}

	/**
	 * Returns the point in the parent's coordinate system that will position the
	 * child component so that it is centered with the parent comp
	 **/
	public static Point getLocationRelativeTo(Component child, Component parent) {
		// Bounds are relative to the parent's own container, or to the screen when the parent is a
		// window.
		return getLocationRelativeTo(child.getSize(), parent.getBounds());

	}

	/**
	 * Returns the point in the parent's coordinate system that will position the
	 * child component so that it is centered with the parent rectangle
	 **/
	public static Point getLocationRelativeTo(Dimension componentSize,
			Rectangle positionOver) {
		Rectangle r = positionOver;
		Dimension dim = componentSize;
		// Example: parent bounds at (100,50) sized 400x300 and a 200x100 child give (200,150).
		// Negative results are clamped to 0.
		int x = (int) ((r.x + r.getWidth() / 2) - (dim.getWidth() / 2));
		int y = (int) ((r.y + r.getHeight() / 2) - (dim.getHeight() / 2));

		x = (x < 0) ? 0 : x;
		y = (y < 0) ? 0 : y;
		return new Point(x, y);

	}

	public static void setDimensionToPercentageOfScreen(Window window,
			double perct) {
		// gets the bounds of the rectangle of the graphics device we are on
		Rectangle r = window.getGraphicsConfiguration().getBounds();
		// this is the size of where we want to put it
		Dimension dim = new Dimension((int) Math.round(r.getWidth() * perct),
				(int) Math.round(r.getHeight() * perct));
		int x = (int) ((r.getWidth() / 2) - (dim.getWidth() / 2));
		int y = (int) ((r.getHeight() / 2) - (dim.getHeight() / 2));
		x = x < 0 ? 0 : x;
		y = y < 0 ? 0 : y;
		// Clamping happens before adding the device origin, so an oversized window lands at that
		// device's corner.
		x = (int) (x + r.getX());
		y = (int) (y + r.getY());
		window.setSize(dim);
		window.setLocation(x, y);

	}

	// if window passed is null this will position the panel in the center of the screen
	public static void showNonModalMessage(Window c, String strMessage,
			String strTitle) {
		JDialog tmpDialog = null;
		// attempt to determine type of dialog we should make
		if (c instanceof Frame) {
			tmpDialog = new JDialog((Frame) c, strTitle, false);
		} else if (c instanceof Dialog) {
			tmpDialog = new JDialog((Dialog) c, strTitle, false);
		} else {
			// Any other window, including null, gets an ownerless dialog.
			tmpDialog = new JDialog();
			tmpDialog.setTitle(strTitle);
			tmpDialog.setModal(false);
		}
		final JDialog jDialog = tmpDialog;
		jDialog.getContentPane().setLayout(new BorderLayout(10, 10));

		jDialog.getContentPane().add(new JLabel(strMessage), BorderLayout.CENTER);
		JButton jbtn = new JButton("OK");
		jbtn.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
				jDialog.dispose();

			}

		});

		jDialog.getContentPane().add(jbtn, BorderLayout.SOUTH);
		jDialog.pack();
		// pack the dialog and get its width/height and determine how we should position it
		if (c != null) {

			// c is a window, so its bounds and this location are screen coordinates.
			jDialog.setLocation(SwingUtils.getLocationRelativeTo(jDialog, c));
		} else {
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			// Not clamped; the screen size covers only the default screen.
			jDialog.setLocation((int) (dim.getWidth() / 2 - jDialog.getWidth() / 2),
					(int) (dim.getHeight() / 2 - jDialog.getHeight() / 2));
		}
		jDialog.setResizable(false);
		jDialog.setVisible(true);
	}

	// if window passed is null this will position the panel in the center of the screen
	// this returns an array of length 2 with the index for which button was pressed at 0
	// and if the check box was pressed at index 1
	public static Object[] showMessageWithCheckBox(Component parent,
			String strMessage,
			String strTitle,
			int intOptionType,
			int intMsgType,
			Icon icon,
			Object[] strOptions,
			Object strInitialSelection, String textBoxLabel) {
		JCheckBox jCheck = null;
		double d = TableLayout.PREFERRED;
		double[][] size = { { d }, { d, 10, d } };

		JPanel panel = new JPanel(new TableLayout(size));
		panel.add(new JLabel(strMessage), "0,0");
		jCheck = new JCheckBox(textBoxLabel);
		panel.add(jCheck, "0,2");
		// The index is JOptionPane.CLOSED_OPTION when the dialog is closed without a choice.
		int n = JOptionPane.showOptionDialog(parent, panel, strTitle,
				intOptionType, intMsgType, icon, strOptions, strInitialSelection);
		// Read after the modal dialog returns, so it reflects the box however the dialog was
		// closed.
		Boolean b = new Boolean(jCheck.isSelected());
		Object[] o = new Object[2];
		o[0] = new Integer(n);
		o[1] = b;
		return o;

	}

	// creates a please wait dialog to be displayed or hidden
	public static JDialog buildPleaseWaitDialog(Window parent) {
		// Replaced when the parent is a Frame or Dialog; otherwise, including null, the dialog has
		// no owner.
		JDialog dialog = new JDialog();
		if (parent instanceof Frame) {
			dialog = new JDialog((Frame) parent);
		} else if (parent instanceof Dialog) {
			dialog = new JDialog((Dialog) parent);
		}

		dialog.setTitle("Updating");
		double d = TableLayout.FILL;

		double[][] size = { { d }, { d } };
		dialog.getContentPane().setLayout(new TableLayout(size));

		dialog.getContentPane().add(
			new JLabel("<html><font size=4><b><align=center>Please Wait..."),
			"0,0,c,c");
		int width;
		width = 175;

		dialog.setResizable(false);
		// Fixed 175x50 size; the dialog is modeless and not shown here, so the caller controls
		// display.
		dialog.setSize(width, 50);
		return dialog;
	}

}
