/*
 * Fills the inherited MIME-keyed audio and video profile maps and passthroughEncodings for one
 * Android TV device. Unlike most profiles here, DTS-HD is present whatever hdPassthrough says.
 */
package app.device.profile;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import app.mediaengine.DeviceMediaProfile;

public class XiaomiMiBoxProfile extends DeviceMediaProfile {
	public XiaomiMiBoxProfile(boolean hdPassthrough) {
		super("Xiaomi Mi Box Android TV");
		audioProfiles.put("audio/eac3", new AudioProfile(11, 6, 48000, null));
		audioProfiles.put("audio/ac3", new AudioProfile(11, 6, 48000, null));
		audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AAC, new AudioProfile(0, 6, 48000, null));
		audioProfiles.put("audio/pcm", new AudioProfile(0, 6, 48000, null));
		audioProfiles.put("audio/vnd.dts", new AudioProfile(11, 6, 48000, null));
		audioProfiles.put("audio/vnd.dts.hd", new AudioProfile(11, 6, 48000, null));
		// Without hdPassthrough the map has no TrueHD key. With it, the entry uses 0, as AAC and
		// PCM do, rather than the 11 used by AC3 and DTS.
		if(hdPassthrough){
			audioProfiles.put("audio/true-hd", new AudioProfile(0, 6, 48000, null));
		}
		videoProfiles.put(MediaFormat.MIMETYPE_VIDEO_HEVC, new VideoProfile(MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10, null));
		videoProfiles.put("video/x-ms-wmv", new VideoProfile(0, null));
		videoProfiles.put("video/wvc1", new VideoProfile(1, null));
		passthroughEncodings = new int[]{AudioFormat.ENCODING_AC3, AudioFormat.ENCODING_DTS};
	}
}
