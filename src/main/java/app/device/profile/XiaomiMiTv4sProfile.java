/*
 * Fills the inherited MIME-keyed audio and video profile maps and passthroughEncodings for one TV.
 * AAC is keyed by the literal string that MediaFormat.MIMETYPE_AUDIO_AAC holds.
 */
package app.device.profile;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import app.mediaengine.DeviceMediaProfile;

public class XiaomiMiTv4sProfile extends DeviceMediaProfile {
	public XiaomiMiTv4sProfile(boolean hdPassthrough) {
		super("Xiaomi Mi TV 4S");
		audioProfiles.put("audio/eac3", new AudioProfile(11, 6, 48000, null));
		audioProfiles.put("audio/ac3", new AudioProfile(11, 6, 48000, null));
		audioProfiles.put("audio/mp4a-latm", new AudioProfile(0, 6, 48000, null));
		audioProfiles.put("audio/pcm", new AudioProfile(0, 6, 48000, null));
		audioProfiles.put("audio/vnd.dts", new AudioProfile(11, 6, 48000, null));
		audioProfiles.put("audio/vnd.dts.hd", new AudioProfile(11, 6, 48000, null));
		// TrueHD is added only with hdPassthrough, and then with 11, like AC3 and DTS. Otherwise
		// the map has no TrueHD key.
		if(hdPassthrough){
			audioProfiles.put("audio/true-hd", new AudioProfile(11, 6, 48000, null));
		}
		videoProfiles.put(MediaFormat.MIMETYPE_VIDEO_HEVC, new VideoProfile(MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10, null));
		videoProfiles.put("video/x-ms-wmv", new VideoProfile(0, null));
		videoProfiles.put("video/wvc1", new VideoProfile(1, null));
		passthroughEncodings = new int[]{AudioFormat.ENCODING_AC3, AudioFormat.ENCODING_DTS};
	}
}
