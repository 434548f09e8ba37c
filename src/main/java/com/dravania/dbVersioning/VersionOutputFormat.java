package com.dravania.dbVersioning;

import org.dom4j.io.OutputFormat;

/**
 * Subclass of OutputFormat so we can use CRLF + Tab indents in our xml
 * file for extra readability.
 */
public class VersionOutputFormat extends OutputFormat {

	public VersionOutputFormat() {
		super();
	}

	/**
	 * Each indent unit dom4j writes becomes a CRLF followed by one tab.
	 */
	@Override
	public String getIndent() {
		return "\r\n\t";
	}

}
