/*
 * Fills the inherited audioProfiles and videoProfiles by MIME type for this stick; hdAudio decides
 * whether TrueHD is listed and which first argument DTS-HD receives.
 */
package app.device.profile;

import android.media.MediaFormat;

import app.mediaengine.DeviceMediaProfile;

public class AmazonFireTvStickGen3Device extends DeviceMediaProfile {

    public AmazonFireTvStickGen3Device(boolean hdAudio){

        super("Amazon Fire TV Stick gen. 3");

        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_EAC3, new AudioProfile(13, 6, 48000, null));
        // AC3 uses first argument 11, while EAC3 uses 13.
        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AC3, new AudioProfile(11, 6, 48000, null));

        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AAC, new AudioProfile(0, 6, 48000, null));
        audioProfiles.put("audio/pcm", new AudioProfile(0, 6, 48000, null));

        audioProfiles.put("audio/vnd.dts", new AudioProfile(11, 6, 48000, null));

        // With hdAudio, DTS-HD gets 11 and TrueHD gets 12; without it, DTS-HD gets 12 and TrueHD
        // has no entry at all.
        if (hdAudio) {
            audioProfiles.put("audio/vnd.dts.hd", new AudioProfile(11, 6, 48000, null));
            audioProfiles.put("audio/true-hd", new AudioProfile(12, 6, 48000, null));
        } else {
            audioProfiles.put("audio/vnd.dts.hd", new AudioProfile(12, 6, 48000, null));
        }

        // Uses the same arguments as the PCM put above.
        audioProfiles.put("audio/pcm", new AudioProfile(0, 6, 48000, null));


        // HEVC gets first argument 2, while WMV and WVC1 get 0.
        videoProfiles.put(MediaFormat.MIMETYPE_VIDEO_HEVC, new VideoProfile(2, null));
        videoProfiles.put("video/x-ms-wmv", new VideoProfile(0, null));
        videoProfiles.put("video/wvc1", new VideoProfile(0, null));
    }

}
