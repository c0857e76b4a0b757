/*
 * Fills audioProfiles and videoProfiles with this stick's codec settings, choosing the AC3 entry
 * by API level and then setting the inherited enabled flag; hdAudio changes no entry.
 */
package app.device.profile;

import android.media.MediaFormat;
import android.os.Build;

import app.mediaengine.DeviceMediaProfile;

public class AmazonFireTvStickGen1Device extends DeviceMediaProfile {

    public AmazonFireTvStickGen1Device(boolean hdAudio){

        super("Amazon Fire TV stick gen. 1");

        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_EAC3, new AudioProfile(11, 6, 48000, null));

        // From API 22 (Lollipop MR1) onward, AC3 gets 11 with a null fourth argument; below that,
        // it gets 10 with the raw PCM MIME type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AC3, new AudioProfile(11, 6, 48000, null));
        else
            audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AC3, new AudioProfile(10, 6, 48000, MediaFormat.MIMETYPE_AUDIO_RAW));

        audioProfiles.put("audio/vnd.dts", new AudioProfile(10, 6, 48000, null));

        audioProfiles.put("audio/pcm", new AudioProfile(0, 6, 48000, null));
        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AAC, new AudioProfile(0, 6, 48000, null));

        // No HEVC entry is made, only the two VC-1 keys with first argument 0.
        videoProfiles.put("video/x-ms-wmv", new VideoProfile(0, null));
        videoProfiles.put("video/wvc1", new VideoProfile(0, null));

        // Sets the inherited enabled flag to true, after all profile entries have been registered.
        enabled = true;

    }

}
