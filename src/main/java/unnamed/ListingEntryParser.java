package unnamed;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Parses a string representation of a remote listing to a <code>RemoteFile</code> instance
 */
public final class ListingEntryParser extends RemoteFile {

	public ListingEntryParser() {
		super();
	}
	
	/**
	 * @param line one line of a directory listing
	 */
	public ListingEntryParser(String line) {
		// Splitting on single spaces leaves empty tokens for runs of spaces. Those are skipped
		// below, so field counts only non-empty tokens.
		final String[] tokens = line.split(" ");
		int field = 0;
		final Calendar calendar = Calendar.getInstance();
		String dateStr = "";
		
		// This counts raw tokens, empty ones included; with fewer than 8, name stays null.
		if (tokens.length   < 8) {
			this.name = null;
			return;
		}
		
		for (int i = 0; i < tokens.length; i++) {
			final String token = tokens[i];
			if (token.trim().equals(""))
				continue;
			
			// Fields 0 to 4 are the permissions, three unused values and the size. Fields 5 to 7
			// are the date and field 8 onward is the name.
			switch (field) {
			case 0:
				this.info = new FileMode();
				this.info.parsePermissions(token);
				break;
			case 1:
				try {
					Integer.parseInt(token);
				} catch (NumberFormatException ex) {
				}
				break;
			case 2:
				try {
					Integer.parseInt(token);
				} catch (NumberFormatException ex) {
				}
				break;
			case 3:
				try {
					Integer.parseInt(token);
				} catch (NumberFormatException ex) {
				}
				break;
			case 4:
				// A non-numeric size throws out of the constructor.
				this.info.size = Long.parseLong(token);
				break;
			case 5:
				// The result is discarded; case 5 falls through, so the month is appended like the
				// day.
				tokens[i + 2].indexOf(":");
			case 6:
				dateStr = dateStr + token + " ";
				break;
			case 7:
				dateStr = dateStr + token;
				try {
					// A time such as "12:30" means the current year is prepended, or the year
					// before when that date is still to come; otherwise the third token is the
					// year. Month names are English. If parsing fails, modified is left unset.
					if (token.indexOf(":") != -1) {
						final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MMM dd HH:mm", Locale.US);
						dateStr = "" + calendar.get(Calendar.YEAR) + " " + dateStr;
						Date systemDate = dateFormat.parse(dateStr);
						// a day of leeway for the server's time zone
						if (systemDate.getTime() > calendar.getTimeInMillis() + 24 * 60 * 60 * 1000L) {
							calendar.setTime(systemDate);
							calendar.add(Calendar.YEAR, -1);
							systemDate = calendar.getTime();
						}
						this.info.modified = systemDate.getTime();
					} else {
						final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy", Locale.US);
						final Date systemDate = dateFormat.parse(dateStr);
						this.info.modified = systemDate.getTime();
					}
				} catch (Exception ex) {
		            System.err.println("unparsable data for " + line);
		        }				
				break;
			case 8:
				this.name = (token == null) ? "" : token;
				break;
			// Appends every remaining token to the name. For a symlink it stops at "->", and the
			// target tokens after it reach the default case.
			case 9:
				if (i > 8) {
					while (i < tokens.length) {
						if (this.info.isSymlink && tokens[i].trim().equals("->")) {
							i++;
							break;
						}
						this.name = name + " " + tokens[i++];
					}
				}
				break;
			default:
				break;
			}
			field++;
		}
		
		this.name = name.trim();
	}
}
