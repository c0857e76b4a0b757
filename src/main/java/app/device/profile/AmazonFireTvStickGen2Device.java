/*
 * Registers this stick's codec settings by MIME type, choosing the AC3 entry by API level; hdAudio
 * does not affect any entry, and no DTS-HD or TrueHD key is put.
 */
package app.device.profile;

import android.media.MediaFormat;
import android.os.Build;

import app.mediaengine.DeviceMediaProfile;

public class AmazonFireTvStickGen2Device extends DeviceMediaProfile {

    public AmazonFireTvStickGen2Device(boolean hdAudio){

        super("Amazon Fire TV Stick gen. 2");

        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_EAC3, new AudioProfile(11, 6, 48000, null));

        // From API 22 (Lollipop MR1) onward, AC3 gets 11 and a null fourth argument; older
        // releases get 10, with the raw PCM MIME type as the fourth argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AC3, new AudioProfile(11, 6, 48000, null));
        else
            audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AC3, new AudioProfile(10, 6, 48000, MediaFormat.MIMETYPE_AUDIO_RAW));

        // DTS uses first argument 0 here, compared with 10 on the gen. 1 stick.
        audioProfiles.put("audio/vnd.dts", new AudioProfile(0, 6, 48000, null));

        audioProfiles.put("audio/pcm", new AudioProfile(0, 6, 48000, null));
        audioProfiles.put(MediaFormat.MIMETYPE_AUDIO_AAC, new AudioProfile(0, 6, 48000, null));

        videoProfiles.put("video/x-ms-wmv", new VideoProfile(0, null));
        videoProfiles.put("video/wvc1", new VideoProfile(0, null));
        // HEVC gets first argument 1 here, whereas every other Fire TV profile that lists HEVC
        // uses 2.
        videoProfiles.put(MediaFormat.MIMETYPE_VIDEO_HEVC, new VideoProfile(1, null));
    }

}
