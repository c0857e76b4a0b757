/*
 * Reads a Matroska source through a MatroskaParser and builds a StreamInfo listing its video
 * tracks, picture subtitle tracks, text subtitle tracks, title and chapters. parseTracks publishes
 * that info and passes it to the listener. If the listener returns true, readStream runs in the
 * same call. readStream registers this object as the parser's sample sink, so frames come in
 * through onSample and are routed by track number into each text track's SubtitleList. While
 * frames are read, the loop compares the last frame time and the last seek target with the shared
 * playback position to decide when to seek.
 */
package app.matroska2;

import android.util.Log;

import app.matroska.MkvFrame;
import app.matroska.TrackEntry;
import app.matroska.TrackType;
import app.subtitle.SsaHeaderParser;
import app.subtitle.SubtitleList;

import java.io.UnsupportedEncodingException;

/**
 * Parses Matroska files and collects the text subtitles of their tracks.
 *
 * Once the tracks are parsed, will call listener.onStreamInfo().
 * If the listener returns true, the stream is read for subtitles.
 */
public class MkvTrackExtractor extends MkvSession implements MatroskaParser.SampleSink {
	private MatroskaParser parser = null;

	private boolean seekable = false;
	/**
	 * Timecode of the most recent frame, or -1 before any frame arrives.
	 */
	private long lastSampleTime = -1;
	/**
	 * Playback position at the last seek, or -1 before any seek; readStream compares it with
	 * position to see whether playback has moved since.
	 */
	private long seekTarget = -1;

	public MkvTrackExtractor(String source) {
		super(source);
	}

	/**
	 * The end time is the start plus the frame duration, so timecode 5000 with duration 2000 gives
	 * a line from 5000 to 7000.
	 */
	private void emitSubtitle(StreamInfo.SubtitleTrack t, MkvFrame f) {
		String text = "";

		try {
			text = new String(f.data, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Falls back to the platform default charset if UTF-8 is reported as unsupported.
			text = new String(f.data);
		}

		SubtitleList.Line l = t.subtitles.new Line();

		// 1 = SRT, 2 = SSA; other codecs get an empty text
		if (t.codecId.equals("S_TEXT/ASS")) {
			l.type = 2;
		} else if (t.codecId.equals("S_TEXT/UTF8")) {
			l.type = 1;
		} else {
			text = "";
		}

		l.startTime = f.timecode;
		l.endTime = f.timecode + f.duration;
		l.text = text;

		t.subtitles.add(l);
	}

	@Override
	public boolean onSample(MkvFrame f) {
		// Recorded so readStream can tell how far parsing has got relative to playback.
		lastSampleTime = f.timecode;

		// A frame from a non-text track matches no entry and is dropped.
		for (StreamInfo.SubtitleTrack track: streamInfo.subtitleTracks) {
			if (f.trackNumber == track.trackNumber) {
				emitSubtitle(track, f);
			}
		}

		// Returns false once the session is stopped.
		return !stopped;
	}

	@Override
	void parseTracks() {
		try {
			parser = new MatroskaParser(source, cache);
			parser.init();
			seekable = parser.isSeekable();
			Log.d(MkvSession.TAG, "MKV seekable: " +seekable);
			Log.d(MkvSession.TAG, parser.describe());

			TrackEntry[] tracks = parser.getTracks();

			// The first pass counts each kind of track so that the arrays can be allocated at
			// their exact sizes before the second pass fills them.
			int vidTracks = 0;
			int pictTracks = 0;
			int subTracks = 0;
			for (TrackEntry te: tracks) {
				byte type = te.type;
				if (type == TrackType.VIDEO) {
					vidTracks++;
				} else if (type == TrackType.EMBEDDED_SUBTITLE) {
					pictTracks++;
				}
				if (type == TrackType.SUBTITLE) {
					subTracks++;
				}
			}

			StreamInfo info = new StreamInfo();
			info.allocate(vidTracks, pictTracks, subTracks);

			int vc = 0, pc = 0, sc = 0;

			for (TrackEntry te: tracks) {
				byte type = te.type;
				if (type == TrackType.VIDEO) {
					info.videoTracks[vc] = info.new VideoTrack();
					info.videoTracks[vc].trackNumber = te.trackNumber;
					info.videoTracks[vc].codecId = te.codecId;
					info.videoTracks[vc].width = te.width;
					info.videoTracks[vc].height = te.height;
					vc++;
				} else if (type == TrackType.EMBEDDED_SUBTITLE) {
					info.embeddedSubtitles[pc] = info.new EmbeddedSubtitle();
					info.embeddedSubtitles[pc].trackNumber = te.trackNumber;
					info.embeddedSubtitles[pc].codecId = te.codecId;
					info.embeddedSubtitles[pc].name = (te.language!=null) ? te.language.toUpperCase() : "";
					info.embeddedSubtitles[pc].format = te.format;
					pc++;
				}

				if (te.type == TrackType.SUBTITLE) {
					info.subtitleTracks[sc] = info.new SubtitleTrack();
					info.subtitleTracks[sc].trackNumber = te.trackNumber;
					info.subtitleTracks[sc].codecId = te.codecId;
					// The display name is the uppercased language, or empty if none is set, while
					// language falls back to "und".
					info.subtitleTracks[sc].name = (te.language!=null) ? te.language.toUpperCase() : "";
					info.subtitleTracks[sc].language = (te.language!=null) ? te.language : "und";
					info.subtitleTracks[sc].isDefault = te.isDefault;
					// A track is marked forced only when its name is exactly "Forced".
					if (te.name != null)
						info.subtitleTracks[sc].forced = te.name.equals("Forced");
					else
						info.subtitleTracks[sc].forced = false;
					info.subtitleTracks[sc].subtitles = new SubtitleList();
					byte [] codecPrivate = te.codecPrivate;
					if (codecPrivate != null) {
						// The codec private bytes are decoded with the default charset and parsed
						// as an SSA style header.
						info.subtitleTracks[sc].subtitles.style = new SsaHeaderParser(new String(codecPrivate));
					}
					sc++;
				}
			}

			info.title = parser.getTitle();
			if (info.title == null) {
				info.title = "";
			}

			// Each cue becomes one chapter; when there are no cues, no chapter array is allocated.
			if (parser.cues.size() > 0) {
				info.allocateChapters(parser.cues.size());
				int cc = 0;
				for (MatroskaParser.Cue cue: parser.cues) {
					StreamInfo.Chapter ch = info.new Chapter();
					ch.startTime = cue.time;
					ch.title = cue.title;
					info.chapters[cc] = ch;
					cc++;
				}
			}

			ready = true;
			synchronized (this) {
				this.streamInfo = info;
			}
			if (listener != null) {
				if (listener.onStreamInfo(info))
					readStream();
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.d(MkvSession.TAG, "MKV parser failed");
			// ready is set on failure too, with streamInfo left unset.
			ready = true;
		}
	}

	@Override
	protected void onClose() {
	}

	void readStream() {
		Log.d(MkvSession.TAG, "Read stream");

		if (parser==null) return;
		if (streamInfo==null) return;

		try {
			// With no text tracks there is nothing to collect, so no frames are read.
			if (streamInfo.subtitleTracks.length == 0) return;

			Log.d(MkvSession.TAG, "Start to parse streams");
			parser.setSink(this);
			parser.startParsing();

			while (parser.advance()) {

				if (stopped)
					return;

				if (seekable) {
					// Samples past the last seek point are behind playback, so the parser jumps
					// 10 * 1000 past the position, in the same units as the frame timecodes.
					if (lastSampleTime < this.position && lastSampleTime >= seekTarget) {
						Log.d(MkvSession.TAG, "******* MKV PARSER FORWARD SEEK!");
						parser.seekTo(this.position + 10 * 1000);
					} else if (position < seekTarget) {
						Log.d(MkvSession.TAG, "******* MKV PARSER BACKWARDS SEEK!");
						// Start over: drop the subtitles collected so far

						for (StreamInfo.SubtitleTrack st: streamInfo.subtitleTracks) {
							st.subtitles.clear();
						}

						parser.seekTo(this.position);
					} else {
						// Skips updating seekTarget when no seek happened.
						continue;
					}

					seekTarget = this.position;
				}
			}
			Log.d(MkvSession.TAG, "**************MKV parse ended!***************");
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(MkvSession.TAG, "MKV stream failed");
		}
	}
}
