/*
 * Bridges UPnP RenderingControl volume and mute actions to the device's music stream. It offers
 * one instance with only the Master channel. Each action checks the channel name first, then reads
 * or changes STREAM_MUSIC through a freshly fetched AudioManager. Volume is converted both ways
 * between the UPnP 0 to 100 scale and the stream's own maximum.
 */
package services;

import android.content.Context;
import android.media.AudioManager;

import net.dramezo.videoplayer.ViMuPlayerApplication;

import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.model.Channel;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.RenderingControlException;

/**
 * The renderer's RenderingControl: volume and mute of the device's music stream. UPnP volume is
 * 0 to 100, scaled to the stream's own range. The service manager creates it by reflection, so it
 * reaches the AudioManager through the application context.
 */
public class RenderingControlService extends AbstractAudioRenderingControl {

	public RenderingControlService() {
	}

	/**
	 * Fetched on every action rather than kept in a field, so nothing is held between calls.
	 */
	private AudioManager audio() {
		return (AudioManager) ViMuPlayerApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
		return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
	}

	@Override
	protected Channel[] getCurrentChannels() {
		return new Channel[]{Channel.Master};
	}

	@Override
	public boolean getMute(UnsignedIntegerFourBytes instanceId, String channelName) throws RenderingControlException {
		// Called only for the check that the name is a known channel; the returned value is unused
		// because Master is the only channel offered.
		getChannel(channelName);
		return audio().isStreamMute(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void setMute(UnsignedIntegerFourBytes instanceId, String channelName, boolean desiredMute) throws RenderingControlException {
		getChannel(channelName);
		// Flags 0 change the mute state without showing a volume panel or playing a sound.
		audio().adjustStreamVolume(AudioManager.STREAM_MUSIC,
				desiredMute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
	}

	@Override
	public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId, String channelName) throws RenderingControlException {
		getChannel(channelName);
		AudioManager audio = audio();
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Worked example: with a maximum of 15 and a stream volume of 7, 7 * 100 / 15 = 46.67,
		// which rounds to 47.
		return new UnsignedIntegerTwoBytes(Math.round(audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / max));
	}

	@Override
	public void setVolume(UnsignedIntegerFourBytes instanceId, String channelName, UnsignedIntegerTwoBytes desiredVolume) throws RenderingControlException {
		getChannel(channelName);
		AudioManager audio = audio();
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Worked example: a requested 50 with a maximum of 15 gives 750 / 100 = 7.5, which rounds
		// to step 8. Flags 0 suppress any volume UI.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(desiredVolume.getValue() * max / 100f), 0);
	}
}
