/*
 * Event passed from a Browser to its listeners: an integer id from the constants below, plus
 * optional text such as a URL or title.
 */
package com.torberel.core.browser;

import java.util.EventObject;

public class BrowserEvent extends EventObject  {
  
  /**
   * Every id is this base plus an offset, so LOAD_FINISHED is 3004 and DOCUMENT_READY is 3042; the
   * offsets leave gaps between groups.
   */
  private static final int BASE_ID = 3000;
  
  public static final int NAVIGATE_BEGIN = BASE_ID + 1;
  public static final int NAVIGATE_COMMIT = BASE_ID + 2;
  public static final int LOAD_STARTED = BASE_ID + 3;
  public static final int LOAD_FINISHED = BASE_ID + 4;
  public static final int LOAD_PROGRESS = BASE_ID + 5;
  public static final int LOAD_ERROR = BASE_ID + 6;
  public static final int STATUS_CHANGED = BASE_ID + 7;
  public static final int SCRIPT_EVENT = BASE_ID + 21;
  public static final int PAGE_EVENT = BASE_ID + 22;
  public static final int TITLE_CHANGED = BASE_ID + 23;
  public static final int TITLE_RESET = BASE_ID + 24;
  public static final int CLOSE_REQUEST = BASE_ID + 34;
  public static final int POPUP_REQUEST = BASE_ID + 37;
  public static final int DOWNLOAD_EVENT = BASE_ID + 41;
  public static final int DOCUMENT_READY = BASE_ID + 42;
  public static final int CONTEXT_MENU = BASE_ID + 43;
  public static final int KEY_EVENT = BASE_ID + 44;
  public static final int MOUSE_EVENT = BASE_ID + 61;
  public static final int FOCUS_EVENT = BASE_ID + 62;
  public static final int RESIZE_EVENT = BASE_ID + 63;
  
  /**
   * Package-private, so classes in this package can read them directly.
   */
  int id;
  String data;

  public BrowserEvent(Browser source, int id) {
    // Data is null for events made this way, as JdicBrowser makes them.
    this(source, id, null);
  }

  public BrowserEvent(Browser source, int id, String data) {
    super(source);
    this.id = id;
    this.data = data;
  }

  public int getId() {
    return id;
  }

  public String getData() {
    return data;
  }
}
