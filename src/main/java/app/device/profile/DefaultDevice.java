/*
 * Builds a fallback profile whose entries follow the inherited supportedTypes collection, which is
 * read only after super(...) has run. Each audio and video MIME type gets a higher first argument
 * when supportedTypes lists it and a lower one or no entry when it does not. The Android API level
 * decides the AC3 entry, and hdAudio decides whether the HD audio keys are always present or
 * present only when listed.
 */
package app.device.profile;

import android.media.MediaFormat;
import android.os.Build;

import app.mediaengine.DeviceMediaProfile;

public class DefaultDevice extends DeviceMediaProfile {

    public DefaultDevice(boolean hdAudio){

        super("Default Device");

        // EAC3 gets 11 when supportedTypes lists it and 0 otherwise, so the key is always present.
        if(supportedTypes.contains(MediaFormat.MIMETYPE_AUDIO_EAC3))
            audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_EAC3, new AudioProfile(11, 6, 48000, null));
        else
            audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_EAC3, new AudioProfile(0, 6, 48000, null));

        // Below API 22, supportedTypes is not consulted for AC3, which always gets 10 with the raw
        // PCM MIME type as the fourth argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (supportedTypes.contains(MediaFormat.MIMETYPE_AUDIO_AC3)) {
                audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AC3, new AudioProfile(11, 6, 48000, null));
            } else {
                audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AC3, new AudioProfile(0, 6, 48000, null));
            }
        } else{
            audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AC3, new AudioProfile(10, 6, 48000, MediaFormat.MIMETYPE_AUDIO_RAW));
        }

        if(supportedTypes.contains("audio/vnd.dts"))
            audioProfiles.put("audio/vnd.dts", new AudioProfile(11, 6, 48000, null));
        else
            audioProfiles.put("audio/vnd.dts", new AudioProfile(0, 6, 48000, null));

        // With hdAudio, both HD keys are always present: 11 if listed, and 0 if not, with TrueHD
        // also passing true as a fifth argument when listed.
        if(hdAudio) {
            if(supportedTypes.contains("audio/vnd.dts.hd"))
                audioProfiles.put("audio/vnd.dts.hd", new AudioProfile(11, 6, 48000, null));
            else
                audioProfiles.put("audio/vnd.dts.hd", new AudioProfile(0, 6, 48000, null));
            if(supportedTypes.contains("audio/true-hd"))
                audioProfiles.put("audio/true-hd", new AudioProfile(11, 6, 48000, null, true));
            else
                audioProfiles.put("audio/true-hd", new AudioProfile(0, 6, 48000, null));

        } else {

            // Without hdAudio, an HD key is put only if supportedTypes lists it, using 12; for
            // example, a device that lists audio/vnd.dts.hd but not audio/true-hd ends with a
            // DTS-HD entry and no TrueHD entry.
            if(supportedTypes.contains("audio/vnd.dts.hd"))
                audioProfiles.put("audio/vnd.dts.hd", new AudioProfile(12, 6, 48000, null));
            if(supportedTypes.contains("audio/true-hd"))
                audioProfiles.put("audio/true-hd", new AudioProfile(12, 6, 48000, null, true));

        }

        // PCM and AAC are put unconditionally with first argument 0.
        audioProfiles.put("audio/pcm", new AudioProfile(0, 6, 48000, null));
        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AAC, new AudioProfile(0, 6, 48000, null));

        // HEVC has no entry at all unless it is listed, and when it is listed it gets 1, not the 2
        // used by most of the device-specific profiles.
        if(supportedTypes.contains(MediaFormat.MIMETYPE_VIDEO_HEVC))
            videoProfiles.put(MediaFormat.MIMETYPE_VIDEO_HEVC, new VideoProfile(1, null));

        // WMV is always 0, while WVC1 follows supportedTypes: 1 if listed, 0 otherwise.
        videoProfiles.put("video/x-ms-wmv", new VideoProfile(0, null));
        if(supportedTypes.contains("video/wvc1"))
            videoProfiles.put("video/wvc1", new VideoProfile(1, null));
        else
            videoProfiles.put("video/wvc1", new VideoProfile(0, null));
    }

}
