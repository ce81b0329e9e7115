/*
 * Builds a named entry from one line of a directory listing.
 */
package unnamed;

public class RemoteFile {

	private static boolean windowsMode = false;
	public String name;
	public FileMode info;

	/**
	 * In Windows mode a DirectoryListingEntry parse is tried first, then ListingEntryParser;
	 * otherwise lines starting with "total" are skipped. Null means the line gave no name.
	 */
	public static RemoteFile create(String data) {

		RemoteFile e = null;

		if (windowsMode) {

			e = new DirectoryListingEntry(data);

			if (e.getName() == null) {

				try {
					e = new ListingEntryParser(data);
				} catch (Exception ee) {
					return null;
				}

			}

		} else if (!data.startsWith("total")) {
			e = new ListingEntryParser(data);
		}

		if(e == null || e.getName() == null) {
			return null;
		}

		return e;
	}

	public final String getName() {
		return name;
	}

	public final FileMode getInfo() {
		return info;
	}

	/**
	 * Decides the parsing mode for later create calls; must run before them.
	 */
	public static void detectWindows(String data) {
		windowsMode = (data.indexOf("MS") != -1 || data.indexOf("Windows") != -1);
	}
}
