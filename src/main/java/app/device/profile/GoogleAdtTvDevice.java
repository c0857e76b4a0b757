/*
 * Registers a fixed codec table for this device by MIME type; the constructor takes no hdAudio
 * flag, and no HEVC or HD audio entries are made.
 */
package app.device.profile;

import android.media.MediaFormat;

import app.mediaengine.DeviceMediaProfile;

public class GoogleAdtTvDevice extends DeviceMediaProfile {

    public GoogleAdtTvDevice(){

        super("Google ADT-1 Android TV");

        // Both Dolby entries carry the raw PCM MIME type as their fourth argument, EAC3 with 11
        // and AC3 with 10, while DTS has a null fourth argument.
        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_EAC3, new AudioProfile(11, 6, 48000, MediaFormat.MIMETYPE_AUDIO_RAW));
        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AC3, new AudioProfile(10, 6, 48000, MediaFormat.MIMETYPE_AUDIO_RAW));
        audioProfiles.put("audio/vnd.dts", new AudioProfile(11, 6, 48000, null));

        audioProfiles.put("audio/pcm", new AudioProfile(0, 6, 48000, null));
        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AAC, new AudioProfile(0, 6, 48000, null));

        // Both VC-1 keys get first argument 1 here, rather than the 0 that most profiles use.
        videoProfiles.put("video/x-ms-wmv", new VideoProfile(1, null));
        videoProfiles.put("video/wvc1", new VideoProfile(1, null));
    }

}
