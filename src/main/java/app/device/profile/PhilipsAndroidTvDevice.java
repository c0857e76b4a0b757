/*
 * Registers this TV's codec profiles by MIME type and sets the inherited passthroughEncodings
 * array. TrueHD is listed whatever hdAudio is, while DTS-HD is listed only with hdAudio.
 */
package app.device.profile;

import android.media.AudioFormat;
import android.media.MediaFormat;

import app.mediaengine.DeviceMediaProfile;

public class PhilipsAndroidTvDevice extends DeviceMediaProfile {

    public PhilipsAndroidTvDevice(boolean hdAudio){

        super("Philips Android TV");

        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_EAC3, new AudioProfile(11, 6, 48000, null));
        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AC3, new AudioProfile(11, 6, 48000, null));

        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AAC, new AudioProfile(0, 6, 48000, null));
        audioProfiles.put("audio/pcm", new AudioProfile(0, 6, 48000, null));

        audioProfiles.put("audio/vnd.dts", new AudioProfile(11, 6, 48000, null));

        // With hdAudio, TrueHD and DTS-HD both get 11; without it, only TrueHD is put, using 12
        // and the five-argument constructor with true, so DTS-HD has no entry.
        if (hdAudio) {
            audioProfiles.put("audio/true-hd", new AudioProfile(11, 6, 48000, null));
            audioProfiles.put("audio/vnd.dts.hd", new AudioProfile(11, 6, 48000, null));
        } else {
            audioProfiles.put("audio/true-hd", new AudioProfile(12, 6, 48000, null, true));
        }

        // HEVC gets first argument 2, while WMV and WVC1 get 0.
        videoProfiles.put(MediaFormat.MIMETYPE_VIDEO_HEVC, new VideoProfile(2, null));
        videoProfiles.put("video/x-ms-wmv", new VideoProfile(0, null));
        videoProfiles.put("video/wvc1", new VideoProfile(0, null));

        // Replaces the inherited passthroughEncodings with a new array of the AudioFormat AC3 and
        // DTS encoding constants, in that order.
        passthroughEncodings = new int[]{AudioFormat.ENCODING_AC3, AudioFormat.ENCODING_DTS};
    }
}
