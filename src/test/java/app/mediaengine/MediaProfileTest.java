/*
 * Checks MediaProfileFactory.create. It reads the device model (set per test through ShadowBuild),
 * picks a DeviceMediaProfile subclass by model code, and fills audio, video and subtitle tables
 * keyed by mime type. The default profile instead follows the decoders registered with
 * MediaCodecList, which the last test adds through ShadowMediaCodecList. The hdAudio flag decides
 * whether an audio/true-hd entry exists at all. ColorNames.parseColor is tested alongside.
 */
package app.mediaengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import app.device.profile.AmazonFireTvCubeDevice;
import app.device.profile.AmazonFireTvEditionDevice;
import app.device.profile.AmazonFireTvEditionToshibaDevice;
import app.device.profile.AmazonFireTvGen1Device;
import app.device.profile.AmazonFireTvStickGen1Device;
import app.device.profile.AmazonFireTvStickGen3Device;
import app.device.profile.DefaultDevice;
import app.device.profile.GoogleAdtTvDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class MediaProfileTest {

  /**
   * The model is set before create(), since the profile is chosen from it at that call.
   */
  private static DeviceMediaProfile forModel(String model, boolean hdAudio) {
    ShadowBuild.setModel(model);
    return MediaProfileFactory.create(hdAudio);
  }

  @Test
  public void fireTvModelGetsItsProfileAndTables() {
    DeviceMediaProfile profile = forModel("AFTB", false);
    assertEquals(AmazonFireTvGen1Device.class, profile.getClass());
    assertEquals("Amazon Fire TV gen. 1", profile.getName());
    DeviceMediaProfile.AudioProfile eac3 = profile.getAudioProfiles().get(MediaFormat.MIMETYPE_AUDIO_EAC3);
    assertEquals(11, eac3.mode);
    assertEquals(6, eac3.channels);
    assertEquals(48000, eac3.sampleRate);
    assertEquals(10, profile.getAudioProfiles().get("audio/vnd.dts").mode);
    assertEquals(0, profile.getVideoProfiles().get("video/wvc1").level);
    // the defaults of every profile: H.264 at level 2, VP9 software without a decoder
    assertEquals(2, profile.getVideoProfiles().get("video/avc").level);
    assertEquals(0, profile.getVideoProfiles().get("video/x-vnd.on2.vp9").level);
    // AV1 has no entry at all, so the lookup gives null rather than an entry with level 0.
    assertNull(profile.getVideoProfiles().get("video/av01"));
    assertTrue(profile.getSubtitleProfiles().containsKey("image/x-pgs"));
  }

  @Test
  public void modelCodesPickTheFirstMatchingProfile() {
    // Each model code maps to its own profile class; an unknown model falls through to
    // DefaultDevice.
    assertEquals(AmazonFireTvCubeDevice.class, forModel("AFTA", false).getClass());
    assertEquals(AmazonFireTvEditionDevice.class, forModel("AFTRS", false).getClass());
    assertEquals(AmazonFireTvEditionToshibaDevice.class, forModel("AFTKMST12", false).getClass());
    // AFTMM contains AFTM: the longer code is tested first
    assertEquals(AmazonFireTvStickGen3Device.class, forModel("AFTMM", false).getClass());
    assertEquals(AmazonFireTvStickGen1Device.class, forModel("AFTM", false).getClass());
    // This model is checked with hdAudio true.
    assertEquals(GoogleAdtTvDevice.class, forModel("ADT-1", true).getClass());
    // without decoders the default profile decodes in software
    DeviceMediaProfile plain = forModel("Some TV", true);
    assertEquals(DefaultDevice.class, plain.getClass());
    // With no decoders registered, E-AC3 and TrueHD both get mode 0, against 11 for E-AC3 once a
    // decoder exists in the next test.
    assertEquals(0, plain.getAudioProfiles().get(MediaFormat.MIMETYPE_AUDIO_EAC3).mode);
    assertEquals(0, plain.getAudioProfiles().get("audio/true-hd").mode);
    // With hdAudio false, the audio/true-hd key is absent rather than present with mode 0.
    assertFalse(forModel("Some TV", false).getAudioProfiles().containsKey("audio/true-hd"));
  }

  @Test
  public void defaultProfileFollowsTheDecodersOfTheDevice() {
    // Registers one decoder per mime type, named with an OMX.mtk. prefix; video ones get the
    // flexible YUV 4:2:0 color format, audio ones none.
    for (String mime : new String[] {MediaFormat.MIMETYPE_AUDIO_EAC3, "audio/true-hd", "video/dolby-vision", "video/x-vnd.on2.vp9"}) {
      MediaFormat format = new MediaFormat();
      format.setString(MediaFormat.KEY_MIME, mime);
      ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.mtk." + mime).setIsEncoder(false)
          .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
          .setColorFormats(mime.startsWith("video/") ? new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible} : null).build()).build());
    }
    // Same unknown model as before, but the default profile now sees the decoders. TrueHD becomes
    // supported with mode 12 and passthrough, VP9 rises from level 0 to 1, and the
    // video/dolby-vision decoder gives dolbyVisionMode 2.
    DeviceMediaProfile with = forModel("Some TV", false);
    assertTrue(with.getSupportedTypes().contains("audio/true-hd"));
    assertEquals(11, with.getAudioProfiles().get(MediaFormat.MIMETYPE_AUDIO_EAC3).mode);
    DeviceMediaProfile.AudioProfile trueHd = with.getAudioProfiles().get("audio/true-hd");
    assertEquals(12, trueHd.mode);
    assertTrue(trueHd.passthrough);
    assertEquals(1, with.getVideoProfiles().get("video/x-vnd.on2.vp9").level);
    assertEquals(2, with.dolbyVisionMode);
  }

  @Test
  public void colorNamesGiveRgbOrMinusOne() {
    // Names match case-sensitively, so "White" fails; unknown and null names give -1 instead of
    // throwing.
    assertEquals(0xFFFFFF, ColorNames.parseColor("white"));
    assertEquals(0xeedc00, ColorNames.parseColor("yellow"));
    assertEquals(-1, ColorNames.parseColor("White"));
    assertEquals(-1, ColorNames.parseColor("orange"));
    assertEquals(-1, ColorNames.parseColor(null));
  }
}
