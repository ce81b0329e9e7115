package unnamed;

import java.util.EventObject;

/**
 * An event object for page (or location) events.
 */
public final class PageEvent
	extends EventObject
{

	/**
	 * Defaults to "text/html"; url starts as null.
	 */
	public String contentType = "text/html";
	public String url;

	public PageEvent(Object source) {
		super(source);
	}
}
