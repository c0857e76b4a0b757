/*
 * Holds the result of reading a stream's headers in plain public arrays: allocate and
 * allocateChapters size them and the reader fills each slot. The element classes are inner,
 * non-static classes, so they are created through an instance, as info.new VideoTrack().
 */
package app.matroska2;

import app.subtitle.SubtitleList;

/**
 * What an MkvSession found in a stream: its title, tracks and chapters. Subtitle tracks carry
 * the list their cues are collected into.
 */
public class StreamInfo {
	/** The stream's title, "" when it has none. */
	public String title = "";
	public VideoTrack[] videoTracks;
	public EmbeddedSubtitle[] embeddedSubtitles;
	public SubtitleTrack[] subtitleTracks;
	/** null when the stream has no chapters. */
	public Chapter[] chapters;

	public class VideoTrack {
		public int trackNumber;
		public String codecId;
		public int width;
		public int height;
	}

	/** A track the player renders itself (picture subtitles; audio for ExtendedSubtitleParser). */
	public class EmbeddedSubtitle {
		public int trackNumber;
		public String codecId;
		public String name;
		public String format;
		public int type;
		public int streamIndex;
		public String language;
	}

	public class SubtitleTrack {
		public int trackNumber;
		public String codecId;
		public String name;
		/** Description of the track, or null. */
		public String title;
		public String language;
		public boolean isDefault;
		public boolean forced;
		public int streamIndex;
		public SubtitleList subtitles;
	}

	public class Chapter {
		public String title;
		/** Start in ms. */
		public long startTime;
	}

	/**
	 * Replaces all three arrays; their slots stay null until filled, and a count of zero gives an
	 * empty array.
	 */
	public void allocate(int video, int embedded, int subtitles) {
		videoTracks = new VideoTrack[video];
		embeddedSubtitles = new EmbeddedSubtitle[embedded];
		subtitleTracks = new SubtitleTrack[subtitles];
	}

	/**
	 * Until this is called, chapters stays null.
	 */
	public void allocateChapters(int count) {
		chapters = new Chapter[count];
	}
}
