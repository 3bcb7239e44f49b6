package com.torberel.client.webalbum.browser;

import com.torberel.client.webalbum.WebAlbumConfig;
import com.torberel.client.webalbum.StorefrontHelpPanel;
import com.torberel.core.browser.BrowserEvent;
import com.torberel.core.browser.BrowserListener;
import com.torberel.utils.DialogUtils;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The Class WebAlbumBrowserPanel.
 */
public class WebAlbumBrowserPanel extends JPanel implements BrowserListener {

  /** The Constant verbose. */
  protected static final boolean verbose = false;

  /** The refresh button. */
  private JButton refreshButton = null;

  /** The url field. */
  private JTextField urlField = null;

  /** Whether the browser is ready. */
  public boolean ready = false;

  /** The album panel. */
  private StorefrontHelpPanel album = null;

  /** The browser for this panel. */
  private WebAlbumBrowser browser = null;

  /**
   * Instantiates a new album panel.
   *
   * @param album the album panel that we are attached to
   * @param redir the redirect target
   * @param params the query parameters, as alternating keys and values
   */
  public WebAlbumBrowserPanel(StorefrontHelpPanel album, String redir, ArrayList params) {
    // The album panel is kept for getAlbum; init also uses it to get the image main that the
    // browser is built on.
    super();
    this.album = album;
    setLayout(new BorderLayout());
    init(album, redir, params);
  }

  /**
   * Inits the.
   * 
   * @param album the album
   * @param redir the redirect target
   * @param params the params
   */
  private void init(StorefrontHelpPanel album, String redir, ArrayList params) {
    // This panel is added as a listener before the first load is requested.
    browser = new WebAlbumBrowser(this, album.getImageMain());
    browser.getBrowser().addListener(this);
    String fullParams = buildQuery(params);
    // The URL is the base URL, then "&redir=", then the pairs. For example, redir "orders" with
    // params ["id","5"] gives base + "&redir=orders&id=5".
    String redirParam = "&redir=" + redir;
    // Neither redir nor the values are URL-encoded here, so they are sent exactly as given.
    browser.loadUrl(WebAlbumConfig.getBaseUrl() + redirParam + fullParams);
    add(browser.getBrowser().asComponent(), BorderLayout.CENTER);
  }

  /**
   * Builds the query.
   * 
   * @param params the params
   * 
   * @return the query
   */
  private String buildQuery(ArrayList params) {
    // Reads params as alternating key and value Strings. A null or empty list gives "". With an
    // odd count, the last iter.next() throws NoSuchElementException. A non-String element throws
    // ClassCastException.
    String query = "";
    if (params != null) {
      Iterator iter = params.iterator();
      int i = 0;
      String key;
      String curParam;
      while (iter.hasNext()) {
        key = (String) iter.next();
        curParam = (String) iter.next();
        query += "&" + key + "=" + curParam;
        i++;
      }
    }
    return query;
  }

  /**
   * Builds the toolbar for the browser.
   */
  private void buildToolbar() {
    // The columns are a 50px margin, the Refresh button, a 10px gap, the "URL:" label, the field
    // (which takes the rest) and a 50px margin. Constraints such as "1,0" are "column,row".
    double[][] layout = new double[][] {{50, TableLayout.PREFERRED, 10, TableLayout.PREFERRED,
        TableLayout.FILL, 50}, {TableLayout.PREFERRED}};
    JPanel toolbar = new JPanel(new TableLayout(layout));
    toolbar.setBackground(Color.lightGray);

    urlField = new JTextField();
    urlField.addActionListener(new ActionListener() {

      // Pressing Enter in the field and clicking Refresh do the same thing. A malformed URL raises
      // MalformedURLException, which is an IOException, so it is reported through showError.
      public void actionPerformed(ActionEvent e) {
        String newUrl = urlField.getText();
        try {
          browser.canOpenUrl(new URL(newUrl));
        } catch (IOException ie) {
          showError(ie.toString());
        }
      }
    });

    refreshButton = new JButton("Refresh");
    refreshButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        String newUrl = urlField.getText();
        try {
          browser.canOpenUrl(new URL(newUrl));
        } catch (IOException ie) {
          showError(ie.toString());
        }
      }

    });
    JLabel urlLabel = new JLabel("URL:");
    toolbar.add(refreshButton, "1,0");
    toolbar.add(urlLabel, "3,0");
    toolbar.add(urlField, "4,0");
    add(toolbar, BorderLayout.NORTH);
  }

  /**
   * Navigate.
   * 
   * @param redir the redirect target
   * @param params the query parameters
   */
  public void navigate(String redir,ArrayList params) {
    // This builds the same URL as init and reuses the existing browser instead of creating a new
    // one.
    String fullParams = buildQuery(params);
    String redirParam = "&redir=" + redir;
    browser.loadUrl(WebAlbumConfig.getBaseUrl() + redirParam + fullParams);
  }

  /**
   * Display an error to the user.
   * 
   * @param errorTxt the text of the error message
   */
  private void showError(String errorTxt) {
    // The text is HTML, so the dialog shows each <p> as a line break. The raw error text is
    // appended last.
    String msg = "<html>ERROR: There was a problem connecting to the server. <p>";
    msg += "Please wait a couple seconds and try again. If it still does <p>";
    msg += "not work please close and open the Online Account Manager screen <p>";
    msg += "to reset it. If this problem persists, please notify Acme Imaging <p>";
    msg += "of the following error message : <p><p>" + errorTxt;
    DialogUtils.showMessageDialog((Component) this, (Object) msg, "Error", JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Gets the album.
   * 
   * @return the album
   */
  public StorefrontHelpPanel getAlbum() {
    return album;
  }

  /**
   * All of these handlers are empty, so browser events reaching this panel have no effect.
   */
  public void onDocumentReady(BrowserEvent event) {
    
  }

  public void onLoadError(BrowserEvent event) {
    
  }

  public void onLoadFinished(BrowserEvent event) {
    
  }

  public void onLoadProgress(BrowserEvent event) {
    
  }

  public void onLoadStarted(BrowserEvent event) {
    
  }

  public void onNavigate(BrowserEvent event) {
    
  }

  public void onStatusChange(BrowserEvent event) {
    
  }

  public void onTitleChanged(BrowserEvent event) {
    
  }

  public void onTitleReset(BrowserEvent event) {
    
  }
}
