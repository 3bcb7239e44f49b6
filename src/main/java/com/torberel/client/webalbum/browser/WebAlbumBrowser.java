package com.torberel.client.webalbum.browser;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.LabOrder;
import com.torberel.client.ProjectCache;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.network.Computer;
import com.torberel.client.network.ConnectionManager;
import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.AlbumUploader;
import com.torberel.client.webalbum.BillingPreferences;
import com.torberel.client.webalbum.CreditCardDialog;
import com.torberel.client.webalbum.OrderErrors;
import com.torberel.client.webalbum.OrderInfo;
import com.torberel.client.webalbum.WebAlbumConfig;
import com.torberel.client.webalbum.WebAlbumContext;
import com.torberel.client.webalbum.WebAlbumOrder;
import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.core.browser.Browser;
import com.torberel.core.browser.BrowserEvent;
import com.torberel.core.browser.BrowserEventPump;
import com.torberel.core.browser.BrowserListener;
import com.torberel.core.browser.JdicBrowser;
import com.torberel.core.browser.WebKitBrowser;
import com.torberel.core.queue.BlockingPriorityQueue;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.KeyCrypto;
import com.torberel.utils.Lab;
import com.torberel.utils.OrderContext;
import com.torberel.utils.PriceList;
import com.torberel.utils.ProgressDialog2;
import com.torberel.utils.account.AccountDialog;
import com.torberel.utils.net.UrlConnector;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import layout.TableLayout;

import org.dm.webkit.WebKitJava;

/**
 * Handles the communication with the Web Album webpages.  Listens for 
 * navigation actions that happen in the pages and can trigger certain events
 * such as a download in the ImageMain to occur.  See the onStatusChange() 
 * method to find out which navigation events are captured.
 * See also the code in the handleNavigation() method for details on 
 * which webpages this "special handling" occurs on.
 */
public class WebAlbumBrowser implements ImageProject.ImageGroupListChanged, BrowserListener {

	// codes listed in the "preload_actions" parameter of a page link; 
	// each one adds a dslp parameter to that link.
	public static final int CODE_0 = 0;
	public static final int CODE_1 = 1;
	public static final int CODE_2 = 2;
	public static final int CODE_3 = 3;
	public static final int CODE_4 = 4;
	public static final int CODE_5 = 5;
	public static final int CODE_6 = 6;
	public static final int CODE_7 = 7;
	public static final int CODE_8 = 8;
	public static final int CODE_9 = 9;
	
	private WebAlbumBrowserPanel parentWindow = null; 
	
	/**
	 * This is our mechanism for opening the web pages.  It is either the 
	 * WebKit browser or the JDIC HTML Browser.
	 */
 	 public Browser browser = null;
 	 
 	 /* PURPOSE:      tracks the list of all albums that are currently 
	 *                being uploaded.
	 */
	private static ArrayList uploadsInProgress = new ArrayList();
	
	/* PURPOSE:      provides the WebAlbumBrowser with access 
	 *               to the "current" project
	 */
	private ImageMain imageMain = null;
	
	/**
	 * PURPOSE:      avoids the need to lookup the session variable on every
	 *               navigation action.
	 */
	private String sessionId = null;
	
	/**
	 * PURPOSE:      the html of the current page, from which the hidden 
	 *               inputs are read.
	 */
	private String pageHtml = null;
  
	public WebAlbumBrowser( WebAlbumBrowserPanel parent, ImageMain imageMain ){  
		
		parentWindow = parent;  
		this.imageMain = imageMain;
		
		// WebKit browser
		if (AppSettings.useWebKit) {
			new JEditorPane( "text/html", "<html></html>" );
			this.browser = new WebKitBrowser();
			
			((WebKitJava)browser).setNewWebViewCreatingPolicy(0);
		}
		// JDIC Browser?
		else {
			BlockingPriorityQueue MYQUEUE = new BlockingPriorityQueue();
			this.browser = new JdicBrowser( MYQUEUE ){
				protected boolean willOpenURL(java.net.URL url) {
					boolean willOpen = false;
					if( WebAlbumBrowser.this.canOpenUrlRequest(url) ) { 
						willOpen = super.willOpenURL(url);
					}
					return willOpen;
				}
				
				protected boolean willOpenWindow(java.net.URL url) {
					boolean allow = false; 
					return allow;
				}
			};
			// pump the events on the queue
			BrowserEventPump pump = new BrowserEventPump( MYQUEUE, (JdicBrowser) this.browser );
			(new Thread( pump, "Browser Event Listener" )).start();
		}
		browser.addListener( this ); 
		
		// get notified when the project changes
		imageMain.getCurrentProject().addGroupListChangeListener( this );
		
		// we execute a special thread to keep the session 
		// variable alive. In this thread we do constant refreshes 
		// of a quiet html page that will ping the server. 
		startSessionKeepAlive();
	}
	
	/**
	 * sets the web browser to load up the current url
	 * @param url
	 */
	public void loadUrl( String url ) {
		try {
			URL currentUrl = new URL( url );
			canOpenUrl( currentUrl );
		} catch (MalformedURLException e1) {
			showError( e1.toString() );
			e1.printStackTrace();
        }
	}
	
	public void canOpenUrl(URL url) {
		this.browser.setURL(url);
	}
	
	private URL getCurrentUrl() {
		return this.browser.getURL();
	}
	
	/**
	 * @return   returns the actual browser
	 */
	public Browser getBrowser() {
		return this.browser;
	}
	
	/**
	 * shows a generic "connect to server issue" error.
	 * @param errorMessage   the error message appended to the dialog text
	 */
	private void showError( String errorMessage ) {
		String msgString = 
		      "<html>" +
		      "ERROR: There was a problem connecting to the server. " +
		      "<p>Please wait a couple seconds and try again. If it " +
		      "still does <p>not work please close and open the Online " +
		      "Account Manager screen <p>to reset it. If this problem " +
		      "persists, please notify Acme Imaging <p>of the following " +
		      "error message : <p><p>" + errorMessage;
		DialogUtils.showMessage( parentWindow, msgString, "Error", JOptionPane.ERROR_MESSAGE );
	}
	
	/**
	 * Builds an HTML document from the html of the current page. 
	 * @return      The HTMLDocument for the current html in the web browser.
	 * @throws IOException
	 * @throws BadLocationException
	 */
	public HTMLDocument buildHtmlDocument() throws BadLocationException, IOException {
		HTMLDocument doc = (HTMLDocument)JEditorPane.createEditorKitForContentType("text/html").createDefaultDocument(); 
		doc.setInnerHTML(doc.getDefaultRootElement(), pageHtml);
		return doc;
	}
	
	private int getCurrentId() {
		return parseIdFromUrl(getCurrentUrl());
	}
	
	private int parseIdFromUrl(URL currentUrl) {
		Map query = WebAlbumConfig.parseQuery(currentUrl.getQuery());
		int currentId = -1;
		try {
			currentId = Integer.parseInt((String)query.get("id"));
		} 
		catch( Exception e ) {}
		
		return currentId;
	}

	/**
	 * This is requires getting the hidden inputs from the page because
	 * PHP pages usually carry over POST variables using "hidden inputs"
	 * in the HTML
	 * @return a map of all the hidden form variables for the current form
	 * @throws IOException
	 * @throws BadLocationException
	 */
	public Map getHiddenInputs() throws BadLocationException, IOException {
		HTMLDocument doc = this.buildHtmlDocument();
		return collectHiddenInputs( doc.getDefaultRootElement(), doc, null );
	}
	
	/**
	 * Recursive method to search through the HTML dom tree and 
	 * find hidden html input values.
	 * @param elem  the root element to search from.  Generally this 
	 *              should be the HTMLDocument.getDefaultRootElement();
	 * @param hiddenInputMap
	 * @return the map of hidden input names to their values
	 */
	private Map collectHiddenInputs( Element elem, HTMLDocument doc, Map hiddenInputMap ) {
		if( hiddenInputMap == null ) hiddenInputMap = new HashMap();

		if( elem.getName().equals("input") ) {
			AttributeSet attrs = elem.getAttributes();			
			if( "hidden".equals( attrs.getAttribute( HTML.Attribute.TYPE ) ) ) {
				hiddenInputMap.put( attrs.getAttribute( HTML.Attribute.NAME ), attrs.getAttribute( HTML.Attribute.VALUE ) );
			}
		}		
		
		for( int i = 0; i < elem.getElementCount(); i++ ) {
			collectHiddenInputs( elem.getElement(i), doc, hiddenInputMap );
		}
		return hiddenInputMap;
	}
	
	/**
	 * At the bottom of many of the PHP pages there is a link container called 
	 * "_links". We use this to access all the links on the page from one var. 
	 * In this case, "get" means to get the links for the CURRENT page
	 * @return a list of urls for the current web page
	 */
	private String[] getLinks() {
		String jsCmd = "_links.get();";
		String linkString = browser.runJavaScript(jsCmd);
		if( linkString != null ) {
			return linkString.split("NEWLINK");
		}		
		return null;
	}
	
	/**
	 * At the bottom of many of the PHP pages there is a link container called 
	 * "_links". We use this to access all the links on the page from one var. 
	 * In this case, "set" means to set the links for the CURRENT page.
	 * 
	 * @param links   the urls to store in the page's _links object
	 */
	private void setLinks( String[] links ) {
		String jsCmd = buildJsArray( links, "urls" );
		
		// now we can load in the new links to our _links object 
		jsCmd += "\n" + "_links.set( urls );";
		
		browser.runJavaScript(jsCmd);
	}

	public String getSessionId() {
		return sessionId;
	}
	
	/**
	 * helper method - builds a javascript command for creating an
	 * array given a string list.
	 * @param list
	 * @return the javascript statement declaring the array
	 */
	private String buildJsArray( String[] list, String arrayName ) {
		StringBuffer sBuff = new StringBuffer(); 
		sBuff.append("var " + arrayName + "=new Array(");
		
		for( int i = 0; i < list.length; i++ ) {			
			sBuff.append("\"");
			sBuff.append(list[i]);
			sBuff.append("\"");

			if( i < list.length - 1 ) {
				sBuff.append(","); 
			}
		}
		
		sBuff.append(")" + ";");
		
		return sBuff.toString();
	}

	private boolean canOpenUrlRequest(URL currentUrl) {
		// a missing url is always allowed
		if( currentUrl == null ) return true;
		
		boolean fAlwaysOpen = true;
		
		// some pages need the group names stored on the server 
		// before they are opened; the page is opened in any case
		int currentId = parseIdFromUrl( currentUrl );
		 
		switch( currentId ) {
		case 18:
			postStoreGroups(currentUrl);
			break;	
		case 24:
			postStoreGroups(currentUrl);
			break;	
		}
		
		return fAlwaysOpen;
	}
	
	/**
	 * handles navigation events. The type of the page is given by 
	 * the "id" parameter of its url.
	 * @param currentUrl
	 * @throws IOException
	 * @throws BadLocationException
	 */
	private void handleNavigation( URL currentUrl ) throws BadLocationException, IOException {
		String queryStr = currentUrl.getQuery();
		applyLinkPreloads( currentUrl );
		
		if( queryStr != null && queryStr.indexOf("open_browser") != -1 ) {
			Map query = WebAlbumConfig.parseQuery(queryStr);
			String url = (String) query.get("path");
			if( url != null ) WebAlbumConfig.openBrowser( url );
		}
		
		HashMap query = WebAlbumConfig.parseQuery(queryStr);
		
		// get the session id on the first time that the web browser navigates
		// and after that we can just use our class variable if we need it
		if( sessionId == null || sessionId.trim().length() == 0 ) {
			sessionId = (String)query.get("PHPSESSID");
			if( sessionId == null ) {
				sessionId = (String)getHiddenInputs().get("PHPSESSID"); 
			}
		}
		
		String id = (String)query.get("id");
		if( id != null && !"".equals( id ) ) {
			switch( Integer.parseInt(id) ) {						
			
				case 94:
					changePassword( queryStr );
					break;
				
	 			case 92:
	 				createKeyAndRedirect( currentUrl );
					break;

				case 74:
					createKeyForStep( currentUrl.toString() );
					break;
						
				case 25:
					registerComponents( queryStr );
					break;
					
				case 68:
				    final URL url = currentUrl;
				    
				    SwingUtilities.invokeLater( new Runnable(){
				        public void run(){
				            try {
				                showBillingInfo();
                                handleDownload(url);
                            } catch (BadLocationException e1) {
                                e1.printStackTrace();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
				        }
				    });
				    break;
				    
				case 64:
					registerComponents( queryStr );
					saveLoginCredentials( queryStr );
					importPriceLists( currentUrl, queryStr );
					break;
					
				case 75:
					registerComponents( queryStr );
					break;	
					
				case 24:
					openProject( currentUrl );
					startUpload();
					break;
					
				case 17:
					// the project's web album groups in the group editor
					SwingUtilities.invokeLater( new Runnable(){
						public void run(){
							new WebAlbumContext( imageMain.getCurrentProject(), sessionId );
						}
					});
					break;

				case 8:
					SwingUtilities.invokeLater( new Runnable(){
                        public void run(){
				            try {
                                showBillingInfo();
                            } catch (BadLocationException e1) {
                                e1.printStackTrace();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
				        }
				    });
				    break;
			}
		} 
		
	}
	
	/**
	 * Adds the preload parameters to every link of the current page's 
	 * _links object.
	 * @param currentUrl
	 */
	private void applyLinkPreloads( URL currentUrl ) {
		String[] links = getLinks();
		
		if( links != null ){
			for( int i = 0; i < links.length; i++ ) {
				links[i] = addPreloadParams( links[i] );
			}
		} 
		else{
			return;
		}
		
		this.setLinks( links );
	} 
	
	/**
	 * Adds any/all special web album preload parameters to the specific url.  
	 * @param url
	 * @return the url with the added parameters
	 */
	private String addPreloadParams( String url ) {
		
		if( url.indexOf( "?" ) != -1 ) {
			String query = url.substring( url.indexOf( "?" ) + 1 );
			Map map = WebAlbumConfig.parseQuery( query );
			
			String preloadActions = (String)map.get("preload_actions");
			if( preloadActions != null ) {
				String [] list = preloadActions.split("-");
				
				for( int i = 0; i < list.length; i++ ) {
					try {
						int codeNum = Integer.parseInt( list[i] );
						addDslpParam( map, codeNum );
					} catch( Exception e ) {
					}					
				}
			}
			
			// now we apply any page specific parameters to the url
			addDslpParams(map);
								
			query = WebAlbumConfig.buildQueryString(map);
			url = url.substring( 0, url.indexOf( "?" ) + 1 ) + query;  
		}
		
		return url;
	}

	/**
	 * some url parameters require extra parameters that have to do with the 
	 * Lab and the currently opened project
	 */
	private void addDslpParams( Map map ) {
		String id = (String)map.get("id");
		if( id == null ) return;
		
		int codeNum = 0;
		try {
			codeNum = Integer.parseInt( id );
		} catch( Exception e ) {}
		
		switch( codeNum ) {
		case 17:
			map.put( "dslp_project_id", imageMain.getCurrentProject().getProjectId() );
			break;
		case 24:
		case 18:
			map.put( "use_stored_groups", "1" );
			map.put( "dslp_project_id", imageMain.getCurrentProject().getProjectId() );
			break;
		case 68:
			map.put( "dslp_project_id", imageMain.getCurrentProject().getProjectId() );
			break;
		case 31:
			map.put( "dslp_lab_id", imageMain.getCurrentLab().getLabId() );
			map.put( "dslp_project_id", imageMain.getCurrentProject().getProjectId() );
			map.put( "dslp_project_id", WebAlbumConfig.encodeParam( imageMain.getCurrentProject().getProjectName() ) );
			break;
		case 23:
			map.put( "dslp_lab_id", imageMain.getCurrentLab().getLabId() );
			break;
		}
	}
	
	/**
	 * based on our special web album CODEs, we add a dslp parameter to the query
	 * @param map
	 * @param codeNum
	 */
	private void addDslpParam( Map map, int codeNum ) {		
		switch( codeNum ) {
		case WebAlbumBrowser.CODE_0:
			map.put( "dslp_project_id", imageMain.getCurrentProject().getProjectId() );
			break;
		case WebAlbumBrowser.CODE_1:
			map.put( "dslp_lab_id", imageMain.getCurrentLab().getLabId() );
			break;
		case WebAlbumBrowser.CODE_2:
			map.put( "dslp_project_id", WebAlbumConfig.encodeParam( imageMain.getCurrentProject().getProjectName() ) );
			break;
		}		
	}
	
    /**
     * builds a string of the current photo group names. 
     * @return the encoded group names separated by "|*|"
     */
    private String buildGroupNames() {
        
        ImageProject currentProject = ImageMain.instance.getCurrentProject();
        Object[] groups = currentProject.getGroupsWithUngrouped();
 
        List finalGroupList = new ArrayList();
        if( currentProject.getAllImagesGroup().getImageNames().size() > 0 ) {
            finalGroupList.add( currentProject.getAllImagesGroup().toString() );
        }
        
        for( int i = 0; i < groups.length; i++ ) {
        	// the "Ungrouped" group is left out
			if ("Ungrouped".equalsIgnoreCase(((ImageGroup)groups[i]).getName())) continue;
			
            finalGroupList.add( ((ImageGroup)groups[i]).toString() );
        }
        
        if( currentProject.getCompositeGroup().getImageNames().size() > 0 ) {
            finalGroupList.add( currentProject.getCompositeGroup().toString() );
        }
        
        // now we build a STRING based on the group names
        int numGroups = 0;
        String sList = "";
        Iterator iter = finalGroupList.iterator();
        while( iter.hasNext() ) {
            if( numGroups > 0 ) {
                sList += "|*|";
            }
            sList += WebAlbumConfig.encodeParam( (String) iter.next() );
            numGroups++;
        }
        return sList;
    }
	
	   /**
     * PURPOSE:    Sends the listed image group names to the server.  The 
     * web album will store the names of the groups that the user wants uploaded
     * but those groups will not actually be uploaded until the user clicks the 
     * upload button.
     * @param currentUrl   our base url is always included in this parameter 
     *                     but we need to edit it to add some of our special 
     *                     query params.
     */
	private void postStoreGroups( URL currentUrl ) {
	    
		InputStream is = null;
		BufferedReader br = null;
		InputStreamReader reader = null;
	    
        try {
	        String baseUrl = currentUrl.getProtocol() + "://" + currentUrl.getAuthority() + currentUrl.getFile();
	        
	        Map params = WebAlbumConfig.parseQuery( currentUrl.getQuery() );
	        
			params.put( "dslp_project_id", imageMain.getCurrentProject().getProjectId() ); 
			params.put( "show_crop_pref", String.valueOf( WebAlbumPreferences.isCropImage() ) );
			params.put( "show_watermark_pref", String.valueOf( WebAlbumPreferences.isWatermark() ) );
			params.put( "PHPSESSID", getSessionId() );
			params.put( "store_groups", "1" );
			
			
	        String urlString = baseUrl + "?" + WebAlbumConfig.buildQueryString(params);
	        
            UrlConnector connector = new UrlConnector();
            connector.setUrl( urlString );
            connector.setMethod( "POST" );
            connector.addParameter( "groupnames", buildGroupNames() );
            connector.execute();
            is = connector.getInputStream();
            reader = new InputStreamReader( is );
            
            br = new BufferedReader( reader );
            String line = br.readLine();
            while( line != null ) {
                line = br.readLine();
            }
        } catch( Exception e ) {
            e.printStackTrace();
        } finally {
            try { 
            	if( br != null ) br.close(); 
            } catch( IOException ex ) {}
            
            try {
            	if( reader != null ) reader.close();
            } catch( IOException ex ) {}
        }
    }
	
	/**
	 * every five minutes a page is loaded with the current session id 
	 * so that the server does not end the session.
	 */
	private void startSessionKeepAlive() {
		final JEditorPane editorPane = new JEditorPane();
		Thread sessThread = new Thread( new Runnable() {
			
		   public void run() {
			   while(true) {				   
				   try {				   
					   String fileUrl = null;
					   if( sessionId != null ) {
							fileUrl = WebAlbumConfig.getBaseUrl() + "&redir=" + 
							                "browser_page_welcome_screen" + 
							                "&PHPSESSID=" + sessionId + "&time=" + System.currentTimeMillis();						   
							editorPane.setPage(fileUrl);  
					   }
				   } 
				   catch( Exception e ) {
					   System.out.println(" could not retain session variable " + e);
				   }
				   
				   try {
					   Thread.sleep( 5 * 60 * 1000 );
				   } catch( Exception e ) {
					   System.out.println(" could not sleep session thread ");
				   }
			   }
		   }
		});
		sessThread.start();
	}
	
	/**
	 * if a customer registers successfully with a pw AND an uid, then we save it to the 
	 * users pref file.
	 * @param queryStr
	 * @throws IOException 
	 * @throws BadLocationException 
	 */
	private void saveLoginCredentials( String queryStr ) throws BadLocationException, IOException {
		Map params = getHiddenInputs();		
		
		String uid = (String)params.get("uid");
		String pw = (String)params.get("pw");
		String remember_login = (String)params.get("remember_login");
		
		if( pw == null || uid == null || remember_login == null ) return;
		
		WebAlbumPreferences.setRememberLogin( "true".equalsIgnoreCase(remember_login) );
		WebAlbumPreferences.setUid(uid);
		WebAlbumPreferences.setPw(pw);
		WebAlbumPreferences.save();
	}
	
	
	/**
	 * opens the requested project or downloads the ordered album, then 
	 * sends the browser on to the result page (id=71 after a download).
	 * @param url
	 */
	private void handleDownload( URL url ) throws BadLocationException, IOException {
		String queryStr = url.getQuery();
		HashMap query = WebAlbumConfig.parseQuery( queryStr );
		query.putAll( this.getHiddenInputs() );
		
		if( query.get("db_project_id") != null && query.get("error_loading_project") == null ) {
			openProject( url );
		}
		else if( query.get("download") != null && "true".equalsIgnoreCase( (String)query.get("download") ) ) {
			boolean success = true;
			
			int numAlbums = 0; 
			
			// next, we are downloading an order. First let's check if we are also 
			// placing an order online
			String sNumAlbums = (String)query.get("num_photo_albums");
			String sPlaceOrders = (String)query.get("place_orders_for_photo_albums");
			
			if( success && sNumAlbums != null ) {
				try {
					numAlbums = Integer.parseInt( sNumAlbums );
				} catch( NumberFormatException e ) {
					e.printStackTrace();
				}				
				success = Boolean.valueOf( sPlaceOrders ).booleanValue();
			}
			
			// be sure we place the order on the currently opened project
			String projectId = (String)query.get("dslp_project_id");
			String orderIds = (String)query.get("order_ids");
			String albumIds = (String)query.get("album_id");
			
			if( projectId == null || !projectId.equals( imageMain.getCurrentProject().getProjectId() ) ) {
				this.canOpenUrl(url);
				return;
			}
			else if( orderIds == null || albumIds == null ) {
				this.canOpenUrl(url);
				return;
			}
			
			String orderName = (String)query.get("order_name");
			
			if( orderName != null ) {
				try {
					orderName = URLDecoder.decode( orderName, "UTF-8" );
				} catch( UnsupportedEncodingException e ) {
					e.printStackTrace();
				}
			}			
			
			/* determine whether this order is a duplicate or not based
			 * on a comparison with our project ids. If so, we "mark"
			 * the url so that the browser can set the appropriate 
			 * error msg. Load this duplicate order error msg page						
			 */
			LabOrder order = null;
			try { 
				order = imageMain.getCurrentProject().findOrderByName( orderName );
			} catch( Exception e ) {
				e.printStackTrace();
			}
			
			if( order != null ) {
				String errMsg = "";
				try {
					errMsg = "&duplicate_order_names=true&" + (String)query.get("url_params");
					URL duplicateNameUrl = new URL( url.toExternalForm() + errMsg );
					url = duplicateNameUrl;
				} catch( MalformedURLException ex ) {
					System.err.println("PROBLEM CREATING URL TO NOTIFY OF DUPLICATE ORDER NAME " + ex );
					ex.printStackTrace();
				}
				this.canOpenUrl(url);
				return;
			}
			
			WebAlbumOrder waOrder = null;
			boolean isOrderDownloadComplete = false;
			try {
				waOrder = new WebAlbumOrder( imageMain, 
						orderIds, orderName, 
						albumIds, success );
				
				List webAlbumsNeedingServices = waOrder.getAlbumIds();
				
				// does this order have any needed services that must be applied by us??? If so,
				// then display a message.
				if(  webAlbumsNeedingServices.size() > 0 ) {
					StringBuffer idList = new StringBuffer();
					idList.append( "<html>One or more of the images ordered in the album have services which<br>" );
					idList.append( "you will need to apply manually.  These services can be reviewed by<br>" );
					idList.append( "referring to the Order Summary page.  The affected images are:<br><br>" );
					Iterator it = webAlbumsNeedingServices.iterator();
					while( it.hasNext() ) { 
						idList.append( it.next() );
						idList.append( "<br>" );
					}
					
					double size[][] =  {{TableLayout.FILL},	{TableLayout.PREFERRED, TableLayout.FILL}}; 
					JPanel panelCCWarning = new JPanel( new TableLayout( size ) );
					panelCCWarning.add( new JLabel( idList.toString() ), "0,0" );
					
					JScrollPane scrollPane = new JScrollPane( panelCCWarning );
					Dimension d = scrollPane.getPreferredSize();
					scrollPane.setPreferredSize( new Dimension( d.width, 125 ) );
					scrollPane.setBorder(BorderFactory.createEmptyBorder());
					
					JOptionPane.showMessageDialog( imageMain, scrollPane, "Services for Album Images", JOptionPane.WARNING_MESSAGE );
				}
				isOrderDownloadComplete = true;
			}
			catch( OrderErrors.OrderIncomplete e ) {
				JOptionPane.showMessageDialog( imageMain, e );
				e.printStackTrace();
			}
			
			String sessId = (String)query.get("PHPSESSID");

			String absoluteUrl = url.toExternalForm().substring( 0, 
					url.toExternalForm().indexOf( "?" + queryStr ) );

            StringBuffer sBuff = new StringBuffer();
            sBuff.append( absoluteUrl );
            sBuff.append( "?id=" );
            sBuff.append( 71 );
            sBuff.append( "&success=" );
            sBuff.append( isOrderDownloadComplete );
            sBuff.append( "&PHPSESSID=" );
            sBuff.append( sessId );
            
			try {
				url = new URL( sBuff.toString() );
			} catch (MalformedURLException e) {
				System.err.println(" COULD NOT CREATE URL TO SEND TO SUCCESS PAGE " + e );
				String msg = "<html>Your orders were downloaded successfully <p>" +
						"but we were not able to connect to the server to <p>" +
						"send you to the success page. Please check your <p>" +
						"downloaded order to make sure everything looks ok.";
				if( !isOrderDownloadComplete ) {
					msg = "There was an error connecting to the server. You order <p>was not downloaded sucessfully.";
				}
				JOptionPane.showMessageDialog( imageMain, msg );
				e.printStackTrace();
			}
			
			canOpenUrl( url );
		}
	
	}

	/**
	 * whenever the customer registers or updates his/her registered components,
	 * we update our flag which determines which of our products customer can
	 * access
	 * @param queryStr
	 * @throws IOException 
	 * @throws BadLocationException 
	 */
	private void registerComponents( String queryStr ) throws BadLocationException, IOException {
		
		Map params = getHiddenInputs();		
		String s = (String)params.get("registered_components");
		if( s == null ) return; 
		
		ArrayList registeredComponents = new ArrayList();
		StringTokenizer tokenizer = new StringTokenizer( s, "&" );
		
		while( tokenizer.hasMoreTokens() ) {
			s = (String)tokenizer.nextToken();
			registeredComponents.add(s);
		}
		
		Registration.setPhotographerId( (String)params.get("photog_id") );		
		Registration.applyRegisteredComponents( registeredComponents );
	}
	
	/**
	 * PURPOSE:   handles any requests to open a project.  Checks to see if current project 
	 * can be closed.
	 * 
	 * We  check the db project id and see if it matches our currently loaded project.  
	 * If it does, then we move along.  If not, then we load that project up into the 
	 * graphic interface
	 * @param url
	 */
	private void openProject( final URL url ) { 
		
		String queryStr = url.getQuery();
		
		if( queryStr.indexOf("db_project_id") != -1 && queryStr.indexOf("error_loading_project") == -1 ) {
			HashMap map = WebAlbumConfig.parseQuery(queryStr);
			final String dbProjectId = (String)map.get("db_project_id");
			if( dbProjectId == null ) return;  
			final DialogUtils.SwingWorker worker = new DialogUtils.SwingWorker() {        
		         public Object construct() {
		        	 
		        	 boolean fError = false; 	        	 
		        	 String currentProjectId = imageMain.getCurrentProject().getProjectId();
		        	 
		        	 if( !dbProjectId.equals( currentProjectId ) ) {
		        	 
		        	 
				         ProgressDialog2 importProgress = new ProgressDialog2(imageMain, 
				        		 5, imageMain.getBounds());
				         importProgress.setMessage("Please wait...");
				         importProgress.setVisible(true);
						 
						 ImageProject openedProject = null;
						 try { 
						 
							 // try and open it on the local machine first!
							 // however, if not, then we try the existing computers
							 // in the network. 
							 Computer originalComputer = AppSettings.getCurrentComputer();
							 ConnectionManager.connect();

							 AppSettings.setCurrentComputer( AppSettings.localComputer );
							 // open the project
							 openedProject = ProjectCache.getInstance().findProjectById( dbProjectId, importProgress, false, ImageMain.instance, false );
							 
							 if( openedProject == null ) {
								 // iterate through all the other computers
								 Iterator iter = AppSettings.getComputers().iterator();
								 while( iter.hasNext() ) {
									 Computer comp = (Computer)iter.next();
									 boolean useServer = ConnectionManager.isReachable( comp.getName() );
									 
									 if( useServer ) {
										 AppSettings.setCurrentComputer( comp );
									 } else {
										 continue;
									 }
									 
									 try { 
									       // open the project
									       openedProject = ProjectCache.getInstance().findProjectById( dbProjectId, importProgress, false, ImageMain.instance, false );
									       if( openedProject != null ) {
									    	   break;
									       }
									 } catch( Exception e ) {
										 System.err.println("Error opening a remote project after order downloaded:");
										 e.printStackTrace(); 
									  }
								 }
								 
								 if( openedProject == null ) {
							 
									 // if no projects were opened, then we go back to the ORIGINAL 
									 // connection for this computer
									 AppSettings.setCurrentComputer( originalComputer );
									 if( originalComputer.equals( AppSettings.localComputer ) ) {
										 ConnectionManager.connect();
									 } else {
										 ConnectionManager.isReachable( originalComputer.getName() );
									 }						
								 }
							 }
							 
						 } catch( Exception e ) {
							 fError = true;
							 String msgString = 
								 "<html>" +
								 "There was an error loading your project. Please try " +
								 "<p>to load the project again. If the problem persists " +
								 "<p>please notify Acme Imaging of the following error: " +
								 "<p>" + e.toString();
							 
							 DialogUtils.showMessage( parentWindow, msgString,  "Error Loading Project", JOptionPane.ERROR_MESSAGE );	 
							 importProgress.close();
							 return null;
						 }
						 
						 importProgress.close();
						 
						 if( openedProject != null ) {
							   boolean canClose = imageMain.closeProject();
							   if( !canClose ) return null;
							   String openProjectResult = imageMain.openProject( openedProject );
							   
							   if( openProjectResult != null && openProjectResult.equals("") ) {
							   		// on some partitions we cannot lock the project
							   		String err = 
							   			"<html>We were unable to acquire a lock on the project. This is most " + 
							   			"<p>likely because the operating system does not support the type " +
							   			"<p>of file lock we are trying to acquire. " +  
							   			"<p><p>Before continuing, please make sure all open instances of this " + 
							   			"<p>project are closed (including on other computers if this computer) " +
							   			"<p>is being used as a server), as this can potentially corrupt the " + 
							   			"<p>project."; 
							   		
						   			if( !DialogUtils.showMessageAndWait( parentWindow, err, "Unable to Lock Project", JOptionPane.WARNING_MESSAGE, true ) ) {
						   				DialogUtils.showMessage( parentWindow, err, "Unable to Lock Project", JOptionPane.WARNING_MESSAGE );						   
						   			}
							   }
							   else if( openProjectResult != null ) {
							   
									openedProject.getImportQueue().size();
									
									String msgString = 
										"<html>This project file is already in use on the " +
										"<p>following machine: <center><p><p>" + 
										openProjectResult + "</center><p><p>";
									
									msgString += "In order to open the project, you need to close <p> " +
									             "the open instance first.<p>";
									DialogUtils.showMessage( parentWindow, msgString,  "Error Loading Project", JOptionPane.ERROR_MESSAGE );	 			
									
									return null; 
							   }
						 }	// end if for if( project != null )
						 else fError = true; 
		             } // end if for if( !dbProjectId.equals(currentProjectId)
		            	
		        	 URL newUrl = null;
		        	 try { 
		        		 if( fError ) {
		        		 	newUrl = new URL( url.toExternalForm() + "&error_loading_project=maybe" );		        		 
		        		 }
		        		 else {
		        			 	newUrl = new URL( url.toExternalForm() );
		        		 }
		        		 
		        	 } catch( MalformedURLException e ) {
		        		 System.err.println("ERROR CREATING URL TO LOAD OPEN ImAGES PAGE " + e );
		        	 }
		        	 canOpenUrl( newUrl );
		        	 
		             return null;
		        }
		     };
		     worker.start();
		}
	
	}
	
	/**
	 * starts the upload of the groups selected on the current page to 
	 * the web album, unless an upload for that album is already running.
	 * @throws IOException 
	 * @throws BadLocationException 
	 */
	private void startUpload() throws BadLocationException, IOException {
		
		Map params = getHiddenInputs();
		String groups = (String)params.get("groupstoupload"); 
		String crop = (String)params.get("croppingselection");
		String watermark = (String)params.get("watermarkingselection");
		String quality = (String)params.get("imagequalityselection");
		String sharpen = "donotsharpen";
		
		if (params.get("sharpeningselection") != null) {
			sharpen = (String)params.get("sharpeningselection");
		}
		
		if( !"good".equals( quality ) && !"better".equals( quality ) && !"best".equals( quality ) ) {
			quality = "better";
		}
		
		String albumId = (String)params.get("alb_id"); 			
		
		if( uploadsInProgress.contains( albumId ) ) {
			String errorText = "<html>There is an upload in progress for this album already. " +
			                   "<p>Please cancel that upload first before starting a new one.";
			DialogUtils.showMessage( parentWindow, errorText,  "Upload Already In Progress", JOptionPane.WARNING_MESSAGE );
			return;
		}
		
		if( groups == null || crop == null || watermark == null ) return;
		
		ImageProject currentProject = imageMain.getCurrentProject();
		AlbumUploader uploader = new AlbumUploader( currentProject, groups, albumId, Registration.getPhotographerId(), parentWindow.getAlbum(), uploadsInProgress, quality, sharpen );
		
		if( "no_groups_selected".equals(groups) ) {
			uploader.uploadChanges( true, false, false );
			return;
		}
		
		boolean withCrop = false;
		boolean withWatermark = false;
		
		if( "crop".equals(crop) ) {
			withCrop = true;
		}
		if( "watermark".equals(watermark) ) {
			withWatermark = true;
		}
		
		if( uploader.getGroups().size() > 0 ) {
			uploader.uploadChanges( false, withCrop, withWatermark );
		} else {
			uploader.uploadChanges( true, withCrop, withWatermark );
		}
		
	}
	
	/**
	 * if the customer selects to "import price lists" when logging in to 
	 * the Web Album
	 * @param url
	 * @param query
	 * @throws IOException 
	 * @throws BadLocationException 
	 */
	private void importPriceLists( URL url, String query ) throws BadLocationException, IOException {		
		Map params = getHiddenInputs();
		String upload = (String)params.get("dslp_import_pricelists");
		
		if( "true".equals( upload ) ) {
			Lab currentLab = ImageMain.instance.getCurrentLab();
			Map priceLists = PriceList.loadPriceLists( currentLab );
			
			Iterator iter = priceLists.entrySet().iterator();
			while( iter.hasNext() ) {
				Map.Entry entry = (Map.Entry) iter.next();
				PriceList list = (PriceList)entry.getValue();
				
				ArrayList items = list.getItems();
				String scheduleItems = "";
				
				Iterator itemsIter = items.iterator();
				int numItems = 0;
				while( itemsIter.hasNext() ) {
					OrderContext context = (OrderContext) itemsIter.next();
					
					if( !context.isActive() ) continue;
					
					if( numItems > 0 ) {
						scheduleItems += "|*|";
					}
					
					scheduleItems += context.getKey() + "|-|" + 
					                 context.getDescription() + "|-|" + 
					                 context.getPrice();
					numItems++;
				}
				
				if( !scheduleItems.equals("") ) {
					try {
						WebAlbumConfig.uploadPriceList( list.getName(), list.getName(), currentLab.getLabId(), Registration.getPhotographerId(), scheduleItems );
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			String msg = "<html>Your price lists from " + ImageMain.productName + " have been uploaded<br>" +
			             "online. Please note that online price lists are now separate<br>" + 
			             "from " + ImageMain.productName + " price lists, and that any changes to<br>" + 
			             "one will not affect the other.";
			DialogUtils.showMessage( parentWindow, msg, "Uploaded Price Lists", JOptionPane.INFORMATION_MESSAGE );
		}
		
	}
	
	private void createKeyForStep( final String url ) throws BadLocationException, IOException {		
		Map params = getHiddenInputs();		
		String result = (String)params.get("check_key_status");
		
		if( result == null ) return;
		
		if( "no_key_online".equals(result) ) {
		       SwingUtilities.invokeLater( new Runnable() {
	           public void run() { 	   
	        	   	CreditCardDialog keyDialog = new CreditCardDialog(parentWindow.getAlbum().getImageMain(),"create_key", null, null, WebAlbumBrowser.this);
	        	   	if( keyDialog.isConfirmed() ) {
	        	   		loadUrl( url + "&step_num=4" );
	        	   	}
	           }
		       });
		} 
		else if( "key_exists_online".equals(result) ) {
			loadUrl( url + "&step_num=4" );
		}
	}
	
	/**
	 * when the customer creates an online account, we check if a crypto 
	 * public and private key exist on the server. If not, we launch the 
	 * generate key dialog, and then reload the page once the key is created.
	 * @param url
	 * @throws IOException 
	 * @throws BadLocationException 
	 */
	private void createKeyAndRedirect( final URL url ) throws BadLocationException, IOException {
		
		Map params = getHiddenInputs();		
		String result = (String)params.get("check_key_status");
		
		if( result == null ) return;
		
		if( "no_key_online".equals(result) ) {
		       SwingUtilities.invokeLater( new Runnable() {
	           public void run() { 	   
	        	   	CreditCardDialog keyDialog = new CreditCardDialog(parentWindow.getAlbum().getImageMain(),"create_key", null, null, WebAlbumBrowser.this);
	        	   	if( keyDialog.isConfirmed() ) loadUrl( url.toExternalForm() );
	           }
		       });
		} 
	}
	
	/**
	 * shows the billing information of a web order. The encrypted credit card 
	 * file is downloaded if it is not yet on this computer, then the customer 
	 * is asked for the password that decrypts it.
	 * @throws IOException 
	 * @throws BadLocationException 
	 */
	private void showBillingInfo() throws BadLocationException, IOException {
		// show the credit card input form
		Map params = getHiddenInputs();		
		
		final String cipherFileName = (String)params.get("ccfname");
		final String orderId = (String)params.get("ccoid");
		
		if( cipherFileName == null || orderId == null ) return;
			 
		boolean cipherExistsOnClient = true;
		if( cipherFileName.equals( "file_doesnt_exist" ) ) {
			cipherExistsOnClient = false;
		}
		
		File dir = AppSettings.getBillingDir();
		final File cipherFile;
		
		if( cipherExistsOnClient ) {
			cipherFile = new File( dir, cipherFileName );			
		} 
		else { 
			String generatedCipherFileName = orderId + ".enc";
			cipherFile = new File(dir, generatedCipherFileName );
		}
		
		if( !isInsideDir( dir, cipherFile ) ) return;
	
		boolean downloadSuccessful = true;
		BillingPreferences pref = new BillingPreferences();
		
		OrderInfo info = pref.findOrder( orderId );
		
		if( !cipherExistsOnClient && info == null ) {
			String msg = "<html><font size=4>The billing information for this order could not be found. " +
			             "<br>This means that the information has been deleted or has been " +
			             "<br>downloaded to another computer. Please try to access this " +
			             "<br>information from the computer that was originally used to " + 
			             "<br>download it. If this is not possible, please contact the " +
			             "<br>customer directly to retrieve their billing information.";
			DialogUtils.showMessage( imageMain, msg, "Billing Information Not Found", JOptionPane.WARNING_MESSAGE );
			return;
		} else if( info == null || ( info != null && !info.hasEncryptedFile() ) ) {
			try {			
				downloadSuccessful = WebAlbumConfig.downloadCipherFile( Registration.getPhotographerId(), cipherFile );
				pref.addOrder( orderId );
				pref.save();
				
				// we have successfully downloaded the encrypted credit 
				// card information for that order. Now, we need to delete
				// it remotely.
				if( downloadSuccessful ) {
					WebAlbumConfig.deleteRemoteCipher( Registration.getPhotographerId(), WebAlbumPreferences.getPw(), orderId );
				} else if( !info.hasEncryptedFile() && cipherExistsOnClient ) { 
					String msg = "<html><font size=4>This credit card number could not be processed. This is most " +
					             "<br>likely due to a firewall blocking the connection. If so, please " +
					             "<br>shut down your firewall, then restart the program." +
					             "<p><p><b>Firewall Tips:</b> If you have a firewall or anti-virus software such " + 
					             "<p>as McAfee, Norton, or Zone Alarm you should try completely " +
					             "<p>turning off your firewall to see if you can stop this message " +
					             "<p>from appearing.<p><p>If you are running Windows XP, you should try disabling the XP  " + 
					             "<p>firewall by going to Control Panel -> Network Connections -> " + 
					             "<p>Properties -> Advanced, then uncheck the firewall button.";
					DialogUtils.showMessage(parentWindow, msg, "Billing Information Not Found", JOptionPane.WARNING_MESSAGE);
					return;
				}
			} catch( Exception e2 ) { 
				e2.printStackTrace();
				System.out.println("Exception downloading CC cypher text file" + e2 );
			}	
		}
			            	
		try {
			if( downloadSuccessful ) {			
	            SwingUtilities.invokeLater( new Runnable() {
	                public void run() {
	        			CreditCardDialog pwDialog = new CreditCardDialog(imageMain, "ask_for_password", orderId, null, WebAlbumBrowser.this);
	        			
	        			if( !pwDialog.isConfirmed() ) return;
	        			String pw = pwDialog.getPassword();
	
	        			while( pw == null || "".equals(pw) ) {
	        				JOptionPane.showMessageDialog( parentWindow, "Please enter your password.", "Enter Password", JOptionPane.WARNING_MESSAGE, null );
	        				pwDialog = new CreditCardDialog(imageMain, "ask_for_password", orderId, null, WebAlbumBrowser.this);
	        				if( !pwDialog.isConfirmed() ) return;
	        				pw = pwDialog.getPassword();				
	        			}
	        			
	        			boolean retry = true;
	        			
	        			String card_number = "";
	        			while( retry ) {
	        				try {
	        					byte[] decodedKey = WebAlbumConfig.loadPrivateKey( Registration.getPhotographerId(), WebAlbumPreferences.getPw() );
	        					if( decodedKey == null ) {
	        						throw new NullPointerException("Private key bytes are null in AsymmetricEncryptionUtils");
	        					}
	        					
	        					card_number = KeyCrypto.decryptFileWithKey( decodedKey, cipherFile.getAbsolutePath(), pw );
	        					retry = false;
	        				} 
	        				catch( BadPaddingException e ) {
	        					
	        					String msg = "<html><font size=4>The password that you have entered is not capable of decoding " + 
	        					             "<br>the customer's credit card number. This means that you have " +
	        					             "<br>either entered an incorrect password or you have recently forgot" + 
	        					             "<br>and reset your password. " +
	        					             "<br><br>If you believe that you simply typed the wrong password, please " +
	        					             "<br>try entering it again. However, if you have reset your password " +						              
	        					             "<br>recently, you will not be able to decode the credit card number," +
	        					             "<br>and you must contact the customer directly to retrieve the credit " +
	        					             "<br>card number.";	        					
						        Object[] options = { "Try Again", "Cancel" };
						        int result = JOptionPane.showOptionDialog( parentWindow, 
						                                                   msg,
						                                                   "Password Not Valid",
						                                                   JOptionPane.YES_NO_OPTION,
						                                                   JOptionPane.WARNING_MESSAGE,
						                                                   null, options, options[0]);
						        if( result == 1 ){
							        retry = false;
						        	return;
						        }
						        
	        				} catch( Exception e ) {
		    					String msg = "<html><font size=4>This credit card number could not be processed. This is most " +
						                     "<br>likely due to a firewall blocking the connection. If so, please " +
						                     "<br>shut down your firewall, then restart the program." +
						                     "<p><p><b>Firewall Tips:</b> If you have a firewall or anti-virus software such " + 
						                     "<p>as McAfee, Norton, or Zone Alarm you should try completely " +
						                     "<p>turning off your firewall to see if you can stop this message " +
						                     "<p>from appearing.<p><p>If you are running Windows XP, you should try disabling the XP  " + 
						                     "<p>firewall by going to Control Panel -> Network Connections -> " + 
						                     "<p>Properties -> Advanced, then uncheck the firewall button."; 
		    					DialogUtils.showMessage( parentWindow, msg, "Billing Information Not Found", JOptionPane.WARNING_MESSAGE );
	        					e.printStackTrace();
	        					return;
	        				}
	        				
	        				if( retry ) { 
	        					pwDialog = new CreditCardDialog(imageMain, "ask_for_password", orderId, null, WebAlbumBrowser.this);
	        					if( !pwDialog.isConfirmed() ) return;
	        					pw = pwDialog.getPassword();
	        				}
	        			}
	        			
	        			new CreditCardDialog(imageMain, "display_billing_info", orderId, card_number, WebAlbumBrowser.this);
	                }
	            });
				return;
			} else if( cipherExistsOnClient ) {
				String msg = "<html><font size=4>This credit card number could not be processed. This is most " +
				             "<br>likely due to a firewall blocking the connection. If so, please " +
				             "<br>shut down your firewall, then restart the program." +
				             "<p><p><b>Firewall Tips:</b> If you have a firewall or anti-virus software such " + 
				             "<p>as McAfee, Norton, or Zone Alarm you should try completely " +
				             "<p>turning off your firewall to see if you can stop this message " +
				             "<p>from appearing.<p><p>If you are running Windows XP, you should try disabling the XP  " + 
				             "<p>firewall by going to Control Panel -> Network Connections -> " + 
				             "<p>Properties -> Advanced, then uncheck the firewall button."; 
				DialogUtils.showMessage(parentWindow, msg, "Billing Information Not Found", JOptionPane.WARNING_MESSAGE);
				return;
			} else {
				String msg = "<html><font size=4>The billing information for this order could not " +
				             "<br>be found. This means that the information has already " +
				             "<br>been downloaded to another computer. Please try to " +
				             "<br>access this information from the computer that was " + 
				             "<br>originally used to download it. If this is not possible, " +
				             "<br>please contact the customer directly to retrieve their " +
				             "<br>credit card number.";
				DialogUtils.showMessage( imageMain, msg, "Billing Information Not Found", JOptionPane.WARNING_MESSAGE );
				return;
			}
		} catch(Exception e) {
			e.printStackTrace();
			System.out.println("Exception getting password to decrypt, or in decrypting: " + e );
		}
	}
	
	/**
	 * @return true if the file lies within the given directory
	 */
	private static boolean isInsideDir( File dir, File file ) throws IOException {
		File base = ( dir == null ? new File( "" ) : dir ).getCanonicalFile();
		for( File f = file.getCanonicalFile().getParentFile(); f != null; f = f.getParentFile() ) {
			if( f.equals( base ) ) return true;
		}
		return false;
	}
	
	/**
	 * when the customer requests to change their password, we prompt for the old 
	 * and new password, re-encrypt the private key with them and store it again.
	 * @param query
	 * @throws IOException 
	 * @throws BadLocationException 
	 */
	private void changePassword( String query ) throws BadLocationException, IOException {		
		
		Map params = getHiddenInputs();		
		String changePass = (String)params.get("change_pass_swing"); 
		if( changePass == null ) return;
		
		SwingUtilities.invokeLater( new Runnable() {
           public void run() {
		   		
		   		AccountDialog accountDialog = new AccountDialog( imageMain, 
						imageMain.getBounds(), 
						"partial_process_change_password" );
		   		
		   		// user has clicked cancel in the window
		   		if( accountDialog.isCancelled() || !accountDialog.isCompleted() ) return; 
		   		
		   		String oldPass = accountDialog.getOldPassword();
		   		String newPass = accountDialog.getNewPassword();
		   		
		   		if( oldPass == null || newPass == null ) return;
		   		
		   		try {
		   			byte[] encodedKey = WebAlbumConfig.loadPrivateKey( Registration.getPhotographerId(), WebAlbumPreferences.getPw() );
		   			if( encodedKey == null )return;

		   			String encodedPrivateKeyString = KeyCrypto.reencryptPassword( encodedKey, oldPass, newPass ); 
		   			WebAlbumConfig.storePrivateKey( Registration.getPhotographerId(), WebAlbumPreferences.getPw(), encodedPrivateKeyString );
		   			DialogUtils.showMessage(parentWindow, "Password changed successfully!", "Success", JOptionPane.INFORMATION_MESSAGE);
		   		} catch( Exception e ) {
		   			e.printStackTrace();
		   			String msg = 
		   				"<html>There was a problem processing your password. " +
		   				"<p>Please report the following error to Acme Imaging:" + 
		   				"<p><p>" + e;
		   			DialogUtils.showMessage( imageMain, msg, "Encryption Error", JOptionPane.ERROR_MESSAGE );
		   		}
           }    
		});
	}
	
	
	
	/**
	 * when a group is imported into a project online, we need to tell online group list to refresh
	 */
	public void onProjectChanged( ImageProject p ) {
		URL url = getCurrentUrl();
		if( url != null ) {
			if( 24 != getCurrentId() ) {
				return;
			}
			
			String sUrl = url.toExternalForm();
			sUrl = sUrl.substring( 0, sUrl.indexOf("?") );
			Map query = WebAlbumConfig.parseQuery(getCurrentUrl().getQuery());
			
			StringBuffer sBuff = new StringBuffer();
            sBuff.append( sUrl );
            sBuff.append( "?id=" );
            sBuff.append( 24 );
            sBuff.append( "&wedding_id=" );
            sBuff.append( query.get("wedding_id") );
            sBuff.append( "&show_menu=" );
            sBuff.append( query.get("show_menu") );
            sBuff.append( "&rn=" );
            sBuff.append( System.currentTimeMillis() );
            sBuff.append( "&PHPSESSID=" );
            sBuff.append( sessionId );
            
            try { 
            	canOpenUrl( new URL( sBuff.toString() ) );
            }
            catch( Exception ex ) {
            	ex.printStackTrace();
            }   
		}
	}

	/**
	 * get the latest url and see if we need to do any checks on it
	 */
	public void onStatusChange(BrowserEvent event) {
		if (!AppSettings.useWebKit) {
			this.pageHtml = browser.getHTML();
			try { 
				handleNavigation( getCurrentUrl() );
			}
			catch( BadLocationException e1 ) {
				e1.printStackTrace();
			}
			catch( IOException e1 ) {
				e1.printStackTrace();
			}
		}
	}
	
    /**
     * get the latest url and see if we need to do any checks on it
     */
	public void onLoadFinished(BrowserEvent arg0) {
		if (AppSettings.useWebKit) {
			this.pageHtml = browser.getHTML();
			try { 
				handleNavigation( getCurrentUrl() );
			}
			catch( BadLocationException e1 ) {
				e1.printStackTrace();
			}
			catch( IOException e1 ) {
				e1.printStackTrace();
			}
		}
	}

	public void onLoadError(BrowserEvent arg0) {
	}

	public void onLoadProgress(BrowserEvent arg0) {
	}

	public void onLoadStarted(BrowserEvent arg0) {
		if (AppSettings.useWebKit) {
			canOpenUrlRequest( getCurrentUrl() );
		}
	}

	public void onNavigate(BrowserEvent arg0) {
	}

	public void onDocumentReady(BrowserEvent arg0) {
	} 

	public void onTitleReset(BrowserEvent arg0) {
	}

	public void onTitleChanged(BrowserEvent arg0) {
	}
	
}
