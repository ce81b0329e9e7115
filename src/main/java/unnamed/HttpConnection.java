package unnamed;

/**
 * A class to initialize server-specific connections.
 */
public class HttpConnection {
	public String address;
	public int port = 80;
	public String url;

	/**
	 * Does nothing here; the address and port keep their defaults unless a subclass sets them.
	 */
	public void prepare() {
	}
}
