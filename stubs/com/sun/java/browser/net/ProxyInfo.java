/*
 * Stand-in for the browser plug-in's answer to a proxy lookup: one proxy's host and port.
 */
package com.sun.java.browser.net;

public class ProxyInfo {

	private final String host;
	private final int port;

	public ProxyInfo(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
