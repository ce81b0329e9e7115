package com.sylaza.net;

/**
 * User settings that the file tables read.
 */
public interface Settings
{
	/**
	 * The java.text.DateFormat style used for dates and times.
	 */
	int getDateStyle();
}
