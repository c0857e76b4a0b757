package com.google.android.exoplayer.audio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;

import java.util.Arrays;

/**
 * Stand-in for ExoPlayer 1.x's audio.AudioCapabilities (see com.google.android.exoplayer.ExoPlayer):
 * the encodings (AudioFormat.ENCODING_*) and channel count the audio output takes, as the
 * platform's sticky HDMI audio plug broadcast reports them; plain 16-bit stereo PCM without one.
 */
public final class AudioCapabilities {

    /** Ascending. */
    public final int[] supportedEncodings;
    /**
     * The library's class also offers supportsEncoding and equality by encodings and channel
     * count, while this one exposes only the array and getMaxChannelCount.
     */
    private final int maxChannelCount;

    public AudioCapabilities(int[] supportedEncodings, int maxChannelCount) {
        this.supportedEncodings = supportedEncodings.clone();
        Arrays.sort(this.supportedEncodings);
        this.maxChannelCount = maxChannelCount;
    }

    public static AudioCapabilities getCapabilities(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
        if (intent == null || intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 0
                || intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS) == null) {
            return new AudioCapabilities(new int[] {AudioFormat.ENCODING_PCM_16BIT}, 2);
        }
        return new AudioCapabilities(intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS),
                intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 8));
    }

    public int getMaxChannelCount() {
        return maxChannelCount;
    }

    /** For logs: the encodings and the channel count. */
    public String describe() {
        return "encodings " + Arrays.toString(supportedEncodings) + ", max channels " + maxChannelCount;
    }
}
