/*
 * Fills the inherited MIME-keyed audio and video profile maps for one set-top box. The AC3 entry
 * is chosen by API level, and the HEVC and WVC1 entries depend on what supportedTypes lists.
 */
package app.device.profile;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import app.mediaengine.DeviceMediaProfile;

public class UgoosProfile extends DeviceMediaProfile {
	public UgoosProfile(boolean hdPassthrough) {
		super("Ugoos STB");
		// LOLLIPOP_MR1 is API 22. Older releases get first argument 10 with MIMETYPE_AUDIO_RAW as
		// the fourth argument, instead of 11 and null.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
			audioProfiles.put("audio/ac3", new AudioProfile(11, 6, 48000, null));
		}else {
			audioProfiles.put("audio/ac3", new AudioProfile(10, 6, 48000, MediaFormat.MIMETYPE_AUDIO_RAW));
		}
		audioProfiles.put("audio/eac3", new AudioProfile(11, 6, 48000, null));
		audioProfiles.put("audio/vnd.dts", new AudioProfile(11, 6, 48000, null));
		audioProfiles.put("audio/vnd.dts.hd", new AudioProfile(11, 6, 48000, null));
		audioProfiles.put("audio/true-hd", new AudioProfile(11, 6, 48000, null));
		audioProfiles.put("audio/pcm", new AudioProfile(0, 6, 48000, null));
		audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AAC, new AudioProfile(0, 6, 48000, null));
		// supportedTypes is read after super(...) has run. Without HEVC in it, no HEVC key is
		// added at all.
		if(supportedTypes.contains(MediaFormat.MIMETYPE_VIDEO_HEVC)){
			videoProfiles.put(MediaFormat.MIMETYPE_VIDEO_HEVC, new VideoProfile(MediaCodecInfo.CodecProfileLevel.HEVCProfileMain, null));
		}
		videoProfiles.put("video/x-ms-wmv", new VideoProfile(0, null));
		// WVC1 always gets an entry. It uses 1 when supportedTypes lists the type, otherwise 0,
		// the same as the WMV entry.
		if(supportedTypes.contains("video/wvc1")){
			videoProfiles.put("video/wvc1", new VideoProfile(1, null));
		}else {
			videoProfiles.put("video/wvc1", new VideoProfile(0, null));
		}
	}
}
