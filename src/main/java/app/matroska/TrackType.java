/*
 * Byte codes compared with TrackEntry.type; EMBEDDED_SUBTITLE has its high bit set, so it is
 * negative as a byte and reads 145 only when masked with 0xff.
 */
package app.matroska;

/**
 * Kinds of Matroska tracks that TrackEntry.type tells apart. Other tracks keep Matroska's own
 * TrackType value (2 for audio).
 */
public class TrackType {
	public static final byte VIDEO = 0x01;
	/** A subtitle track in text (codec S_TEXT/...); Matroska's value for subtitles. */
	public static final byte SUBTITLE = 0x11;
	/** A subtitle track of pictures (VobSub, PGS...); not one of Matroska's values. */
	public static final byte EMBEDDED_SUBTITLE = (byte) 0x91;
}
