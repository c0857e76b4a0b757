/*
 * Fills the inherited audioProfiles and videoProfiles by MIME type for this device; both HD audio
 * formats are listed whatever hdAudio is, and only their arguments change with the flag.
 */
package app.device.profile;

import android.media.MediaFormat;

import app.mediaengine.DeviceMediaProfile;

public class ChromecastGoogleTvDevice extends DeviceMediaProfile {

    public ChromecastGoogleTvDevice(boolean hdAudio){

        super("Chromecast Google TV");

        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_EAC3, new AudioProfile(11, 6, 48000, null));
        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AC3, new AudioProfile(11, 6, 48000, null));

        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AAC, new AudioProfile(0, 6, 48000, null));
        audioProfiles.put("audio/pcm", new AudioProfile(0, 6, 48000, null));

        audioProfiles.put("audio/vnd.dts", new AudioProfile(11, 6, 48000, null));

        // With hdAudio, DTS-HD and TrueHD both get 11; without it, both get 12, and TrueHD also
        // gets the five-argument AudioProfile constructor with true.
        if(hdAudio) {
            audioProfiles.put("audio/vnd.dts.hd", new AudioProfile(11, 6, 48000, null));
            audioProfiles.put("audio/true-hd", new AudioProfile(11, 6, 48000, null));
        } else {
            audioProfiles.put("audio/vnd.dts.hd", new AudioProfile(12, 6, 48000, null));
            audioProfiles.put("audio/true-hd", new AudioProfile(12, 6, 48000, null, true));
        }

        // HEVC gets first argument 2, WMV gets 0, and WVC1 gets 1, unlike the 0 used for WVC1 in
        // the Fire TV profiles.
        videoProfiles.put(MediaFormat.MIMETYPE_VIDEO_HEVC, new VideoProfile(2, null));
        videoProfiles.put("video/x-ms-wmv", new VideoProfile(0, null));
        videoProfiles.put("video/wvc1", new VideoProfile(1, null));
    }
}
