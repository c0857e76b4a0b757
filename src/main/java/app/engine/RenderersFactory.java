package app.engine;

import android.content.Context;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;

/**
 * ExoPlayer 2's default renderers with an audio sink that takes the given audio capabilities,
 * the passthrough formats the native engine hands out. Without capabilities the device's are
 * used.
 */
public class RenderersFactory extends DefaultRenderersFactory {
	private final AudioCapabilities audioCapabilities;

	public RenderersFactory(Context context, AudioCapabilities audioCapabilities) {
		super(context);
		this.audioCapabilities = audioCapabilities;
	}

	@Override
	protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
			boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
		if (audioCapabilities == null)
			return super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams, enableOffload);
		return new DefaultAudioSink.Builder(context)
				.setAudioCapabilities(audioCapabilities)
				.setEnableFloatOutput(enableFloatOutput)
				.setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
				.setOffloadMode(enableOffload ? DefaultAudioSink.OFFLOAD_MODE_ENABLED_GAPLESS_REQUIRED
						: DefaultAudioSink.OFFLOAD_MODE_DISABLED)
				.build();
	}
}
