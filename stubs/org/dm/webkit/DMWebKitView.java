/*
 * Stand-in for org.dm.webkit.DMWebKitView of a native WebKit binding (no published artifact): a
 * page view that runs a script and gives its result as text.
 */
package org.dm.webkit;

public interface DMWebKitView {

	String runJS(String js);
}
