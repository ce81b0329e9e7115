/*
 * Configures the inherited uploader applet for one deployment by assigning its identity strings,
 * host, message and upload URLs, and settings file name in the constructor.
 */
package com.sylaza.dnd;

import unnamed.UploaderApplet;

public class DNDAppletPlus extends UploaderApplet {
	public DNDAppletPlus() {
		userAgent = "Sample Upload Plus. Version 3.10 ";
		companyName = "Copyright (c) 2003-2006 Sample Works Inc.";
		host 		= "www.sampleworks.example/";
		messageUrl 	= "http://" + host + "upload/init.html";
		propertiesFile = "radupload_properties.txt";
		uploadUrl 	= "http://203.0.113.72s/upload.php";
	}
}
