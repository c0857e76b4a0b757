/*
 * Static helpers that fake a device's playback hardware for Robolectric, keeping all their state
 * in static fields across calls. register() empties ExoPlayer's decoder cache first, so it must
 * run before a player looks up decoders. startProxy() and stopProxy() bracket the proxy's life and
 * the port lock. probeMediaPlayerSources() wires a create listener into players and a media info
 * provider into probe(), which opens each source with MediaEngineJNI and schedules size and error
 * events; player() and reportError() then find the shadow by its data source.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import cache.CacheProxy;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.dramezo.videoplayer.mediaengine.MediaEngineJNI;
import net.dramezo.videoproxy.MediaProxyService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's parts of playback, which Robolectric (the host) stands in for. register() adds its shadow
 * decoders for the formats of the sample media (H.264 video, AAC audio), so that ExoPlayer's own
 * renderers run over them. The audio decoder hands out one frame of silence (1024 16-bit samples
 * per channel) for each AAC frame, so the audio clock advances with the media; the video decoder
 * hands out empty frames at their times. createSurfaces() tells the visible SurfaceViews' callbacks
 * that their surfaces exist, as a device's window does once it is laid out. startProxy() runs
 * MediaProxyService, which the launcher starts on the device, and lets the engines bind it.
 * probeMediaPlayerSources() has the platform MediaPlayer (Robolectric's shadow, which plays
 * nothing by itself) report what the device's player would of each data source: its duration and
 * video size, probed from the media with the native engine, or an error when it can't be opened.
 */
public final class MediaHost {

  /**
   * Shadows of every MediaPlayer created since probeMediaPlayerSources, oldest first; the list is
   * copy-on-write so that scans on the main looper can run while a player is being added.
   */
  private static final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
  /**
   * Players that have already been sent their video size, so the event fires once per player; weak
   * keys let dropped players be collected.
   */
  private static final Set<MediaPlayer> sized = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
  private static ServiceController<MediaProxyService> proxy;
  /**
   * Held from awaitFreePort until stopProxy.
   */
  private static FileChannel portLock;

  private MediaHost() {}

  public static void register() {
    // ExoPlayer keeps the decoders it found in a static cache, across Robolectric's resets
    MediaCodecUtil.clearDecoderInfoCache();
    // by the codec names that ExoPlayer creates them by, the key Robolectric finds their configs by
    ShadowMediaCodec.addDecoder("robolectric.avc.decoder",
        new ShadowMediaCodec.CodecConfig(512 * 1024, 16, (in, out) -> out.put((byte) 0)));
    // The AAC output buffer of 1024 * 8 * 2 = 16384 bytes holds one frame of 1024 16-bit samples
    // for up to 8 channels, the count the AAC entry below declares.
    ShadowMediaCodec.addDecoder("robolectric.aac.decoder",
        new ShadowMediaCodec.CodecConfig(64 * 1024, 1024 * 8 * 2, new AacSilence()));
    // Each codec list entry announces what ExoPlayer may ask of the decoder: AVC up to 1920x1080
    // at High profile, level 4.2, with flexible YUV 4:2:0 output.
    ShadowMediaCodecList.addCodec(decoder("robolectric.avc.decoder",
        MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080),
        new MediaCodecInfo.CodecProfileLevel[] {level(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh,
            MediaCodecInfo.CodecProfileLevel.AVCLevel42)},
        new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}));
    // AAC-LC up to 48000 Hz and 8 channels, with no color formats, since audio has none.
    ShadowMediaCodecList.addCodec(decoder("robolectric.aac.decoder",
        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 8),
        new MediaCodecInfo.CodecProfileLevel[] {level(MediaCodecInfo.CodecProfileLevel.AACObjectLC, 0)},
        new int[0]));
  }

  /** Forgets the decoders again (Robolectric resets its own lists), for the tests after. */
  public static void unregister() {
    MediaCodecUtil.clearDecoderInfoCache();
  }

  public static void createSurfaces(android.app.Activity activity) {
    createSurfaces(activity.getWindow().getDecorView());
  }

  private static void createSurfaces(android.view.View view) {
    // Only a visible SurfaceView is told of its surface, and a SurfaceView is not searched
    // further; every ViewGroup is searched, whatever its own visibility.
    if (view instanceof android.view.SurfaceView && view.getVisibility() == android.view.View.VISIBLE) {
      ShadowSurfaceView.FakeSurfaceHolder holder = org.robolectric.shadow.api.Shadow.<ShadowSurfaceView>extract(view).getFakeSurfaceHolder();
      // Copies the callbacks first, so a callback that adds or removes one while handling
      // surfaceCreated does not disturb the loop.
      for (android.view.SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.getCallbacks())) {
        callback.surfaceCreated(holder);
        // Reported with the view's current size and RGBA_8888, after surfaceCreated, as on a
        // device.
        callback.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
      }
    } else if (view instanceof android.view.ViewGroup) {
      android.view.ViewGroup group = (android.view.ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) createSurfaces(group.getChildAt(i));
    }
  }

  /** Starts the proxy service and makes bindService hand out its binder. */
  public static MediaProxyService startProxy() {
    // Waits for the fixed port first, so the service does not start while another run still holds
    // that port.
    awaitFreePort();
    // startCommand(0, 1) starts the service, as the launcher does on the device, before anything
    // binds it.
    proxy = Robolectric.buildService(MediaProxyService.class).create().startCommand(0, 1);
    MediaProxyService service = proxy.get();
    IBinder binder = service.onBind(new Intent());
    Application app = RuntimeEnvironment.getApplication();
    // Registered by component, so any bind to MediaProxyService gets this binder.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaProxyService.class), binder);
    return service;
  }

  /**
   * The proxy's port is fixed: test runs of other checkouts on this machine take turns on it
   * through a lock file, held until stopProxy.
   */
  private static void awaitFreePort() {
    try {
      portLock = FileChannel.open(new File(System.getProperty("java.io.tmpdir"), "vimuhd-port-8087.lock").toPath(),
          StandardOpenOption.CREATE, StandardOpenOption.WRITE);
      // Blocks until no other process holds the lock file.
      portLock.lock();
      // Up to 600 tries 200 ms apart, so about 120 s for the port to come free.
      for (int i = 0; i < 600; i++) {
        try (ServerSocket probe = new ServerSocket()) {
          probe.setReuseAddress(true);
          // The probe only tests the port; try-with-resources closes it at once, freeing the port
          // again for the service.
          probe.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), CacheProxy.PORT));
          return;
        } catch (IOException busy) {
          Thread.sleep(200);
        }
      }
      throw new AssertionError("port " + CacheProxy.PORT + " stays busy");
    } catch (IOException | InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  /** Closes the proxy's port and ends the service. */
  public static void stopProxy() throws IOException {
    try {
      if (proxy != null) {
        proxy.get().stopCache();
        proxy.destroy();
      }
    } finally {
      proxy = null;
      // Closing the channel releases the file lock so that the next run's awaitFreePort can go on;
      // this is done in finally, even if stopping the cache throws.
      if (portLock != null) portLock.close();
      portLock = null;
    }
  }

  /** Lets every MediaPlayer created from now on report its source as the device would. */
  public static void probeMediaPlayerSources() {
    // Starts from empty collections, so player() finds no players from an earlier run.
    players.clear();
    sized.clear();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    ShadowMediaPlayer.setMediaInfoProvider(MediaHost::probe);
  }

  private static ShadowMediaPlayer.MediaInfo probe(DataSource source) {
    String url = location(source);
    // A negative handle means the engine could not open the source.
    int h = MediaEngineJNI.open(url, "", null);
    if (h < 0) {
      // prepare never completes; the player reports an I/O error instead
      reportError(source, 100);
      return new ShadowMediaPlayer.MediaInfo(0, -1);
    }
    int duration, width = 0, height = 0;
    try {
      duration = MediaEngineJNI.getDurationMsec(h);
      for (int i = 0; i < MediaEngineJNI.getNumberOfStreams(h); i++) {
        // The size comes from the first stream of type 1 that reports a nonzero width; media
        // without such a stream keeps 0x0.
        if (MediaEngineJNI.getStreamType(h, i) == 1 && width == 0) {
          width = MediaEngineJNI.getVideoWidth(h, i);
          height = MediaEngineJNI.getVideoHeight(h, i);
        }
      }
    } finally {
      // The handle is closed even if one of the getters throws.
      MediaEngineJNI.close(h);
    }
    // A preparation delay of 0 lets prepare complete at once with the probed duration.
    ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 0);
    int w = width, ht = height;
    // the video size (0x0 without video) once playback has begun
    info.scheduleEventAtOffset(1, (mp, smp) -> {
      // sized.add is true only the first time, so each player is sent its size once, even if the
      // event runs again.
      if (sized.add(mp)) videoSizeChanged(mp, w, ht);
    });
    return info;
  }

  /** The newest MediaPlayer given this data source, or null. */
  public static ShadowMediaPlayer player(String url) {
    // Walks back from the newest entry, so the latest player of a URL wins.
    for (int i = players.size() - 1; i >= 0; i--) {
      if (DataSource.toDataSource(url).equals(players.get(i).getDataSource())) return players.get(i);
    }
    return null;
  }

  /** Once the player holds the source (it takes it after this probe), its prepare fails. */
  private static void reportError(DataSource source, int tries) {
    // Each try runs 10 ms later on the main looper; with tries starting at 100, that is at most
    // 101 tries, about a second of looper time.
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      for (int i = players.size() - 1; i >= 0; i--) {
        ShadowMediaPlayer p = players.get(i);
        if (source.equals(p.getDataSource())) {
          // Reported with what MEDIA_ERROR_UNKNOWN and extra MEDIA_ERROR_IO, on the newest player
          // of the source.
          p.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
          return;
        }
      }
      if (tries > 0) reportError(source, tries - 1);
    }, 10);
  }

  private static String location(DataSource source) {
    try {
      // DataSource keeps its string in a private field, which is read by reflection.
      Field f = DataSource.class.getDeclaredField("dataSource");
      f.setAccessible(true);
      String url = (String) f.get(source);
      return url.startsWith("file://") ? URLDecoder.decode(url.substring(7), StandardCharsets.UTF_8) : url;
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private static void videoSizeChanged(MediaPlayer mp, int width, int height) {
    try {
      // The listener the app set lives in a private field of MediaPlayer; when none is set,
      // nothing is called.
      Field f = MediaPlayer.class.getDeclaredField("mOnVideoSizeChangedListener");
      f.setAccessible(true);
      MediaPlayer.OnVideoSizeChangedListener l = (MediaPlayer.OnVideoSizeChangedListener) f.get(mp);
      if (l != null) l.onVideoSizeChanged(mp, width, height);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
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
    /**
     * Stereo until onConfigured sees a channel count.
     */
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
      // Marks the whole input as read.
      in.position(in.limit());
      // Zero bytes are silence in 16-bit PCM; stereo gives 1024 * 2 * 2 = 4096 bytes, cut down to
      // what the output buffer has room for.
      out.put(new byte[Math.min(out.remaining(), 1024 * channels * 2)]);
    }
  }

  /**
   * Robolectric's AudioTrack, whose playback head moves as a device's does: at the track's sample
   * rate on the app's clock while it plays, never past the frames written (Robolectric's own
   * counts each frame as played once written). robolectric.properties names it.
   */
  @Implements(AudioTrack.class)
  public static class PacedAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long played;
    /**
     * Uptime of the last call; -1 until the first call, which only starts the clock.
     */
    private long at = -1;

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
      long now = SystemClock.uptimeMillis();
      // Adds the frames for the time since the last call: at 48000 Hz, 20 ms adds 960. The integer
      // division drops fractions, so 1 ms at 44100 Hz adds 44. Time spent paused only moves at
      // forward, so it adds nothing.
      if (at >= 0 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) played += (now - at) * track.getSampleRate() / 1000;
      at = now;
      // The position never runs ahead of the frames written, which Robolectric's own position
      // counts.
      played = Math.min(played, super.getPlaybackHeadPosition());
      return (int) played;
    }
  }
}
