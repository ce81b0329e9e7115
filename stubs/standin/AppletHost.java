/*
 * Stand-in for the browser and its Java plug-in, which ran the applet and which no served
 * package provides on JDK 17. It reads a page's <applet> tag and <param>s, gives the applet
 * its stub and context (code base and document base from the page's URL), shows it in a
 * window and calls init() and start(). showDocument prints what a browser would open; a
 * javascript: URL is accepted as a browser would, with no page script behind it.
 *
 * java standin.AppletHost <page url> [name=value ...]   (name=value replaces a page param)
 */
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

@SuppressWarnings({"deprecation", "removal"})
public class AppletHost implements AppletStub, AppletContext {

	static {
		try {
			// Lets new URL("javascript:...") succeed. Opening one fails, where a browser would run
			// the script.
			URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("javascript") ? null : new URLStreamHandler() {
				protected URLConnection openConnection(URL url) throws IOException {
					throw new IOException("no page script in this host");
				}
			});
		} catch (Error e) {
			// another factory is in place already
		}
	}

	private static final Pattern TAG = Pattern.compile("<(applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	public final URL page;
	public URL codeBase;
	public String code;
	public int width = 400;
	public int height = 300;
	public final Map<String, String> params = new HashMap<>();
	public Applet applet;
	public JFrame frame;
	private boolean active;
	private final Map<String, InputStream> streams = new HashMap<>();

	/** What showDocument was asked to open: the URL, then " in " and the target when one was given. */
	public final List<String> shown = Collections.synchronizedList(new ArrayList<>());

	public AppletHost(URL page) throws IOException {
		this.page = page;
		String html;
		try (InputStream in = page.openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}

		Matcher tag = TAG.matcher(html);
		while (tag.find()) {
			Map<String, String> attributes = new HashMap<>();
			Matcher attribute = ATTRIBUTE.matcher(tag.group(2));
			while (attribute.find()) {
				String value = attribute.group(2) != null ? attribute.group(2)
						: attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
				attributes.put(attribute.group(1).toLowerCase(), value);
			}

			if (tag.group(1).equalsIgnoreCase("param")) {
				params.put(attributes.get("name").toLowerCase(), attributes.get("value"));
			} else {
				code = attributes.get("code").replaceAll("\\.class$", "");
				codeBase = new URL(page, attributes.containsKey("codebase") ? attributes.get("codebase") : ".");
				width = Integer.parseInt(attributes.getOrDefault("width", "400"));
				height = Integer.parseInt(attributes.getOrDefault("height", "300"));
			}
		}
	}

	/** Makes the applet, shows it in a window and calls init() and start(). */
	public Applet start() throws Exception {
		applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
		applet.setStub(this);

		frame = new JFrame("Applet " + code + " - " + page);
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		frame.getContentPane().add(applet);
		frame.getContentPane().setPreferredSize(new java.awt.Dimension(width, height));
		frame.pack();
		frame.setVisible(true);

		applet.init();
		active = true;
		applet.start();
		frame.validate();
		return applet;
	}

	public boolean isActive() {
		return active;
	}

	public URL getDocumentBase() {
		return page;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return params.get(name.toLowerCase());
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int newWidth, int newHeight) {
		frame.getContentPane().setPreferredSize(new java.awt.Dimension(newWidth, newHeight));
		frame.pack();
	}

	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		// Only the one applet is known, matched by its name param. A browser searched every applet
		// on the page.
		return name.equals(params.get("name")) ? applet : null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		System.out.println("showDocument: " + url);
		// Only printed and recorded in shown. A browser would open the URL.
		shown.add(url.toString());
	}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument: " + url + " in " + target);
		shown.add(url + " in " + target);
	}

	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	public void setStream(String key, InputStream stream) {
		streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return streams.get(key);
	}

	public Iterator<String> getStreamKeys() {
		return streams.keySet().iterator();
	}

	public static void main(String[] args) throws Exception {
		AppletHost host = new AppletHost(new URL(args[0]));
		for (int i = 1; i < args.length; i++) {
			int at = args[i].indexOf('=');
			host.params.put(args[i].substring(0, at).toLowerCase(), args[i].substring(at + 1));
		}
		host.start();
		host.frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
	}
}
