/*
 * Fills the inherited MIME-keyed audio and video profile maps and passthroughEncodings for one
 * Android TV device. The hdPassthrough flag changes only the DTS-HD and TrueHD entries.
 */
package app.device.profile;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import app.mediaengine.DeviceMediaProfile;

public class NvidiaShieldProfile extends DeviceMediaProfile {
	public NvidiaShieldProfile(boolean hdPassthrough) {
		super("Nvidia Shield Android TV");
		audioProfiles.put("audio/eac3", new AudioProfile(11, 6, 48000, null));
		audioProfiles.put("audio/ac3", new AudioProfile(11, 6, 48000, null));
		audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AAC, new AudioProfile(0, 6, 48000, null));
		audioProfiles.put("audio/pcm", new AudioProfile(0, 6, 48000, null));
		audioProfiles.put("audio/vnd.dts", new AudioProfile(11, 6, 48000, null));
		// With hdPassthrough set, both HD formats get first argument 11, the same as AC3 and DTS.
		// Without it they get 12, and TrueHD also passes the extra true argument.
		if(hdPassthrough){
			audioProfiles.put("audio/vnd.dts.hd", new AudioProfile(11, 6, 48000, null));
			audioProfiles.put("audio/true-hd", new AudioProfile(11, 6, 48000, null));
		}else {
			audioProfiles.put("audio/vnd.dts.hd", new AudioProfile(12, 6, 48000, null));
			audioProfiles.put("audio/true-hd", new AudioProfile(12, 6, 48000, null, true));
		}
		videoProfiles.put(MediaFormat.MIMETYPE_VIDEO_HEVC, new VideoProfile(MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10, null));
		videoProfiles.put("video/x-ms-wmv", new VideoProfile(0, null));
		videoProfiles.put("video/wvc1", new VideoProfile(1, null));
		passthroughEncodings = new int[]{AudioFormat.ENCODING_AC3, AudioFormat.ENCODING_DTS};
	}
}
