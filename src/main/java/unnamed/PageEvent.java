package unnamed;

import java.util.EventObject;

/**
 * An event object for page (or location) events.
 */
public final class PageEvent
	extends EventObject
{

	/**
	 * Defaults to "text/html"; response, the page the server sent, starts as null.
	 */
	public String contentType = "text/html";
	public String response;

	public PageEvent(Object source) {
		super(source);
	}
}
