package testing;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import java.nio.ByteBuffer;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device's parts of playback, which Robolectric (the host) stands in for. register() adds its shadow
 * decoders for the formats of the sample media (H.264 video, AAC audio), so that ExoPlayer's own
 * renderers run over them. The audio decoder hands out one frame of silence (1024 16-bit samples
 * per channel) for each AAC frame, so the audio clock advances with the media; the video decoder
 * hands out empty frames at their times. createSurfaces() tells the visible SurfaceViews' callbacks
 * that their surfaces exist, as a device's window does once it is laid out.
 */
public final class MediaHost {

  private MediaHost() {}

  public static void register() {
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
        new ShadowMediaCodec.CodecConfig(512 * 1024, 16, (in, out) -> out.put((byte) 0)));
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
        new ShadowMediaCodec.CodecConfig(64 * 1024, 1024 * 8 * 2, new AacSilence()));
    ShadowMediaCodecList.addCodec(decoder("robolectric.avc.decoder",
        MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080),
        new MediaCodecInfo.CodecProfileLevel[] {level(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh,
            MediaCodecInfo.CodecProfileLevel.AVCLevel42)},
        new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}));
    ShadowMediaCodecList.addCodec(decoder("robolectric.aac.decoder",
        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 8),
        new MediaCodecInfo.CodecProfileLevel[] {level(MediaCodecInfo.CodecProfileLevel.AACObjectLC, 0)},
        new int[0]));
  }

  public static void createSurfaces(android.app.Activity activity) {
    createSurfaces(activity.getWindow().getDecorView());
  }

  private static void createSurfaces(android.view.View view) {
    if (view instanceof android.view.SurfaceView && view.getVisibility() == android.view.View.VISIBLE) {
      ShadowSurfaceView.FakeSurfaceHolder holder = org.robolectric.shadow.api.Shadow.<ShadowSurfaceView>extract(view).getFakeSurfaceHolder();
      for (android.view.SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.getCallbacks())) {
        callback.surfaceCreated(holder);
        callback.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
      }
    } else if (view instanceof android.view.ViewGroup) {
      android.view.ViewGroup group = (android.view.ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) createSurfaces(group.getChildAt(i));
    }
  }

  private static MediaCodecInfo decoder(String name, MediaFormat format,
      MediaCodecInfo.CodecProfileLevel[] levels, int[] colors) {
    return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format).setIsEncoder(false).setProfileLevels(levels)
            .setColorFormats(colors).build())
        .build();
  }

  private static MediaCodecInfo.CodecProfileLevel level(int profile, int level) {
    MediaCodecInfo.CodecProfileLevel pl = new MediaCodecInfo.CodecProfileLevel();
    pl.profile = profile;
    pl.level = level;
    return pl;
  }

  /** Silence of one AAC frame's length for the configured channel count. */
  private static final class AacSilence implements ShadowMediaCodec.CodecConfig.Codec {
    private int channels = 2;

    @Override
    public void onConfigured(MediaFormat format, android.view.Surface surface,
        android.media.MediaCrypto crypto, int flags) {
      if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      }
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
      in.position(in.limit());
      out.put(new byte[Math.min(out.remaining(), 1024 * channels * 2)]);
    }
  }
}
