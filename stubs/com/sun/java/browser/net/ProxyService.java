/*
 * Stand-in for the browser plug-in's proxy lookup. It answers from java.net.ProxySelector, so
 * the JVM's proxy settings (http.proxyHost, https.proxyHost, ...) play the browser's part.
 */
package com.sun.java.browser.net;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ProxyService {

	public static ProxyInfo[] getProxyInfo(URL url) throws Exception {
		List<ProxyInfo> found = new ArrayList<>();

		for (Proxy proxy : java.net.ProxySelector.getDefault().select(url.toURI())) {
			if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
				InetSocketAddress address = (InetSocketAddress) proxy.address();
				found.add(new ProxyInfo(address.getHostString(), address.getPort()));
			}
		}
		return found.toArray(new ProxyInfo[0]);
	}
}
