/*
 * Builds a per-device table of media capabilities keyed by MIME type. At construction it scans the
 * decoders reported by MediaCodecList, records their MIME types in supportedTypes and picks a
 * Dolby Vision mode. It then fills default audio, video and subtitle profile maps, and several
 * video entries depend on that scan, so the scan must run first. The class is abstract and is only
 * instantiated through subclasses, whose constructors must pass a name to the single constructor
 * here. Static tables give display names for MIME types and the sets of passthrough-capable audio
 * types.
 */
package app.mediaengine;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public abstract class DeviceMediaProfile {

    /**
     * Set once by the constructor and returned by getName.
     */
    private String name;
    /**
     * Holds only decoder MIME types, because encoders are skipped during the scan; a type listed
     * by several decoders is stored once.
     */
    protected Set<String> supportedTypes;

    /**
     * A MIME type with no entry has no profile here; for example "audio/ac3" gets no default audio
     * entry.
     */
    protected HashMap<String, AudioProfile> audioProfiles = new HashMap<>();
    protected HashMap<String, VideoProfile> videoProfiles = new HashMap<>();
    protected HashMap<String, SubtitleProfile> subtitleProfiles = new HashMap<>();

    /**
     * Defaults to AC3 only; getPassthroughEncodings returns this array itself, so writes to it by
     * a caller change the profile.
     */
    protected int[] passthroughEncodings = {AudioFormat.ENCODING_AC3};
    /**
     * Stays 0 when no decoder lists "video/dolby-vision"; if several do, the last one scanned sets
     * the value.
     */
    int dolbyVisionMode = 0;
    /**
     * False in this base class; nothing here sets it, so getEnabled returns true only if a
     * subclass changes the field.
     */
    protected boolean enabled = false;
    /**
     * Several types share a display name, e.g. "audio/mp4a-latm" and "audio/aac-adts" both map to
     * "AAC"; a type absent here, such as "audio/amr-wb", has no name.
     */
    public static HashMap<String, String> MIME_NAMES = new HashMap<>();
    static {
        MIME_NAMES.put("video/raw", "RAW");
        MIME_NAMES.put("video/avc", "H.264/AVC");
        MIME_NAMES.put("video/hevc", "H.265/HEVC");
        MIME_NAMES.put("video/dolby-vision", "Dolby Vision");
        MIME_NAMES.put("video/av01", "AV1");
        MIME_NAMES.put("video/3gpp", "H.263");
        MIME_NAMES.put("video/mp4v-es", "MPEG4");
        MIME_NAMES.put("video/mp4v-ms", "MS-MPEG4");
        MIME_NAMES.put("video/mpeg2", "MPEG2");
        MIME_NAMES.put("video/x-ms-wmv", "WMV");
        MIME_NAMES.put("video/wvc1", "WMV9/VC1");
        MIME_NAMES.put("video/x-vnd.on2.vp6", "VP6");
        MIME_NAMES.put("video/x-vnd.on2.vp8", "VP8");
        MIME_NAMES.put("video/x-vnd.on2.vp9", "VP9");
        MIME_NAMES.put("video/mjpeg", "MJPEG");
        MIME_NAMES.put("video/unknown", "Unknown");
        MIME_NAMES.put("audio/3gpp", "AMR");
        MIME_NAMES.put("audio/mpeg", "MPEG");
        MIME_NAMES.put("audio/mp4a-latm", "AAC");
        MIME_NAMES.put("audio/qcelp", "QCELP");
        MIME_NAMES.put("audio/vorbis", "Vorbis");
        MIME_NAMES.put("audio/opus", "Opus");
        MIME_NAMES.put("audio/raw", "PCM");
        MIME_NAMES.put("audio/flac", "FLAC");
        MIME_NAMES.put("audio/ape", "APE");
        MIME_NAMES.put("audio/dsd", "DSD");
        MIME_NAMES.put("audio/aac-adts", "AAC");
        MIME_NAMES.put("audio/x-ms-wma", "WMA");
        MIME_NAMES.put("audio/ac3", "Dolby Digital");
        MIME_NAMES.put("audio/eac3", "Dolby Digital Plus");
        MIME_NAMES.put("audio/eac3-joc", "Dolby Digital Plus (Atmos)");
        MIME_NAMES.put("audio/true-hd", "Dolby True HD");
        MIME_NAMES.put("audio/vnd.dts", "DTS");
        MIME_NAMES.put("audio/dtshd", "DTS");
        MIME_NAMES.put("audio/vnd.dts.hd", "DTS HD");
        MIME_NAMES.put("audio/pcm", "PCM");
        MIME_NAMES.put("audio/alac", "Apple Lossless");
        MIME_NAMES.put("audio/x-wavpack", "WavPack");
        MIME_NAMES.put("audio/unknown", "Unknown");
        MIME_NAMES.put("application/x-subrip", "SubRip");
        MIME_NAMES.put("application/x-ass", "ASS");
        MIME_NAMES.put("application/x-ssa", "SSA");
        MIME_NAMES.put("application/x-mov-text", "MOV-TEXT");
        MIME_NAMES.put("text/vtt", "WebVTT");
        MIME_NAMES.put("application/cea-608", "CEA-608");
        MIME_NAMES.put("image/vnd.dvb.subtitle", "DVBSUB");
        MIME_NAMES.put("image/vnd.dvd.subtitle", "DVDSUB");
        MIME_NAMES.put("image/x-pgs", "PGS");
    }

    /**
     * Same members as AC3_DTS_TYPES plus "audio/eac3".
     */
    public static Set<String> PASSTHROUGH_TYPES = new HashSet<>();
    static {
        PASSTHROUGH_TYPES.add("audio/ac3");
        PASSTHROUGH_TYPES.add("audio/eac3");
        PASSTHROUGH_TYPES.add("audio/vnd.dts");
    }

    public static Set<String> AC3_DTS_TYPES = new HashSet<>();
    static {
        AC3_DTS_TYPES.add("audio/ac3");
        AC3_DTS_TYPES.add("audio/vnd.dts");
    }

    /**
     * Inner (non-static) class, so each instance needs an enclosing DeviceMediaProfile, as in the
     * constructor below.
     */
    public class AudioProfile {
        public int mode;
        public int channels;
        public int sampleRate;
        public String codec;
        public boolean passthrough = false;

        public AudioProfile(int mode, int channels, int sampleRate, String codec, boolean passthrough) {
            this.mode = mode;
            this.channels = channels;
            this.sampleRate = sampleRate;
            this.codec = codec;
            this.passthrough = passthrough;
        }
        /**
         * Leaves passthrough at its field default of false; every default audio entry in the
         * constructor uses this form.
         */
        public AudioProfile(int mode, int channels, int sampleRate, String codec) {
            this.mode = mode;
            this.channels = channels;
            this.sampleRate = sampleRate;
            this.codec = codec;
        }

        public byte[] getData(int channels, int sample_rate) {
            return null;
        }
    }

    public class VideoProfile {
        public String label;
        public int level;

        public VideoProfile(int level, String label) {
            this.level = level;
            this.label = label;
        }
        public byte[] getData() {
            return null;
        }
    }

    public class SubtitleProfile {}

    /**
     * Order matters: supportedTypes must be filled before the video defaults, because several of
     * those entries test it.
     */
    public DeviceMediaProfile(String name) {
        this.name = name;

        supportedTypes = new HashSet<String>();
        // Collect the MIME types supported by all decoders
        String dbg = "";
        // Iterates the platform codec list by index; a type that only an encoder supports is never
        // recorded.
        int listCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < listCount; i++) {
            MediaCodecInfo minf = MediaCodecList.getCodecInfoAt(i);
            if (!minf.isEncoder()) {
                String[] types = minf.getSupportedTypes();
                for (String type : types) {
                    supportedTypes.add(type);
                    if (type.equals("video/dolby-vision")) {
                        // MTK decoders use mode 2, all others mode 1
                        String decName = minf.getName().toLowerCase();
                        if (decName.contains("omx.mtk"))
                            dolbyVisionMode = 2;
                        else
                            dolbyVisionMode = 1;
                        Log.d("DeviceMediaProfile", "Dolby Vision decoder: " + minf.getName() + " Mode: " + dolbyVisionMode);
                    }
                    // The debug string gets a trailing ", " after each type and is logged once
                    // after the loop.
                    dbg+= type + ", ";
                }
            }
        }
        Log.d("DeviceMediaProfile", "Supported decoders: " + dbg);

        // Default profiles
        audioProfiles.put("audio/raw", new AudioProfile(1, 6, 48000, null));
        // From here on each default audio entry is mode 0 at 48000 Hz with 2 or 6 channels; only
        // the raw entry above uses mode 1.
        audioProfiles.put("audio/mpeg", new AudioProfile(0, 2, 48000, null));
        audioProfiles.put("audio/3gpp", new AudioProfile(0, 2, 48000, null));;
        audioProfiles.put("audio/amr-wb", new AudioProfile(0, 2, 48000, null));
        audioProfiles.put("audio/vorbis", new AudioProfile(0, 6, 48000, null));
        audioProfiles.put("audio/opus", new AudioProfile(0, 6, 48000, null));
        audioProfiles.put("audio/flac", new AudioProfile(0, 6, 48000, null));
        audioProfiles.put("audio/x-ms-wma", new AudioProfile(0, 6, 48000, null));
        audioProfiles.put("audio/alac", new AudioProfile(0, 6, 48000, null));
        audioProfiles.put("audio/ape", new AudioProfile(0, 6, 48000, null));
        audioProfiles.put("audio/dsd", new AudioProfile(0, 6, 48000, null));
        audioProfiles.put("audio/x-wavpack", new AudioProfile(0, 6, 48000, null));

        // Video entries store a level with no label; these seven are added whatever the decoder
        // scan found.
        videoProfiles.put("video/raw", new VideoProfile(1, null));
        videoProfiles.put("video/avc", new VideoProfile(2, null));
        videoProfiles.put("video/3gpp", new VideoProfile(0, null));
        videoProfiles.put("video/mp4v-es", new VideoProfile(1, null));
        videoProfiles.put("video/mp4v-ms", new VideoProfile(0, null));
        videoProfiles.put("video/mjpeg", new VideoProfile(0, null));
        videoProfiles.put("video/unknown", new VideoProfile(0, null));

        // Dolby Vision and AV1 get an entry only when a decoder exists, whereas VP8, VP9 and MPEG2
        // always get one, with level 1 if a decoder exists and 0 otherwise.
        if (supportedTypes.contains("video/dolby-vision")) {
            videoProfiles.put("video/dolby-vision", new VideoProfile(1, null));
        }

        if (supportedTypes.contains("video/x-vnd.on2.vp8"))
            videoProfiles.put("video/x-vnd.on2.vp8", new VideoProfile(1, null));
        else
            videoProfiles.put("video/x-vnd.on2.vp8", new VideoProfile(0, null));

        if (supportedTypes.contains("video/x-vnd.on2.vp9"))
            videoProfiles.put("video/x-vnd.on2.vp9", new VideoProfile(1, null));
        else
            videoProfiles.put("video/x-vnd.on2.vp9", new VideoProfile(0, null));

        if (supportedTypes.contains("video/mpeg2"))
            videoProfiles.put("video/mpeg2", new VideoProfile(1, null));
        else
            videoProfiles.put("video/mpeg2", new VideoProfile(0, null));

        if (supportedTypes.contains("video/av01")) {
            videoProfiles.put("video/av01", new VideoProfile(1, null));
        }

        // Every subtitle type in MIME_NAMES gets an entry except "text/vtt" and
        // "application/cea-608"; SubtitleProfile carries no data, so presence in the map is the
        // whole signal.
        subtitleProfiles.put("application/x-subrip", new SubtitleProfile());
        subtitleProfiles.put("application/x-ass", new SubtitleProfile());
        subtitleProfiles.put("application/x-ssa", new SubtitleProfile());
        subtitleProfiles.put("application/x-mov-text", new SubtitleProfile());
        subtitleProfiles.put("image/vnd.dvb.subtitle", new SubtitleProfile());
        subtitleProfiles.put("image/vnd.dvd.subtitle", new SubtitleProfile());
        subtitleProfiles.put("image/x-pgs", new SubtitleProfile());
    }

    /**
     * Returns the live map, so callers and subclasses share and can change the same entries.
     */
    public HashMap<String, AudioProfile> getAudioProfiles() {
        return audioProfiles;
    }

    public int[] getPassthroughEncodings() {
        return passthroughEncodings;
    }

    public String getName() {
        return name;
    }

    public HashMap<String, SubtitleProfile> getSubtitleProfiles() {
        return subtitleProfiles;
    }

    public Set<String> getSupportedTypes() {
        return supportedTypes;
    }

    public HashMap<String, VideoProfile> getVideoProfiles() {
        return videoProfiles;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
