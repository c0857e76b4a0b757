/*
 * Holds one track's settings as MatroskaParser reads them; fields the file leaves out keep their
 * defaults, so isDefault stays true.
 */
package app.matroska;

/**
 * A track of a Matroska file, as its TrackEntry element describes it.
 */
public class TrackEntry {
	public byte type;
	public int trackNumber;
	public String codecId;
	/** The codec's name for people (CodecName), or null. */
	public String format;
	public byte[] codecPrivate;
	/** ISO 639-2 language, or null when the file gives none. */
	public String language;
	public String name;
	public boolean isDefault = true;
	public int width;
	public int height;
}
