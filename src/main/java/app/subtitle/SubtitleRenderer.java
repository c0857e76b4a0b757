/*
 * Draws subtitle lines onto pairs of front and shadow TextViews, where slot n is the same index in
 * frontViews, shadowViews and needsLayout. showLines fills one slot per line, passing type 1 text
 * through convertNewlines and type 2 SSA events through buildHtml. buildHtml reads styles and
 * script resolution from the SsaHeaderParser stored in the list's style field. It first restores
 * the slot's default look and may then move it; needsLayout records which slots left the default,
 * so resetAll blanks every slot but restyles only those. shiftVertical changes the bottom offset
 * and restyles all slots.
 */
package app.subtitle;

import android.graphics.Color;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubtitleRenderer {
	TextView[] frontViews = null;
	TextView[] shadowViews = null;
	/**
	 * True when a slot's gravity, padding or colour may differ from what applyDefaultStyle sets.
	 */
	boolean[] needsLayout = null;
	int textColor = 0;
	int fontSize = 0;
	/**
	 * Dips taken off the default bottom padding, so raising it lifts the text.
	 */
	int verticalOffset = 0;
	int screenWidth = 0;
	int screenHeight = 0;

	// text gravity for each SSA alignment value
	private static final int[] GRAVITIES = {Gravity.CENTER, Gravity.LEFT, Gravity.CENTER, Gravity.RIGHT,
		Gravity.LEFT, Gravity.CENTER, Gravity.RIGHT, Gravity.LEFT, Gravity.CENTER, Gravity.RIGHT,
		Gravity.CENTER, Gravity.CENTER, Gravity.CENTER, Gravity.CENTER, Gravity.CENTER,
		Gravity.CENTER};

	// layout gravity for each SSA alignment value
	private static final int[] LAYOUT_GRAVITIES = {Gravity.BOTTOM, Gravity.BOTTOM, Gravity.BOTTOM, Gravity.BOTTOM,
		Gravity.CENTER, Gravity.CENTER, Gravity.CENTER, Gravity.TOP,
		Gravity.TOP, Gravity.TOP, Gravity.BOTTOM, Gravity.BOTTOM,
		Gravity.BOTTOM, Gravity.BOTTOM, Gravity.BOTTOM};

	public SubtitleRenderer(TextView[] front, TextView[] shadow, DisplayMetrics metrics, int textCol, int size, int offset) {
		frontViews = front;
		shadowViews = shadow;
		needsLayout = new boolean[frontViews.length];
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		textColor = textCol;
		fontSize = size;
		verticalOffset = offset;
		// Every slot starts flagged so resetAll gives each its default style; shadow needs at
		// least as many views as front, and every view's layout params must be
		// FrameLayout.LayoutParams.
		for (int i = 0; i < frontViews.length; i++) {
			needsLayout[i] = true;
		}
		resetAll();
	}

	private String buildHtml(String input, SubtitleList list, int n) {
		applyDefaultStyle(n);
		// The limit of 9 keeps commas inside the text in field 8; field 2 names the style. Input
		// needs at least nine fields, or split[8] throws here, outside the try below.
		String[] split = input.split(",", 9);
		String line = split[8];
		String style = split[2];
		// Script resolution used by scaleWidth and scaleHeight; it stays 1 when the list carries
		// no header.
		float resX = 1;
		float resY = 1;
		if (list.style != null) {
			SsaHeaderParser parser = (SsaHeaderParser)list.style;
			resX = parser.playResX;
			resY = parser.playResY;
			if (parser.styles.containsKey(style)) {
				HashMap<String, String> theStyle = parser.styles.get(style);
				// parseAlignment returns -1 for non-numeric or out-of-table values, which leaves
				// the default gravity in place.
				if (theStyle.containsKey("Alignment") && parseAlignment(theStyle.get("Alignment")) >= 0) {
					int alignment = parseAlignment(theStyle.get("Alignment"));
					shadowViews[n].setGravity(GRAVITIES[alignment]);
					frontViews[n].setGravity(GRAVITIES[alignment]);

					FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) shadowViews[n].getLayoutParams();
					int layout = LAYOUT_GRAVITIES[alignment];
					params2.gravity = layout;
					shadowViews[n].setLayoutParams(params2);
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frontViews[n].getLayoutParams();
					params.gravity = layout;
					frontViews[n].setLayoutParams(params);
					needsLayout[n] = true;
				}
				if (theStyle.containsKey("PrimaryColour")) {
					String colString = theStyle.get("PrimaryColour");
					// SSA colours are stored as BGR, in hex after "&H" or in decimal; written out
					// as eight hex digits, reorder to #RRGGBB
					colString = String.format("%08X", colString.toUpperCase().startsWith("&H") ? Long.parseLong(colString.substring(2), 16) : Long.parseLong(colString));
					if (colString.length() > 6) {
						// Reorders the last six characters pairwise. Example: "00FF8000" gives
						// "#0080FF".
						colString = "#" + colString.substring(colString.length()-2) +
									colString.substring(colString.length()-4, colString.length() - 2) +
									colString.substring(colString.length()-6, colString.length() - 4);
					}
					// Only the front view takes the style colour, and the alpha byte is dropped,
					// so the colour is opaque.
					frontViews[n].setTextColor(Color.parseColor(colString));
				}
				// Wraps the whole line before override tags are read; the value -1 turns the flag
				// on.
				if (theStyle.containsKey("Bold") && theStyle.get("Bold").equals("-1")) {
					//bold it!
					line = "<b>" + line + "</b>";
				}
				if (theStyle.containsKey("Italic") && theStyle.get("Italic").equals("-1")) {
					//italic it!
					line = "<i>" + line + "</i>";
				}
			}
		}


		// walk the line, turning {\...} override tags into HTML or positioning
		String out = "";
		// Text outside braces is copied; inside, each backslash or closing brace ends a tag held
		// in buffer. Example: "{\b1\i1}Hi" flushes nothing at the first backslash, "b1" at the
		// second and "i1" at the brace, giving "<b><i>Hi". Unknown tags are dropped.
		boolean paren = false;
		String buffer = "";
		try {
			for (int i = 0; i < line.length(); i++) {
				char cur = line.charAt(i);
				if (paren == false) {
					if (cur == '{') {
						paren = true;
					} else {
						out += cur;
					}
				} else {
					if (cur == '}') {
						paren = false;
					}
					if (cur != '}' && cur != '\\') {
						buffer += cur;
					} else {
						if (buffer.length() > 0) {
							if (buffer.equals("b1")) {
								out += "<b>";
							} else if (buffer.equals("b0")) {
								out += "</b>";
							} else if (buffer.equals("i1")) {
								out += "<i>";
							} else if (buffer.equals("i0")) {
								out += "</i>";
							} else {
								// Only non-negative integer coordinates match. Alignment 7 gives
								// left text in a top-anchored view, so the padding places the text
								// at the scaled point, with the shadow 2 px further right and
								// down.
								Pattern p = Pattern.compile("pos\\((\\d+),(\\d+)\\)");
								Matcher m = p.matcher(buffer);
								if (m.find()) {
									shadowViews[n].setGravity(GRAVITIES[7]);
									shadowViews[n].setPadding(2 + scaleWidth(resX, Integer.parseInt(m.group(1))), 2 + scaleHeight(resY, Integer.parseInt(m.group(2))), 0, 0);
									FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) shadowViews[n].getLayoutParams();
									int layout = LAYOUT_GRAVITIES[7];
									params2.gravity = layout;
									shadowViews[n].setLayoutParams(params2);
									frontViews[n].setGravity(GRAVITIES[7]);
									frontViews[n].setPadding(scaleWidth(resX, Integer.parseInt(m.group(1))), scaleHeight(resY, Integer.parseInt(m.group(2))), 0, 0);
									FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frontViews[n].getLayoutParams();
									params.gravity = layout;
									frontViews[n].setLayoutParams(params);
									needsLayout[n] = true;
								}
								// Only the start point of a move is used, and it is placed exactly
								// like pos.
								Pattern p2 = Pattern.compile("move\\((\\d+),(\\d+),");
								Matcher m2 = p2.matcher(buffer);
								if (m2.find()) {
									shadowViews[n].setGravity(GRAVITIES[7]);
									shadowViews[n].setPadding(2 + scaleWidth(resX, Integer.parseInt(m2.group(1))), 2 + scaleHeight(resY, Integer.parseInt(m2.group(2))), 0, 0);
									FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) shadowViews[n].getLayoutParams();
									int layout = LAYOUT_GRAVITIES[7];
									params2.gravity = layout;
									shadowViews[n].setLayoutParams(params2);
									frontViews[n].setGravity(GRAVITIES[7]);
									frontViews[n].setPadding(scaleWidth(resX, Integer.parseInt(m2.group(1))), scaleHeight(resY, Integer.parseInt(m2.group(2))), 0, 0);
									FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frontViews[n].getLayoutParams();
									params.gravity = layout;
									frontViews[n].setLayoutParams(params);
									needsLayout[n] = true;
								}
							}
						}
						buffer = "";
					}
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		// SSA line breaks arrive as a backslash plus N or n; backslashes outside braces were
		// copied, so they can be replaced here.
		return out.replace("\\N", "<br>").replace("\\n", "<br>");
	}

	private int parseAlignment(String value) {
		try {
			int alignment = Integer.parseInt(value);
			// GRAVITIES has 16 entries and LAYOUT_GRAVITIES 15, so valid alignments are 0 to 14.
			if (alignment >= 0 && alignment < GRAVITIES.length && alignment < LAYOUT_GRAVITIES.length) {
				return alignment;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return -1;
	}

	private int scaleWidth(float resX, int in) {
		// Maps script coordinates to screen pixels; with screenWidth 1920 and resX 640, x 100
		// gives 300.
		return (int)((screenWidth / resX) * in);
	}

	private int scaleHeight(float resY, int in) {
		return (int)((screenHeight / resY) * in);
	}

	private void applyDefaultStyle(int n) {
		shadowViews[n].setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) shadowViews[n].getLayoutParams();
		params2.gravity = Gravity.BOTTOM;
		// Shadow padding is 1 dip larger on every side than the front's. Example: verticalOffset
		// 20 gives a front bottom padding of 30 dip, and at the cap of 100 it is -50.
		int dpx2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontSize + 201, frontViews[n].getResources().getDisplayMetrics());
		int dpy2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 51, frontViews[n].getResources().getDisplayMetrics());
		int dpb2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 51-verticalOffset, frontViews[n].getResources().getDisplayMetrics());
		shadowViews[n].setPadding(dpx2, dpy2, dpx2, dpb2);
		frontViews[n].setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frontViews[n].getLayoutParams();
		params.gravity = Gravity.BOTTOM;
		int dpx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontSize + 200, frontViews[n].getResources().getDisplayMetrics());
		int dpy = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, frontViews[n].getResources().getDisplayMetrics());
		int dpb = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50-verticalOffset, frontViews[n].getResources().getDisplayMetrics());
		frontViews[n].setPadding(dpx, dpy, dpx, dpb);
		frontViews[n].setTextColor(textColor);
		// Clears the flag, so callers that move the slot afterwards must set it again.
		needsLayout[n] = false;
	}

	private String convertNewlines(String in) {
		//just convert newlines
		return in.replace("\n", "<br>");
	}

	public int shiftVertical(int shift) {
		verticalOffset += shift;
		// Clamps to -350..100, so with offset 90 a shift of 20 yields 100; all slots are then
		// blanked and restyled with the new offset.
		if (verticalOffset > 100) {
			verticalOffset = 100;
		} else if (verticalOffset < -350) {
			verticalOffset = -350;
		}
		for (int i = 0; i < frontViews.length; i++) {
			needsLayout[i] = true;
		}
		resetAll();
		return verticalOffset;
	}

	public void showLines(SubtitleList.Line[] lines, SubtitleList master) {
		// Fills min(lines, slots) slots; extra lines are dropped, and slots past lines.length keep
		// their earlier text.
		for (int n = 0; n < (lines.length < frontViews.length ? lines.length : frontViews.length); n++) {
			String text = lines[n].text;
			// Types other than 1 and 2 reach Html.fromHtml unchanged.
			if (lines[n].type == 1) {
				text = convertNewlines(text);
			} else if (lines[n].type == 2) {
				text = buildHtml(text, master, n);
			}
			// If HTML parsing throws, the raw string is shown instead.
			try {
				frontViews[n].setText(Html.fromHtml(text));
				shadowViews[n].setText(Html.fromHtml(text));
			} catch (Exception e) {
				frontViews[n].setText(text);
				shadowViews[n].setText(text);
			}
		}
	}

	public void resetAll() {
		for (int n = 0; n < frontViews.length; n++) {
			frontViews[n].setText("");
			shadowViews[n].setText("");
			// Text is cleared in every slot, but only flagged slots are restyled.
			if (needsLayout[n] == true) {
				applyDefaultStyle(n);
			}
		}
	}
}
