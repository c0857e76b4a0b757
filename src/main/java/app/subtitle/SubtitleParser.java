/*
 * Base for subtitle parsers: holds the encoding name that parse reads, empty by default.
 */
package app.subtitle;

import app.stream2.DataSource;

public abstract class SubtitleParser {
	protected String encoding;
	
	public SubtitleParser() {
		encoding = "";
	}
	
	public void setEncoding(String e) {
		encoding = e;		
	}
	
	public abstract SubtitleList parse(DataSource ds);
}
