/*
 * Stand-in for the browser's script bridge. JDK 17's module jdk.jsobject has no
 * getWindow(Applet), so this class takes its place when that module is left out. The host
 * stand-in runs no page script: getWindow refuses, and the callers take their javascript: URL
 * fallback through the applet context.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

	/**
	 * Always throws here, where a browser gave the page's window.
	 */
	public static JSObject getWindow(Applet applet) {
		throw new UnsupportedOperationException("no page script in this host");
	}

	public abstract Object call(String methodName, Object... args);
}
