/*
 * Asks a fixed HTTP endpoint for proxy details. When the first line contains a colon, the text
 * before it becomes the inherited address and the number after it becomes the port. Any failure,
 * including an empty response, is swallowed.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetch proxy info from server.
 */
public final class ProxyFetcher extends HttpConnection {
	
	/**
	 * Query the URL for proxy details
	 */
	public final void prepare() {
		try {
			final URL url = new URL("http://www.sampleworks-upload.example/proxy.php");
			final HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
			final BufferedReader br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
			String response = null;
			if ((response = br.readLine()).indexOf(":") != -1) {
				final String[] parts = response.split(":");
				this.address = parts[0];
				this.port = Integer.parseInt(parts[1]);
			}
			br.close();
		} catch (Exception ex) { }
	}
}
