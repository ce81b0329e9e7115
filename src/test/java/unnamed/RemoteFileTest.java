/*
 * Checks RemoteFile.create on directory listing lines in Unix and DOS style. detectWindows takes
 * the server's system reply and sets state that later create calls share. So each test sets it
 * first, and unixAgain resets it to a Unix reply after every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class RemoteFileTest {

	@After
	public void unixAgain() {
		RemoteFile.detectWindows("215 UNIX Type: L8");
	}

	@Test
	public void unixListingLines() {
		RemoteFile.detectWindows("215 UNIX Type: L8");

		// The name keeps its space, and rw-r--r-- reads as octal 0644.
		RemoteFile file = RemoteFile.create("-rw-r--r--   1 owner    group        1234 Jan 05  2024 my file.txt");
		assertEquals("my file.txt", file.getName());
		assertEquals(1234, file.getInfo().size);
		assertFalse(file.getInfo().isDirectory);
		assertEquals(0644, file.getInfo().permissions);
		Calendar modified = Calendar.getInstance();
		modified.setTimeInMillis(file.getInfo().modified);
		assertEquals(2024, modified.get(Calendar.YEAR));
		assertEquals(Calendar.JANUARY, modified.get(Calendar.MONTH));

		assertTrue(RemoteFile.create("drwxr-xr-x   2 owner    group        4096 Dec 12 15:20 folder").getInfo().isDirectory);
		// A "total" line yields null rather than a file.
		assertNull(RemoteFile.create("total 8"));

		// a time in place of the year stands for a date in the last year
		Calendar ahead = Calendar.getInstance();
		// Two days ahead is later than now, so this date without a year must fall in the year
		// before.
		ahead.add(Calendar.DAY_OF_MONTH, 2);
		// Locale.US gives the English month abbreviations that listings use.
		String date = new SimpleDateFormat("MMM dd HH:mm", Locale.US).format(ahead.getTime());
		modified.setTimeInMillis(RemoteFile.create("-rw-r--r--   1 owner    group          10 " + date + " recent.txt").getInfo().modified);
		assertEquals(ahead.get(Calendar.YEAR) - 1, modified.get(Calendar.YEAR));
	}

	@Test
	public void dosListingLinesAfterAWindowsSystemReply() {
		RemoteFile.detectWindows("215 Windows_NT");

		// DOS lines give the date as month-day-year and a 12-hour time, so 03:45PM becomes hour
		// 15.
		RemoteFile folder = RemoteFile.create("12-01-20  03:45PM       <DIR>          a folder");
		assertEquals("a folder", folder.getName());
		assertTrue(folder.getInfo().isDirectory);
		Calendar afternoon = Calendar.getInstance();
		afternoon.setTimeInMillis(folder.getInfo().modified);
		assertEquals(15, afternoon.get(Calendar.HOUR_OF_DAY));

		RemoteFile file = RemoteFile.create("02-05-14  10:32AM                 5678 readme.txt");
		assertEquals("readme.txt", file.getName());
		assertEquals(5678, file.getInfo().size);
		Calendar modified = Calendar.getInstance();
		modified.setTimeInMillis(file.getInfo().modified);
		// The two-digit year 14 is read as 2014.
		assertEquals(2014, modified.get(Calendar.YEAR));
		assertEquals(10, modified.get(Calendar.HOUR_OF_DAY));

		// a Unix line from a Windows server falls back to the Unix parser
		assertEquals("folder", RemoteFile.create("drwxr-xr-x   1 owner    group           0 Dec 12 15:20 folder").getName());
	}
}
