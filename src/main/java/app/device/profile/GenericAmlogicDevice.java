/*
 * Builds a profile for unidentified devices of this family from the inherited supportedTypes, the
 * API level and hdAudio. It differs from the default profile in two ways. AC3 depends only on the
 * API level, and with hdAudio all three DTS and TrueHD keys are forced to 11. Without hdAudio,
 * listed formats are given 12 instead.
 */
package app.device.profile;

import android.media.MediaFormat;
import android.os.Build;

import app.mediaengine.DeviceMediaProfile;

public class GenericAmlogicDevice extends DeviceMediaProfile {

    public GenericAmlogicDevice(boolean hdAudio){

        super("Generic Amlogic Device");

        // EAC3 gets 11 when supportedTypes lists it and 0 otherwise, so the key always exists.
        if(supportedTypes.contains(MediaFormat.MIMETYPE_AUDIO_EAC3)){
            audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_EAC3, new AudioProfile(11, 6, 48000, null));
        } else {
            audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_EAC3, new AudioProfile(0, 6, 48000, null));
        }

        // AC3 is decided only by API level here: 11 from API 22 (Lollipop MR1) onward, or 10 with
        // the raw PCM MIME type on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AC3, new AudioProfile(11, 6, 48000, null));
        else
            audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AC3, new AudioProfile(10, 6, 48000, MediaFormat.MIMETYPE_AUDIO_RAW));

        if(supportedTypes.contains("audio/vnd.dts"))
            audioProfiles.put("audio/vnd.dts", new AudioProfile(11, 6, 48000, null));
        else
            audioProfiles.put("audio/vnd.dts", new AudioProfile(11, 6, 48000, null));

        // With hdAudio, DTS, DTS-HD and TrueHD are all put with 11, whatever supportedTypes
        // contains.
        if(hdAudio) {

            audioProfiles.put("audio/vnd.dts", new AudioProfile(11, 6, 48000, null));
            audioProfiles.put("audio/vnd.dts.hd", new AudioProfile(11, 6, 48000, null));
            audioProfiles.put("audio/true-hd", new AudioProfile(11, 6, 48000, null));

        } else {

            // Without hdAudio, a listed DTS is put again with 12 over the 11 entry made above.
            if(supportedTypes.contains("audio/vnd.dts"))
                audioProfiles.put("audio/vnd.dts", new AudioProfile(12, 6, 48000, null));

            // DTS-HD and TrueHD get entries only when listed, so with hdAudio false and neither
            // listed, audioProfiles holds no HD key.
            if(supportedTypes.contains("audio/vnd.dts.hd"))
                audioProfiles.put("audio/vnd.dts.hd", new AudioProfile(12, 6, 48000, null));

            if(supportedTypes.contains("audio/true-hd"))
                audioProfiles.put("audio/true-hd", new AudioProfile(12, 6, 48000, null, true));

        }

        audioProfiles.put("audio/pcm", new AudioProfile(0, 6, 48000, null));
        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AAC, new AudioProfile(0, 6, 48000, null));

        // HEVC is put only when supportedTypes lists it, with first argument 1.
        if(supportedTypes.contains(MediaFormat.MIMETYPE_VIDEO_HEVC))
            videoProfiles.put(MediaFormat.MIMETYPE_VIDEO_HEVC, new VideoProfile(1, null));

        // WMV is always 0, and WVC1 is 1 when listed or 0 otherwise.
        videoProfiles.put("video/x-ms-wmv", new VideoProfile(0, null));
        if(supportedTypes.contains("video/wvc1"))
            videoProfiles.put("video/wvc1", new VideoProfile(1, null));
        else
            videoProfiles.put("video/wvc1", new VideoProfile(0, null));
    }

}
