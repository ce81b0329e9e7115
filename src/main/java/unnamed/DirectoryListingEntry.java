package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class holds individual directory entry
 *
 */
public final class DirectoryListingEntry extends RemoteFile {
    /**
     * Constructor without arguments
     *
     */
    public DirectoryListingEntry() {
        super();
    }

    /**
     * Parses a fixed-column directory listing line
     *
     */
    public DirectoryListingEntry(String line) {
        info = new FileMode();

        String size = null;

        // The columns are fixed: date 0-8, time 10-16, "<DIR>" at 24-28, size 30-38 and name from
        // 39. A line shorter than the field being read throws StringIndexOutOfBoundsException.
        if (line.substring(24, 29).equals("<DIR>")) { // size
            info.isDirectory = true;
        } else {
            if ((size = line.substring(30, 39)) == null) {
                size = "0";
            }

            try {
                info.size = Long.parseLong(size.trim());
            } catch (Exception e) {
                // A size that is not numeric abandons parsing, leaving the modified time and the
                // name unset.
                return;
            }
        }

        String d = line.substring(0, 9);
        String t = line.substring(10, 17);
        d += t;

        // The date and time are joined without a separator, so the pattern has none either; the
        // time ends in AM or PM. A time that fails to parse leaves modified unset but the name is
        // still read.
        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyhh:mma", Locale.US);

        Date dt = null;

        try {
            dt = formatter.parse(d);
            info.modified = dt.getTime();
        } catch (ParseException e) {
            //do nothing
        }

        name = line.substring(39, line.length());
    }
}
