/*
 * Reads an SRT subtitle file from a DataSource into a SubtitleList. When the encoding is empty or
 * "Auto/UTF-8", one stream is used to detect the charset and a second stream is opened for
 * decoding. Each cue is read as an id line, a time line, and text lines up to a blank line. Any
 * exception is printed, and the list built so far is returned.
 */
package app.subtitle;

import app.stream2.DataSource;
import text.charset.CharsetDetector;
import text.charset.UniversalCharsetDetector;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SrtParser extends SubtitleParser {
	
	public SrtParser() {
		super();
	}

	@Override
	public SubtitleList parse(DataSource ds) {
		
		SubtitleList sl = new SubtitleList();
		try {
			long fl = ds.length();
			Charset charset = null;
			// Folding "Auto/UTF-8" into "" means both settings trigger detection, and the
			// inherited field stays empty for later calls.
			if (encoding.equals("Auto/UTF-8"))
				encoding = "";
			
			if (encoding.equals("")) {
				try {
					System.out.println("Detecting subtitle encoding");
					// do a quick check for charset
					if (fl > 0) {
						CharsetDetector cd = UniversalCharsetDetector.getInstance();
						// A detection failure is only printed and leaves charset null, so decoding
						// falls back below.
						charset = cd.detect(ds.getInputStream(), fl);
						System.out.println("Detected as: " + (charset != null ? charset.name() : "UNKNOWN"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Files under 10 bytes or over 1,000,000 bytes go to the outer catch, which returns an
			// empty list.
			if (fl < 10 || fl > 1000000)
				throw new Exception("Too large/small srt file!");
			
			InputStream is = ds.getInputStream();
			InputStreamReader isr;
			BufferedReader br;
			// The detected charset wins; otherwise the set encoding is used, or UTF-8 when it is
			// empty.
			if (charset != null)
				isr = new InputStreamReader(is, charset);
			else
				isr = new InputStreamReader(is, encoding.equals("") ? "UTF-8" : encoding);
			br = new BufferedReader(isr);
			
			String text;
			// matches() is used below, so the time line must hold only this text.
			Pattern linePattern = Pattern.compile("([0-9]{2}):([0-9]{2}):([0-9]{2}),([0-9]{3}) --> ([0-9]{2}):([0-9]{2}):([0-9]{2}),([0-9]{3})");
			try {
				String id, time, textline;
				while ((id = br.readLine()) != null) {
					time = br.readLine();
					if (time == null)
						break;

					text = "";
					textline = br.readLine();
					if (textline.length() > 100_000)
						throw new Exception("SRT line is more than 10k. Aborting.");
					// The first text line is always kept, even if it is empty. Every line gets
					// "<br>" appended, so "Hi" and "there" become "Hi<br>there<br>".
					do {
						text += textline + "<br>";
						textline = br.readLine();
						if (text.length() > 10_000_000)
							throw new Exception("SRT file looks larger than 10Mb. Aborting.");
					} while (textline != null && !textline.equals(""));

					Matcher m = linePattern.matcher(time);
					// A malformed time line stops parsing, but earlier cues are kept.
					if (!m.matches())
						break;

					// For 01:02:03,456 the start is (3600+120+3)*1000+456 = 3723456 ms.
					int startTime = (Integer.parseInt(m.group(1)) * 60*60 + Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3))) * 1000 + Integer.parseInt(m.group(4));
					int endTime   = (Integer.parseInt(m.group(5)) * 60*60 + Integer.parseInt(m.group(6)) * 60 + Integer.parseInt(m.group(7))) * 1000 + Integer.parseInt(m.group(8));
					SubtitleList.Line line = sl.new Line();
					line.startTime = startTime;
					line.endTime = endTime;
					line.text = text;
					line.type = 1;
					sl.add(line);

					// A last cue with no blank line after it ends the file.
					if (textline == null)
						break;
				}
			} finally {
				// ensure reader is closed
				br.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sl;
	}

}
