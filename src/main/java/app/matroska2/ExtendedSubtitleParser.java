/*
 * Builds a StreamInfo from the tracks and chapters that a MediaEnginePlayer reports. parse walks
 * the player's track list once, filling audio entries and subtitle tracks with names, languages,
 * ASS/SSA styles and default/forced flags, then copies chapter titles and start times. The
 * finished object is stored under the instance lock and handed to the listener. If the listener
 * returns true, the thread polls until ready is set. run just calls parse, so the work happens on
 * whichever thread runs this object.
 */
package app.matroska2;

import android.util.Log;

import app.mediaengine.MediaEnginePlayer;
import app.subtitle.SsaHeaderParser;
import app.subtitle.SubtitleList;

public class ExtendedSubtitleParser extends MkvSession {
	private MediaEnginePlayer mediaFile;
	private long lastTimestamp = -1;

	public ExtendedSubtitleParser(MediaEnginePlayer mediaFile) {
		super("");
		this.mediaFile = mediaFile;
	}
	
	@Override
	void parse() {
		int audioTracks = this.mediaFile.getAudioTrackCount();
		int subtitleTracks =this.mediaFile.getSubtitleTrackCount();
		StreamInfo streamInfo = new StreamInfo();
		streamInfo.allocate(0, audioTracks, subtitleTracks);
		Log.i(TAG,"Parse extended");
		int curAudio = 0;
		// i counts every track in getTracks order, so streamIndex and the per-index player lookups
		// use that position, while curAudio and curSubtitle advance only for their own kind.
		int i = 0;
		int curSubtitle = 0;
		
		// stream type 0 = audio, 3 = subtitle
		for (MediaEnginePlayer.TrackInfo trackInfo: this.mediaFile.getTracks()) {
			if (trackInfo.streamType==0) {
				streamInfo.embeddedSubtitles[curAudio] = streamInfo.new EmbeddedSubtitle();
				streamInfo.embeddedSubtitles[curAudio].type = 2;
				streamInfo.embeddedSubtitles[curAudio].name = this.mediaFile.getTrackName(i);
				streamInfo.embeddedSubtitles[curAudio++].streamIndex = i;
				streamInfo.embeddedSubtitles[curAudio-1].language = trackInfo.language==null ? "UND" : trackInfo.language;
			} else  if (trackInfo.streamType==3) {
				streamInfo.subtitleTracks[curSubtitle] = streamInfo.new SubtitleTrack();
				streamInfo.subtitleTracks[curSubtitle].streamIndex = i;
				streamInfo.subtitleTracks[curSubtitle].language = trackInfo.language==null ? "UND" : trackInfo.language;
				streamInfo.subtitleTracks[curSubtitle].name = this.mediaFile.getTrackName(i);
				streamInfo.subtitleTracks[curSubtitle].subtitles = new SubtitleList();
				Log.i(TAG,"EXT: check");
				// Only ASS/SSA tracks get a style, and extradata is decoded with the platform
				// default charset.
				if (trackInfo.mimeType.equals("application/x-ass") || trackInfo.mimeType.equals("application/x-ssa")) {
					Log.i(TAG,"EXT: ASS");
					// ASS, decode header
					byte[] bytes = this.mediaFile.getExtradata(i);
					if (bytes!=null) {
						String header = new String(bytes);
						streamInfo.subtitleTracks[curSubtitle].subtitles.style = new SsaHeaderParser(header);
					}
				}
				streamInfo.subtitleTracks[curSubtitle].title = this.mediaFile.getTrackMetadata(i, "title");
				streamInfo.subtitleTracks[curSubtitle].isDefault = this.mediaFile.isTrackDefault(i);
				boolean isForced = this.mediaFile.isTrackForced(i);
				// A track titled "Forced" in any case, such as "FORCED", is treated as forced even
				// when the player's flag is false.
				if (!isForced && streamInfo.subtitleTracks[curSubtitle].title!=null && streamInfo.subtitleTracks[curSubtitle].title.toLowerCase().equals("forced")) {
					isForced = true;
					Log.i(TAG,"Forced!");
				}
				streamInfo.subtitleTracks[curSubtitle].forced = isForced;
				curSubtitle++;
			}
			i++;
		}
		Log.i(TAG,"Extended read: subtitles:"+streamInfo.subtitleTracks.length);
		int cnt = this.mediaFile.getChapterCount();
		if (cnt>0) {
			streamInfo.allocateChapters(cnt);
			for (i=0; i<cnt; i++) {
				StreamInfo.Chapter ch = streamInfo.new Chapter();
				ch.title = this.mediaFile.getChapterTitle(i);
				ch.startTime = this.mediaFile.getChapterStartTime(i);
				streamInfo.chapters[i] = ch;
			}
		}
		this.parsed = true;
		// Publishing under the lock lets other threads that synchronize on this object see a
		// complete StreamInfo.
		synchronized(this) {
			this.streamInfo = streamInfo;
		}
		if (this.listener!=null && this.listener.onStreamInfo(streamInfo)) {
			this.waitUntilReady();
		}
	}

	void waitUntilReady() {
		// Polls every 100 ms, and an interrupt ends the wait early.
		while (!this.ready) {
			this.mediaFile.getSubtitleRenderer();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}		
	}
	
	@Override
	public void run() {
		this.parse();
	}	
}
