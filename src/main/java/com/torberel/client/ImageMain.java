package com.torberel.client;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The main window of the client and the program's start.
 */
public class ImageMain extends JFrame implements MouseListener {

	public static ImageMain instance;

	public static String productName = "LP Digital Studio";
	public static String shortVersion = "5.2";
	public static String version = "5.2.0";
	public static String build = "1";
	public static String fullVersion = shortVersion + " (build " + build + ")";

	// editions and modes
	public static boolean salesMode;
	public static boolean cisMode;
	public static boolean cisEdition;
	public static boolean projectionEdition;
	public static boolean projectionSalesMode;
	public static boolean projectionSalesEnabled = true;
	public static boolean webRegistration = true;
	public static boolean noRestartNeeded = true;
	public static boolean templatesEnabled = true;
	public static boolean isTemplateDesigner;
	public static boolean isStudioMode;
	public static boolean isSimpleMode;
	public static boolean proEnabled = true;
	public static boolean extendedMode;
	public static boolean standaloneMode;
	public static boolean standalone;
	public static boolean offlineMode;
	public static boolean useAppSettings = true;

	// debugging and labs
	public static boolean debugMode;
	public static boolean singleLabDebug;
	public static boolean multiLabMode = true;
	public static boolean allowAnyLab;
	public static boolean labZipEnabled;

	// features
	public static boolean groupShortcutsEnabled = true;
	public static boolean rankingsEnabled = true;
	public static boolean rankingKeysEnabled = true;
	public static boolean showRankings = true;
	public static boolean skipEditPanelRefresh;
	public static boolean hasTallToolbar;
	public static boolean popupEnabled = true;
	public static boolean lowResExport = true;
	public static boolean albumUpdatesEnabled;

	private JTabbedPane tabbedPane;

	public ImageMain() {
		super(productName + " " + shortVersion);
		instance = this;
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exitApplication();
			}
		});
		tabbedPane = new JTabbedPane();
		getContentPane().add(tabbedPane, BorderLayout.CENTER);
		installMenuBar();
		setSize(1024, 740);
		setLocationRelativeTo(null);
	}

	public JTabbedPane getTabbedPane() {
		return tabbedPane;
	}

	public void installMenuBar() {
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		validate();
	}

	public void rebuildMenuBar() {
		installMenuBar();
	}

	// the updater's answer when the installed files may have changed the registration
	public void onLicenseChanged(boolean changed) {
		rebuildMenuBar();
	}

	// the update changed nothing: go on with the start
	public void retryStartup() {
		setVisible(true);
	}

	public void exitApplication() {
		dispose();
		System.exit(0);
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new ImageMain().setVisible(true);
			}
		});
	}
}
