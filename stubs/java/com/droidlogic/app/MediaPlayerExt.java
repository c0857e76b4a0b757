package com.droidlogic.app;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dramezo.videoplayer.mediaengine.MediaEngineJNI;

/**
 * Stand-in for the Amlogic vendor player of the device (com.droidlogic.app.MediaPlayerExt), which
 * ProxyMediaPlayer loads by reflection. It is the platform MediaPlayer with the vendor's stream
 * description: getMediaInfo() lists the audio streams (index, aformat, channel, sample_rate) and
 * video streams (index, vformat, width, height) of the media it was given, read with the native
 * engine (Debian's FFmpeg here), and getTrackInfo(), selectTrack and getSelectedTrack follow the
 * same streams. Playback itself is the platform MediaPlayer's.
 */
public class MediaPlayerExt extends MediaPlayer {

	public static class AudioInfo {
		public int index;
		public int aformat;
		public int channel;
		public int sample_rate;
	}

	public static class VideoInfo {
		public int index;
		public String vformat;
		public int width;
		public int height;
	}

	public static class MediaInfo {
		public AudioInfo[] audioInfo = new AudioInfo[0];
		public VideoInfo[] videoInfo = new VideoInfo[0];
	}

	/** Vendor audio format ids by MIME type. */
	private static final String[][] AUDIO_FORMATS = {
		{"audio/mpeg", "0"}, {"audio/raw", "1"}, {"audio/mp4a-latm", "2"}, {"audio/ac3", "3"},
		{"audio/vnd.dts", "6"}, {"audio/flac", "8"}, {"audio/x-ms-wma", "14"}, {"audio/alac", "17"},
		{"audio/vorbis", "18"}, {"audio/ape", "20"}, {"audio/eac3", "21"}, {"audio/true-hd", "25"},
	};

	/** Vendor video formats by MIME type. */
	private static final String[][] VIDEO_FORMATS = {
		{"video/mpeg2", "VFORMAT_MPEG12"}, {"video/mp4v-es", "VFORMAT_MPEG4"}, {"video/avc", "VFORMAT_H264"},
		{"video/mjpeg", "VFORMAT_MJPEG"}, {"video/wvc1", "VFORMAT_VC1"}, {"video/hevc", "VFORMAT_HEVC"},
	};

	private String source;
	private MediaInfo mediaInfo;
	private final List<TrackInfo> tracks = new ArrayList<>();
	private int selectedAudio = -1;

	@Override
	public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
		super.setDataSource(context, uri, headers);
		source = uri.toString();
		mediaInfo = null;
	}

	@Override
	public void reset() {
		super.reset();
		source = null;
		mediaInfo = null;
	}

	public MediaInfo getMediaInfo() {
		if (mediaInfo == null)
			probe();
		return mediaInfo;
	}

	@Override
	public TrackInfo[] getTrackInfo() {
		getMediaInfo();
		return tracks.toArray(new TrackInfo[0]);
	}

	/**
	 * Unlike MediaPlayer.selectTrack, this only records the index and never calls super, so the
	 * audio that plays does not change; an index out of range or of a non-audio track is ignored
	 * without an error.
	 */
	@Override
	public void selectTrack(int index) {
		getMediaInfo();
		if (index >= 0 && index < tracks.size() && tracks.get(index).getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
			selectedAudio = index;
	}

	@Override
	public int getSelectedTrack(int trackType) {
		getMediaInfo();
		if (trackType == TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
			return selectedAudio;
		for (int i = 0; i < tracks.size(); i++)
			if (tracks.get(i).getTrackType() == trackType)
				return i;
		return -1;
	}

	private void probe() {
		mediaInfo = new MediaInfo();
		tracks.clear();
		selectedAudio = -1;
		if (source == null)
			return;
		String url = source.startsWith("file://") ? URLDecoder.decode(source.substring(7)) : source;
		int h = MediaEngineJNI.open(url, "", null);
		if (h < 0)
			return;
		try {
			List<AudioInfo> audio = new ArrayList<>();
			List<VideoInfo> video = new ArrayList<>();
			int count = MediaEngineJNI.getNumberOfStreams(h);
			for (int i = 0; i < count; i++) {
				String mime = MediaEngineJNI.getCodecMimeType(h, i);
				byte[] lang = MediaEngineJNI.getStreamMetaItem(h, i, "language");
				String language = lang == null ? "und" : new String(lang);
				MediaFormat format = new MediaFormat();
				format.setString(MediaFormat.KEY_MIME, mime);
				format.setString(MediaFormat.KEY_LANGUAGE, language);
				int type = MediaEngineJNI.getStreamType(h, i);
				if (type == 0) {
					AudioInfo a = new AudioInfo();
					a.index = i;
					a.aformat = Integer.parseInt(lookup(AUDIO_FORMATS, mime, "-1"));
					a.channel = MediaEngineJNI.getAudioChannels(h, i, false);
					a.sample_rate = MediaEngineJNI.getAudioSampleRate(h, i, a.channel);
					audio.add(a);
					if (selectedAudio < 0)
						selectedAudio = i;
					tracks.add(newTrackInfo(TrackInfo.MEDIA_TRACK_TYPE_AUDIO, format));
				} else if (type == 1) {
					VideoInfo v = new VideoInfo();
					v.index = i;
					v.vformat = lookup(VIDEO_FORMATS, mime, "VFORMAT_UNKNOWN");
					v.width = MediaEngineJNI.getVideoWidth(h, i);
					v.height = MediaEngineJNI.getVideoHeight(h, i);
					video.add(v);
					tracks.add(newTrackInfo(TrackInfo.MEDIA_TRACK_TYPE_VIDEO, format));
				} else {
					tracks.add(newTrackInfo(type == 3 ? TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE : TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN, format));
				}
			}
			mediaInfo.audioInfo = audio.toArray(new AudioInfo[0]);
			mediaInfo.videoInfo = video.toArray(new VideoInfo[0]);
		} finally {
			MediaEngineJNI.close(h);
		}
	}

	private static String lookup(String[][] table, String mime, String none) {
		for (String[] row : table)
			if (row[0].equals(mime))
				return row[1];
		return none;
	}

	/** The platform builds TrackInfo from its native player only; its constructor is not public. */
	private static TrackInfo newTrackInfo(int type, MediaFormat format) {
		try {
			Constructor<TrackInfo> c = TrackInfo.class.getDeclaredConstructor(int.class, MediaFormat.class);
			c.setAccessible(true);
			return c.newInstance(type, format);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
