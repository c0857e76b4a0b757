/*
 * Registers this device's codec settings by MIME type in the inherited maps, using the same
 * argument values as the Fire TV Edition profile; hdAudio only controls whether TrueHD and DTS-HD
 * are listed.
 */
package app.device.profile;

import android.media.MediaFormat;

import app.mediaengine.DeviceMediaProfile;

public class AmazonFireTvGen2Device extends DeviceMediaProfile {

    public AmazonFireTvGen2Device(boolean hdAudio) {

        super("Amazon Fire TV gen. 2");

        // Audio profiles
        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_EAC3, new AudioProfile(11, 6, 48000, null));
        // EAC3 and AC3 both use first argument 11, and DTS uses 0.
        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AC3, new AudioProfile(11, 6, 48000, null));

        audioProfiles.put("audio/vnd.dts", new AudioProfile(0, 6, 48000, null));

        // When hdAudio is false, neither key is put, so neither TrueHD nor DTS-HD has an entry in
        // audioProfiles.
        if (hdAudio) {
            audioProfiles.put("audio/true-hd", new AudioProfile(12, 6, 48000, null));
            audioProfiles.put("audio/vnd.dts.hd", new AudioProfile(0, 6, 48000, null));
        }

        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AAC, new AudioProfile(0, 6, 48000, null));
        audioProfiles.put("audio/pcm", new AudioProfile(0, 6, 48000, null));

        // Video profiles
        videoProfiles.put(MediaFormat.MIMETYPE_VIDEO_HEVC, new VideoProfile(2, null));
        videoProfiles.put("video/x-ms-wmv", new VideoProfile(0, null));
        videoProfiles.put("video/wvc1", new VideoProfile(0, null));
    }
}
