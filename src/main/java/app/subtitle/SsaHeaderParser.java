/*
 * Extracts the script resolution and the style table from SSA/ASS header text. The resolution
 * defaults to 1280x1024 unless PlayResX or PlayResY values of up to four digits are found. The
 * lines are then scanned in order: the first "Format: " line supplies the column names, and each
 * later "Style: " line is mapped column by column into a map keyed by its Name. Errors are printed
 * and leave whatever was already parsed.
 */
package app.subtitle;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SsaHeaderParser {
    public float playResX = 1280, playResY = 1024;
    public HashMap<String, HashMap<String, String>> styles = new HashMap<>();

    public SsaHeaderParser(String header) {
        try {
            // parsing resolution information from header
            Pattern ptXres = Pattern.compile("PlayResX:\\s*(\\d{1,4})\\s");
            // The trailing \s needs whitespace after the digits, so a value at the very end of the
            // header is not matched.
            Pattern ptYres = Pattern.compile("PlayResY:\\s*(\\d{1,4})\\s");
            Matcher mXres = ptXres.matcher(header);
            if (mXres.find())
                playResX = Integer.parseInt(mXres.group(1));

            Matcher mYres = ptYres.matcher(header);
            if (mYres.find())
                playResY = Integer.parseInt(mYres.group(1));

            BufferedReader buf = new BufferedReader(new StringReader(header));
            String l;
            String[] colNames = null;
            while ((l = buf.readLine()) != null) {
                // Only the first Format line counts, and Style lines before it are skipped. Format
                // splits on ", " but Style splits on ",", so style values keep any leading spaces.
                if (colNames == null && l.length() > 8 && l.substring(0, 8).equals("Format: ")) {
                    colNames = l.substring(8).split(", ");
                }
                if (colNames != null && l.length() > 7 && l.substring(0, 7).equals("Style: ")) {
                    String[] elems = l.substring(7).split(",");
                    HashMap<String, String> s = new HashMap<>();
                    // Pairs are made only up to the shorter list, so 23 columns and 20 values give
                    // 20 entries.
                    int n = colNames.length < elems.length ? colNames.length : elems.length;
                    for (int i = 0; i < n; i++)
                        s.put(colNames[i], elems[i]);

                    if (s.containsKey("Name")) {
                        // A later style with the same Name replaces the earlier one.
                        styles.put(s.get("Name"), s);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
