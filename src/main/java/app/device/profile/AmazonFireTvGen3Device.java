/*
 * Fills the inherited audioProfiles and videoProfiles by MIME type for this device; hdAudio adds
 * TrueHD and DTS-HD entries and repeats the DTS entry with unchanged arguments.
 */
package app.device.profile;

import android.media.MediaFormat;

import app.mediaengine.DeviceMediaProfile;

public class AmazonFireTvGen3Device extends DeviceMediaProfile {

    public AmazonFireTvGen3Device(boolean hdAudio) {

        super("Amazon Fire TV gen. 3");

        // Audio profiles
        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_EAC3, new AudioProfile(13, 6, 48000, null));
        // AC3 gets first argument 11, while EAC3 and DTS get 13.
        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AC3, new AudioProfile(11, 6, 48000, null));
        audioProfiles.put("audio/vnd.dts", new AudioProfile(13, 6, 48000, null));

        // With hdAudio, DTS is put again with the same arguments as above, TrueHD is added with 11
        // and DTS-HD with 0; without hdAudio, neither HD key exists.
        if (hdAudio) {
            audioProfiles.put("audio/vnd.dts", new AudioProfile(13, 6, 48000, null));
            audioProfiles.put("audio/true-hd", new AudioProfile(11, 6, 48000, null));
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
