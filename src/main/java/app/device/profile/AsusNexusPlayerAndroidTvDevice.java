/*
 * Registers this player's codec profiles by MIME type and also sets the inherited
 * passthroughEncodings array; hdAudio decides whether TrueHD is listed and which first argument
 * DTS-HD receives.
 */
package app.device.profile;

import android.media.AudioFormat;
import android.media.MediaFormat;

import app.mediaengine.DeviceMediaProfile;

public class AsusNexusPlayerAndroidTvDevice extends DeviceMediaProfile {

    public AsusNexusPlayerAndroidTvDevice(boolean hdAudio){

        super("ASUS Nexus Player Android TV");

        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_EAC3, new AudioProfile(11, 6, 48000, null));
        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AC3, new AudioProfile(11, 6, 48000, null));

        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AAC, new AudioProfile(0, 6, 48000, null));
        audioProfiles.put("audio/pcm", new AudioProfile(0, 6, 48000, null));

        audioProfiles.put("audio/vnd.dts", new AudioProfile(11, 6, 48000, null));

        // With hdAudio, DTS-HD gets 11 and TrueHD gets 12; without it, DTS-HD gets 12 and TrueHD
        // is not put.
        if (hdAudio) {
            audioProfiles.put("audio/vnd.dts.hd", new AudioProfile(11, 6, 48000, null));
            audioProfiles.put("audio/true-hd", new AudioProfile(12, 6, 48000, null));
        } else {
            audioProfiles.put("audio/vnd.dts.hd", new AudioProfile(12, 6, 48000, null));
        }

        // No HEVC entry is made, only the two VC-1 keys with first argument 0.
        videoProfiles.put("video/x-ms-wmv", new VideoProfile(0, null));
        videoProfiles.put("video/wvc1", new VideoProfile(0, null));

        // Replaces the inherited passthroughEncodings with a new two-element array holding the
        // AudioFormat AC3 and DTS encoding constants, in that order.
        passthroughEncodings = new int[]{AudioFormat.ENCODING_AC3, AudioFormat.ENCODING_DTS};
    }
}
