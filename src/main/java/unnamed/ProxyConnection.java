/*
 * Fills the inherited address and port from the first proxy that the browser's proxy service
 * reports for url, and leaves them unchanged when none is reported or the lookup throws.
 */
package unnamed;

import com.sun.java.browser.net.ProxyInfo;
import com.sun.java.browser.net.ProxyService;

import java.net.URL;

public final class ProxyConnection extends HttpConnection {

    public final void prepare() {

        try {

            ProxyInfo[] info = ProxyService.getProxyInfo(new URL(url));

            if (info != null && info.length > 0) {
                address = info[0].getHost();
                port = info[0].getPort();
            }

        } catch (Exception e) {

            // no proxy information available, connect directly
        }
    }
}
