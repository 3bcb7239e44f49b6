/*
 * Empty class with no members; it holds no defaults.
 */
package com.torberel.core.browser;

public class BrowserDefaults {

}
