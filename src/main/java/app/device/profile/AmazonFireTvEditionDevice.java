/*
 * Registers this TV's codec profiles by MIME type in the inherited audioProfiles and
 * videoProfiles, with hdAudio controlling only whether the two HD audio formats appear.
 */
package app.device.profile;

import android.media.MediaFormat;

import app.mediaengine.DeviceMediaProfile;

public class AmazonFireTvEditionDevice extends DeviceMediaProfile {

    public AmazonFireTvEditionDevice(boolean hdAudio){
        super("Amazon Fire TV Edition");

        // EAC3 and AC3 share first argument 11, while DTS uses 0.
        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_EAC3, new AudioProfile(11, 6, 48000, null));
        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AC3, new AudioProfile(11, 6, 48000, null));
        audioProfiles.put("audio/vnd.dts", new AudioProfile(0, 6, 48000, null));

        // TrueHD (12) and DTS-HD (0) are put only when hdAudio is true; otherwise neither key is
        // added and no fallback entry is made.
        if(hdAudio) {
            audioProfiles.put("audio/true-hd", new AudioProfile(12, 6, 48000, null));
            audioProfiles.put("audio/vnd.dts.hd", new AudioProfile(0, 6, 48000, null));
        }

        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AAC, new AudioProfile(0, 6, 48000, null));
        audioProfiles.put("audio/pcm", new AudioProfile(0, 6, 48000, null));

        // HEVC gets first argument 2, while both VC-1 keys get 0.
        videoProfiles.put(MediaFormat.MIMETYPE_VIDEO_HEVC, new VideoProfile(2, null));
        videoProfiles.put("video/x-ms-wmv", new VideoProfile(0, null));
        videoProfiles.put("video/wvc1", new VideoProfile(0, null));
    }
}
