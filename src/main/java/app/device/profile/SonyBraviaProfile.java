/*
 * Fills the inherited MIME-keyed audio and video profile maps and passthroughEncodings with the
 * same table as the other Android TV profiles here, with DTS-HD and TrueHD depending on
 * hdPassthrough. The profile sets enabled to true only on releases below API level 28.
 */
package app.device.profile;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import app.mediaengine.DeviceMediaProfile;

public class SonyBraviaProfile extends DeviceMediaProfile {
	public SonyBraviaProfile(boolean hdPassthrough) {
		super("Sony Bravia Android TV");
		audioProfiles.put("audio/eac3", new AudioProfile(11, 6, 48000, null));
		audioProfiles.put("audio/ac3", new AudioProfile(11, 6, 48000, null));
		audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AAC, new AudioProfile(0, 6, 48000, null));
		audioProfiles.put("audio/pcm", new AudioProfile(0, 6, 48000, null));
		audioProfiles.put("audio/vnd.dts", new AudioProfile(11, 6, 48000, null));
		if(hdPassthrough){
			audioProfiles.put("audio/vnd.dts.hd", new AudioProfile(11, 6, 48000, null));
			audioProfiles.put("audio/true-hd", new AudioProfile(11, 6, 48000, null));
		}else {
			// Without hdPassthrough the HD formats take 12 instead of 11, and TrueHD alone adds
			// the trailing true argument.
			audioProfiles.put("audio/vnd.dts.hd", new AudioProfile(12, 6, 48000, null));
			audioProfiles.put("audio/true-hd", new AudioProfile(12, 6, 48000, null, true));
		}
		videoProfiles.put(MediaFormat.MIMETYPE_VIDEO_HEVC, new VideoProfile(MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10, null));
		videoProfiles.put("video/x-ms-wmv", new VideoProfile(0, null));
		videoProfiles.put("video/wvc1", new VideoProfile(1, null));
		passthroughEncodings = new int[]{AudioFormat.ENCODING_AC3, AudioFormat.ENCODING_DTS};
		// API level 28 is Android 9. On that release and later, enabled is not touched here.
		if(Build.VERSION.SDK_INT < 28){
			enabled = true;
		}
	}
}
