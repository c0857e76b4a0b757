/*
 * Connects a native media engine, reached through MediaEngineJNI, to ExoPlayer 1.x renderers for
 * playback. The constructor reads user preferences and passes global audio settings to the native
 * side. open() opens one native context and then calls loadTracks(), which probes every stream and
 * keeps the playable ones in tracks, each with a chosen codecFormat mode. createSampleSource(),
 * createVideoRenderer() and createAudioRenderer() read the selected indices and modes to pick
 * decoders and renderers. contextId, tracks and the three track indices are shared by all these
 * methods, so open() must succeed before any create or query call, and close() resets contextId to
 * -1.
 */
package app.mediaengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.SoftwareVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;

import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Set;

import media.engine.MediaEngineSampleSource;
import net.dramezo.videoplayer.mediaengine.FFMpegDataStream;
import net.dramezo.videoplayer.mediaengine.MediaEngineJNI;

/**
 * Holds at most one native context at a time in contextId. Through the FrameRenderer interface it
 * supplies frames and the output surface to the software video renderer.
 */
public class MediaEnginePlayer implements SoftwareVideoTrackRenderer.FrameRenderer{
	
	/**
	 * Only used as the return type of getSubtitleRenderer, which returns null.
	 */
	public class Renderer {}
	
	/**
	 * One entry per stream that loadTracks accepts. streamIndex is the native stream number, while
	 * a TrackInfo's position in tracks is what videoTrackIndex, audioTrackIndex,
	 * subtitleTrackIndex and the index lists refer to.
	 */
	public class TrackInfo {
		public int streamIndex;
		public int streamType;
		public String mimeType;
		public byte[] extraData;
		/**
		 * Mode chosen in loadTracks. For video, createVideoRenderer treats 0 and 2 as software and
		 * everything else as MediaCodec. For audio, isAudioDecoded treats values up to 1 as
		 * decoded. Subtitles are always 0.
		 */
		public int codecFormat;
		/**
		 * MIME the decoder or sink receives, which can differ from mimeType. An example is
		 * "audio/raw" for decoded or PCM pass-through audio.
		 */
		public String outputMimeType;
		/**
		 * loadTracks always passes false here. isTrackForced asks the native engine instead of
		 * reading this field.
		 */
		public boolean forced;
		public String language;
		public TrackInfo(int streamIndex, int streamType, int codecFormat, String mimeType, byte[] extraData, String outputMimeType, boolean forced, String language) {
			this.streamIndex = streamIndex;
			this.streamType = streamType;
			this.mimeType = mimeType;
			this.codecFormat = codecFormat;
			this.extraData = extraData;
			this.outputMimeType = outputMimeType;
			this.forced = forced;
			this.language = language;
		}
	}
	
	/**
	 * Rebuilt by each loadTracks call and null until open has succeeded once.
	 */
	private ArrayList<TrackInfo> tracks;
	private String mediaUrl = null;

	/**
	 * -1 means no open context. Native open returns -2 while an earlier context is still closing,
	 * which open retries. Methods that touch the engine guard on contextId >= 0.
	 */
	private int contextId = -1;
	/**
	 * The constructor always sets this to true, so level-2 video is switched to MediaCodec unless
	 * software video is forced.
	 */
	private boolean hwDecodeAllowed = false;
	private boolean forceSoftwareVideo = false;

    private boolean preferSpdif = false;
    private boolean spdifFeatureEnabled = false;
    /**
     * Only "iec" and "raw" select special branches in loadTracks. Any other value, including the
     * empty string, gets general pass-through.
     */
    private String spdifMode = "";
    /**
     * Set when the preference is "autoplus". Only this flag makes setPassthroughFormats export
     * encoding ids through getPassthroughFormatIds.
     */
    private boolean autoSpdifPlus = false;
    private String audioLanguage = "";
    private boolean passthroughAllowed;
    /**
     * Filled by setPassthroughFormats and may hold the same MIME twice. Only membership is ever
     * tested.
     */
    ArrayList<String> passthroughCodecs;
    /**
     * Platform encoding ids matching the pass-through set. It is null unless autoSpdifPlus is set.
     */
    int[] passthroughFormatIds;
    
    private boolean multichannelPcmEnabled = false;
    
    private int subtitleSize = 28;
    private int subtitleColor = 0xffffffff;
    
    // Transcoding of audio tracks to AC3 / E-AC3 pass-through
    private String surroundConvertFrom = "";
    /**
     * Each flag allows one source codec to be transcoded to the AC3 or E-AC3 target chosen by
     * surroundConvertFrom. otherToAc3 covers decoder-only codecs with more than 3 channels.
     */
    private boolean ac3ToAc3, eac3ToAc3, dtsToAc3, dtsHdToAc3, trueHdToAc3, otherToAc3;
    
	private ByteBuffer directBuffer = ByteBuffer.allocateDirect(512000);
	private boolean released = false;
    
	/**
	 * Positions in tracks, with -1 meaning none. The select methods change the audio and subtitle
	 * values after loadTracks has set their defaults.
	 */
	private int videoTrackIndex = -1, audioTrackIndex = -1, subtitleTrackIndex = -1;
    /**
     * Positions in tracks of accepted audio and subtitle entries, in stream order. The num
     * arguments of selectAudioTrack, selectSubtitleTrack and the getAudio* methods index these
     * lists.
     */
    ArrayList<Integer> audioTrackIndices, subtitleTrackIndices;
    
    private Context context = null;
    
    /**
     * The native setters called here are static and not tied to a context, so they run before any
     * open. passthroughAllowed is fixed for this instance's lifetime.
     */
    public MediaEnginePlayer(Context context, boolean passthroughAllowed) {
    	super();
    	this.context = context;
		this.passthroughAllowed = passthroughAllowed;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		hwDecodeAllowed = true;
		forceSoftwareVideo = pref.getBoolean("force_softvideo", false);
		preferSpdif = pref.getBoolean("prefere_spdif", false);
		
		spdifFeatureEnabled = pref.getBoolean("sp_ft", true);

		// Read before the autoplus check, because "autoplus" is turned into the empty default mode
		// below.
		spdifMode = pref.getString("prefere_spdif_mode","");
		
		if(spdifMode.equals("autoplus")) { // default mode, but pass-through format ids are exported
			spdifMode = "";
			autoSpdifPlus = true;
		} else {
			autoSpdifPlus = false;
		}
		
		audioLanguage = pref.getString("prefAudioLanguage","");
		multichannelPcmEnabled = pref.getBoolean("mpcm", false);

		surroundConvertFrom = pref.getString("convert_surround_from", "");
		ac3ToAc3 = pref.getBoolean("ac3_to_ac3", false);
		eac3ToAc3 = pref.getBoolean("eac3_to_ac3", false);
		dtsToAc3 = pref.getBoolean("dts_to_ac3", false);
		dtsHdToAc3 = pref.getBoolean("dtshd_to_ac3", false);
		trueHdToAc3 = pref.getBoolean("truehd_to_ac3", false);
		otherToAc3 = pref.getBoolean("other_to_ac3", false);
		
		// The default keeps the field's 28. A stored non-numeric value makes Integer.parseInt
		// throw, which fails construction.
		subtitleSize = Integer.parseInt(pref.getString("subtitle_size", new Integer(subtitleSize).toString()));
		subtitleColor = ColorNames.parseColor(pref.getString("subtitle_color", ""));

		String audioGainPercent = pref.getString("audio_gain_percent", "100");
		boolean audioCenterBoost = pref.getBoolean("audio_center_boost", false);
		boolean audioDRC = pref.getBoolean("audio_drc", false);
		// The gain preference is stored as a string, so "150" becomes 150 percent.
		MediaEngineJNI.setAudioGainPercent(Integer.parseInt(audioGainPercent), audioCenterBoost, audioDRC);
		
		MediaEngineJNI.setExtractDCACore(pref.getBoolean("prefere_dca_core", false));
		MediaEngineJNI.setPreBufferSize(Integer.parseInt(pref.getString("native_prebuffer", "0")));
		// Both probes return 0 when nothing is detected. detectMaxChannels returns a channel mask,
		// not a count.
		MediaEngineJNI.setMaxAudioCapabilities(detectMaxSampleRate(), detectMaxChannels());
		// The profile's Dolby Vision mode is sent only when force_dv is on, which is the default.
		// Otherwise 0 is sent.
		MediaEngineJNI.setHasDolbyVision(pref.getBoolean("force_dv", true) ? MediaProfileFactory.create(spdifFeatureEnabled).dolbyVisionMode : 0);
    }

    /**
     * Builds two parallel views of what can be passed through: MIME names for isPassthroughCodec,
     * and platform encoding ids for getPassthroughFormatIds. Device-reported encodings come first,
     * then the device profile's supported types are appended.
     */
    private void setPassthroughFormats(DeviceMediaProfile profile) {
		passthroughCodecs = new ArrayList<String>();
		ArrayList<Integer> passthroughFormatList = new ArrayList<Integer>();
		AudioCapabilities c = AudioCapabilities.getCapabilities(context);
		// Every reported encoding goes into the id list, even one with no case below, so the ids
		// can include encodings that have no MIME entry.
		for (int f : c.supportedEncodings) {
			passthroughFormatList.add(f);
			switch (f) {
				case AudioFormat.ENCODING_AC3:
					passthroughCodecs.add("audio/ac3");
					break;
				case AudioFormat.ENCODING_E_AC3:
					passthroughCodecs.add("audio/eac3");
					break;
				case AudioFormat.ENCODING_DTS:
					passthroughCodecs.add("audio/vnd.dts");
					break;
				case AudioFormat.ENCODING_DTS_HD:
					passthroughCodecs.add("audio/dtshd");
					passthroughCodecs.add("audio/vnd.dts.hd");
					break;
				case AudioFormat.ENCODING_IEC61937:
					passthroughCodecs.add("audio/iec");
					break;
				case AudioFormat.ENCODING_DOLBY_TRUEHD:
					passthroughCodecs.add("audio/true-hd");
					break;
				case AudioFormat.ENCODING_AC4:
					passthroughCodecs.add("audio/ac4");
					break;
				case AudioFormat.ENCODING_E_AC3_JOC:
					passthroughCodecs.add("audio/eac3-joc");
					break;
			}
		}
		// Profile types add to the device report. true-hd and vnd.dts.hd add only a MIME name,
		// with no encoding id.
		Set<String> supportedMimes = profile.getSupportedTypes();
		if(supportedMimes.contains("audio/ac3")) {
            passthroughCodecs.add("audio/ac3");
            passthroughFormatList.add(AudioFormat.ENCODING_AC3);
        }
        if(supportedMimes.contains("audio/eac3")) {
            passthroughCodecs.add("audio/eac3");
            passthroughFormatList.add(AudioFormat.ENCODING_E_AC3);
        }
        if(supportedMimes.contains("audio/true-hd")) {
            passthroughCodecs.add("audio/true-hd");
        }
        if(supportedMimes.contains("audio/vnd.dts")) {
            passthroughCodecs.add("audio/vnd.dts");
            passthroughFormatList.add(AudioFormat.ENCODING_DTS);
        }
        if(supportedMimes.contains("audio/vnd.dts.hd")) {
            passthroughCodecs.add("audio/vnd.dts.hd");
        }

        // Copies the boxed list into a plain int array in the same order.
        if (autoSpdifPlus) {
			passthroughFormatIds = new int[passthroughFormatList.size()];
			int pos = 0;
			for (Integer i : passthroughFormatList) {
				passthroughFormatIds[pos] = i;
				pos++;
			}
		} else {
			passthroughFormatIds = null;
		}

	}
	
	/**
	 * Codecs in this list are only ever decoded. loadTracks uses it to decide whether otherToAc3
	 * transcoding applies to a multichannel track.
	 */
	private boolean isDecoderOnlyCodec(String mimeType) {
		return mimeType.equals("audio/mp4a-latm") ||
				mimeType.equals("audio/aac-adts") ||
				mimeType.equals("audio/x-ms-wma") ||
				mimeType.equals("audio/dsd") ||
				mimeType.equals("audio/vorbis") ||
				mimeType.equals("audio/opus") ||
				mimeType.equals("audio/pcm") ||
				mimeType.equals("audio/flac") ||
				mimeType.equals("audio/ape") ||
				mimeType.equals("audio/alac") ||
				mimeType.equals("audio/x-wavpack");
	}
	
	/**
	 * Merges two ascending arrays into one ascending array, writing a value once when both arrays
	 * hold it at their current positions. An exhausted array reports 10000, so the other array's
	 * remaining smaller values are taken. Example: [5,6] and [6,7] gives 5, then 6 once with both
	 * advancing, then 7 against the sentinel, so the result is [5,6,7]. When exactly one argument
	 * is null, the other array itself is returned.
	 */
	static int[] mergeIntArrays(int minNums[], int maxNums[]) {
		
		if(minNums == null && maxNums != null) return maxNums;
		if(minNums != null && maxNums == null) return minNums;
		
		ArrayList<Integer> res = new ArrayList<Integer>();
		
		int minI=0, maxI=0;
		
		while(minI<minNums.length || maxI<maxNums.length) {

			int d1 = minI < minNums.length ? minNums[minI] : 10000;
			int d2 = maxI < maxNums.length ? maxNums[maxI] : 10000;
			
			if(d1 < d2) {
				res.add(d1);
				minI++;
			} else if(d1 > d2) {
				res.add(d2);
				maxI++;
			} else {
				res.add(d1);
				minI++; maxI++;
			}
		}
		
		int[] ia = new int[res.size()];
		int i=0;
		for(Integer a:res)
			ia[i++] = a;
		return ia;
	}
    
	private void loadTracks() {
		// A new profile is created on each load, and the pass-through lists are rebuilt from it
		// before any audio track is judged.
		final DeviceMediaProfile profile = MediaProfileFactory.create(spdifFeatureEnabled);
		if(profile.getEnabled()) {
			MediaEngineJNI.setLowQualitySubtitles(true);
		}
		setPassthroughFormats(profile);
		
		// True while a preferred language is set but not yet matched. Clearing it on the first
		// match stops later tracks in the same language from taking over.
		boolean foundPreferAudio = audioLanguage.length()>0;
		videoTrackIndex = -1;
		audioTrackIndex = -1;
		subtitleTrackIndex = -1;

		// Lowercased so the contains checks below can use lowercase names such as "mp3", "mjpeg"
		// and "avi".
		String containerType = MediaEngineJNI.getContainerType(contextId).toLowerCase();
		
		Log.i("MediaEngineNC", "Device profile used: " + profile.getName());

		int totalStreamCount = MediaEngineJNI.getNumberOfStreams(contextId);
		
		Log.d("MediaEngineNC", "Total media tracks: " + totalStreamCount);
		
		tracks = new ArrayList<TrackInfo>();
		audioTrackIndices = new ArrayList<Integer>();
		subtitleTrackIndices = new ArrayList<Integer>();
		
		for(int i=0; i<totalStreamCount; i++) {
			// format starts as the native stream type for the switch. It is then overwritten with
			// the chosen mode, which becomes codecFormat, while streamType keeps the original
			// value.
			int format = MediaEngineJNI.getStreamType(contextId, i);
			int streamType = format;
			String mime = MediaEngineJNI.getCodecMimeType(contextId, i);
			String outputMime = mime;
			String lang = MediaEngineJNI.getStreamMetaItemString(contextId, i, "language");
			byte[] extraData = null;
			Log.d("MediaEngineNC", "Probing track: " + i + ", format: " + format + ", mime:" + mime);
			
			switch (format) {
			case 1:  // MEDIA_TYPE_VIDEO
				DeviceMediaProfile.VideoProfile track = profile.getVideoProfiles().get(mime);
				if(track == null) {
					Log.d("MediaEngineNC", "Skipped not supported video track.");
					continue;
				}
				// Custom rules...
				if(containerType.contains("mp3")) {
					continue;
				}
				// Example: level 2 without forced software becomes 1 (MediaCodec). If the output
				// MIME is video/mpeg2 and the height is 360, the rule below then sets it back to 0
				// (software).
				format = track.level;
				// FORCE software decoding
				if(forceSoftwareVideo)
					format = 0;
				else if(format == 2 && hwDecodeAllowed) // Use MediaCodec instead of Stagefright if HW decoding is allowed
					format = 1;
				// Mime changed?
				outputMime = track.label !=null ? track.label : outputMime; 
				// Small MPEG videos should be handled by software
				if(outputMime.equals("video/mpeg2") && MediaEngineJNI.getVideoHeight(contextId, i)<400) 
					format=0;
				// Small MP4 videos should be handled by software
				if(outputMime.equals("video/mp4v-es") && MediaEngineJNI.getVideoHeight(contextId, i)<260) 
					format=0;
				// MJPEG tracks are only used from mjpeg or avi containers
				if(outputMime.equals("video/mjpeg")) {
					// MJPEG streams inside other containers are dropped rather than added.
					if(!containerType.contains("mjpeg") && !containerType.contains("avi"))
						continue;
				}
				// The first accepted video track becomes the selection. Later video tracks are
				// still listed in tracks.
				if(videoTrackIndex==-1) {
					videoTrackIndex = tracks.size();
				}
				extraData = track.getData();
				Log.d("MediaEngineNC", "Video track added: " + mime + ". HW: " + format );
				break;
			
			case 0:  // MEDIA_TYPE_AUDIO
				DeviceMediaProfile.AudioProfile audioTrack = profile.getAudioProfiles().get(mime);
				Log.i("MediaEngineNC", "pass-through check for " + mime + " ," + audioTrack);
				
				// Detect AC3 / E-AC3 transcoding
				if(passthroughAllowed) {
					// In this condition && binds tighter than ||, so each flag is paired with its
					// own MIME. With an empty surroundConvertFrom the target is AC3 (mode 16).
					// With "eac3" it is E-AC3 (mode 17), which converts AC3 sources but not E-AC3
					// ones.
					if((preferSpdif && surroundConvertFrom.isEmpty()) &&
						(eac3ToAc3 && mime.equals("audio/eac3") || 
						 dtsToAc3  && mime.equals("audio/vnd.dts") || 
						 dtsHdToAc3  && mime.equals("audio/vnd.dts.hd") ||
						 trueHdToAc3 && mime.equals("audio/true-hd") || 
						 (otherToAc3 && isDecoderOnlyCodec(mime) && MediaEngineJNI.getAudioChannels(contextId, i, true)>3)))
							audioTrack = profile.new AudioProfile(16, 8, 48000, "audio/ac3");
					else if((preferSpdif && surroundConvertFrom.equals("eac3")) && 
						(ac3ToAc3 && mime.equals("audio/ac3") || 
						 dtsToAc3 && mime.equals("audio/vnd.dts") || 
						 dtsHdToAc3 && mime.equals("audio/vnd.dts.hd") ||
						 trueHdToAc3 && mime.equals("audio/true-hd") || 
						 (otherToAc3 && isDecoderOnlyCodec(mime) && MediaEngineJNI.getAudioChannels(contextId, i, true)>3)))
							audioTrack = profile.new AudioProfile(17, 8, 48000, "audio/eac3");
					else if(passthroughCodecs.contains(mime)) {
						// A pass-through-capable codec with no profile gets mode 12. A profile in
						// mode 0 is replaced by mode 11. Any other profile keeps its mode. All
						// three are flagged as pass-through.
						if(audioTrack == null) {
							Log.i("MediaEngineNC", "Force pass-through only mode for audio track: " + mime);
							audioTrack = profile.new AudioProfile(12, 8, 48000, null);
						} else if(audioTrack.mode == 0) {
							Log.i("MediaEngineNC", "Force pass-through mode for audio track: " + mime);
							audioTrack = profile.new AudioProfile(11, 8, 48000, null);
						}
						audioTrack.passthrough = true;
					}
				}
				// Pass-through profiles are kept only when this instance allows pass-through. A
				// missing profile drops the track.
				if( audioTrack != null && (passthroughAllowed || !audioTrack.passthrough) ) {
					format = audioTrack.mode;
					// avoid spdif if it's not enabled
					if(format == 10 && !preferSpdif)
						format = 0;
					// Pass-through: choose IEC, PCM or general output
					if(format == 11) {
						if(preferSpdif) {
							if(spdifMode.equals("iec") && DeviceMediaProfile.PASSTHROUGH_TYPES.contains(mime) && isPassthroughCodec("audio/iec")) {
								Log.i("MediaEngineNC", "Using IEC pass-though");
								format = 13;
							} else if(spdifMode.equals("raw") && DeviceMediaProfile.AC3_DTS_TYPES.contains(mime)) {
								Log.i("MediaEngineNC", "Using PCM pass-though");
								format = 10;
								audioTrack.codec = "audio/raw";
							} else if(isPassthroughCodec(mime)) {
								Log.i("MediaEngineNC", "Using general pass-though");
							} else {
								format = 0;
								Log.w("MediaEngineNC", "Can't pass-though " + mime + ", fallback to decoder");
							}
						} else {
							format = 0;
						}
					} else if(format == 12) {
						if(spdifMode.equals("iec") && DeviceMediaProfile.PASSTHROUGH_TYPES.contains(mime)) {
							Log.i("MediaEngineNC", "Using IEC pass-though");
							format = 13;
						} else if(spdifMode.equals("raw") && DeviceMediaProfile.AC3_DTS_TYPES.contains(mime)) {
							Log.i("MediaEngineNC", "Using PCM pass-though");
							format = 10;
							audioTrack.codec = "audio/raw";
						} else {
							Log.i("MediaEngineNC", "Using general pass-though");
							format = 1;
						}
					} else if(format == 10) { // Prefer PCM output
						if(preferSpdif && spdifMode.equals("raw")) {
							Log.i("MediaEngineNC", "Using PCM pass-though");
							audioTrack.codec = "audio/raw";
						} else {
							format = 0;
							Log.w("MediaEngineNC", "Can't pass-though " + mime + ", fallback to decoder");
						}
					} else if(format == 15) { // only PCM pass-though
						// A mode-15 track is playable only as PCM pass-through. Outside raw mode
						// it is left out of tracks altogether.
						if(spdifMode.equals("raw")) {
							Log.i("MediaEngineNC", "Using PCM pass-though");
							audioTrack.codec = "audio/raw";
							format = 10;
						} else {
							// Not capable of pass-though output
							Log.i("MediaEngineNC", "Skipping packed only audio track.");
							continue;
						}
					} else if(format == 14) {
						Log.i("MediaEngineNC", "Using IEC pass-though");
						format = 13;
					} else if(format == 13) { // only packed pass-though
						if(!preferSpdif) {
							format = 0;
							Log.w("MediaEngineNC", "Can't pass-though " + mime + ", fallback to decoder");
						} else {
							Log.i("MediaEngineNC", "Using IEC pass-though");
						}
					} else if(format == 16) {
						Log.i("MediaEngineNC", "Using transcoded AC3 pass-through");			
						audioTrack.codec = "audio/ac3";
					} else if(format == 17) {
						Log.i("MediaEngineNC", "Using transcoded eAC3 pass-through");			
						audioTrack.codec = "audio/eac3";
					}
					
					
					// A codec set by the profile or by the branches above wins. Otherwise decoded
					// tracks (mode 0) output "audio/raw" and others keep the source MIME.
					outputMime = audioTrack.codec != null ? audioTrack.codec : (format==0 ? "audio/raw" : mime);
					// Sample rate is queried with the profile's original mode, not the possibly
					// remapped format.
					extraData = audioTrack.getData(MediaEngineJNI.getAudioChannels(contextId, i, true), MediaEngineJNI.getAudioSampleRate(contextId, i, audioTrack.mode));
					// mark first audio as preffered in case no language match
					if(audioTrackIndex==-1) {
						// tracks.size() here is the position the new entry will take when it is
						// added after the switch.
						audioTrackIndex = tracks.size();
					}
					// Language matching
					if(foundPreferAudio && lang!=null && lang.equals(audioLanguage)) {
						audioTrackIndex = tracks.size();
						foundPreferAudio = false;
					}
				} else {
					Log.d("MediaEngineNC", "Skipped not supported audio track.");
					continue;
				}
				Log.d("MediaEngineNC", "Audio track added: " + mime + ". HW: " + format );
				// Recorded before tracks.add, so the stored value is this track's position in
				// tracks.
				audioTrackIndices.add(tracks.size());
				break;
				
			case 3:  // MEDIA_TYPE_TIMEDTEXT
				DeviceMediaProfile.SubtitleProfile subTrack = profile.getSubtitleProfiles().get(mime);
				if(subTrack == null) {
					Log.d("MediaEngineNC", "Skipped not supported subtitle track.");
					continue;
				}
				Log.d("MediaEngineNC", "Subtitle track added: " + mime);
				subtitleTrackIndices.add(tracks.size());
				format = 0;
				break;

			default: // Unknown track!!!
				// Stream types other than 0, 1 and 3 skip the add below, so they have no TrackInfo
				// and no position.
				continue;
			}
			// i is the native stream number, stored as streamIndex for later JNI calls.
			TrackInfo t = new TrackInfo(i, streamType, format, mime, extraData, outputMime, false, lang);
			tracks.add(t);
		}
	}
	
	/**
	 * Linear search over the list built by setPassthroughFormats. It needs that list to have been
	 * filled by loadTracks first.
	 */
	private boolean isPassthroughCodec(String codec) {
		for(String codecItem:passthroughCodecs) {
			if(codecItem.equals(codec))
				return true;
		}
		return false;
	}

	/**
	 * Probes from highest to lowest rate. getMinBufferSize returns a negative error code for
	 * unsupported settings, so the first positive size gives the maximum rate. Returns 0 if none
	 * qualifies or the probe throws.
	 */
	private int detectMaxSampleRate() {
		try {
			int[] rates = new int[] {192000, 96000, 48000};
			for(int r : rates) {
				int bs = AudioTrack.getMinBufferSize(r, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
				if(bs > 0) {
					Log.i("MediaEngineNC", "Platform can support audio sample rate: " + r);
					return r;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		Log.e("MediaEngineNC", "Could not detect max sample rate");
		return 0;
	}
	
	/**
	 * Returns a channel mask, not a count. It is 0 when multichannel PCM is off or no layout
	 * probes positive. The pos counter exists only for logging the matching count.
	 */
	private int detectMaxChannels() {
		if (!multichannelPcmEnabled)
			return 0;
		try {
			int[] channelCounts = new int[] { 8, 6, 2 };
			int[] channelConfigs = new int[] { AudioFormat.CHANNEL_OUT_7POINT1_SURROUND,
					AudioFormat.CHANNEL_OUT_5POINT1, AudioFormat.CHANNEL_OUT_STEREO };
			int rate = 48000;
			int pos = 0;
			for (int channelConfig : channelConfigs) {
				int bs = AudioTrack.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
				if (bs > 0) {
					Log.i("MediaEngineNC", "Platform can support channels count: " + channelCounts[pos]);
					return channelConfig;
				}
				pos++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("MediaEngineNC", "Could not detect max channel config");
		return 0;
	}
	
    /**
     * Device-reported ids are merged with the profile's encodings. This needs both to be non-null or
     * one null.
     */
    public static AudioCapabilities getAudioCapabilities(Context context) {
    	// The profile is created with the feature flag off, independent of any instance setting.
    	// The merged caps keep the platform's max channel count.
    	DeviceMediaProfile profile = MediaProfileFactory.create(false);
		AudioCapabilities capsAudio =  AudioCapabilities.getCapabilities(context); 
		
	    int[] encodings = mergeIntArrays(capsAudio.supportedEncodings, profile.getPassthroughEncodings()) ;		
	    
	    AudioCapabilities mergedCaps = new AudioCapabilities(encodings, capsAudio.getMaxChannelCount());
	    
	    Log.i("MediaEngineNC", "Audio caps: " + mergedCaps.describe());
	    return mergedCaps;
	}
    
    public long getMaxPts() {
    	return MediaEngineJNI.getMaxPTS(contextId);
    }

    public String getVideoTrackName() {
        if(videoTrackIndex==-1)
            return "";
        return getTrackName(videoTrackIndex);
    }

	public long getDuration() {
		return MediaEngineJNI.getDurationMsec(contextId);
	}
    
	/**
	 * Reads the native extradata for the stream at this tracks position into a 100 KB direct
	 * buffer. It returns a copy of the first size bytes, or null when the engine reports none.
	 */
	public byte[] getExtradata(int index) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(1024*100);
		int size = MediaEngineJNI.getStreamExtradata(contextId, tracks.get(index).streamIndex, buffer, 0);
		if(size>0) {
			byte[] data = new byte[size];
			buffer.get(data);
			return data;
		}
		return null;
	}
	
	public int getContextId() {
		return contextId;
	}

    public int getAudioTrackCount() {
        return audioTrackIndices.size();
    }

    public int getSubtitleTrackCount() {
        return subtitleTrackIndices.size();
    }
    
	public TrackInfo getTrack(int index) {
		return tracks.get(index);
	}
	
	public String getTrackMetadata(int index, String item) {
		if(index > tracks.size()) return null;
		// A negative index asks the native engine with stream -1 instead of a track's stream.
		if(index < 0) return MediaEngineJNI.getStreamMetaItemString(contextId, -1, item);
		return MediaEngineJNI.getStreamMetaItemString(contextId, tracks.get(index).streamIndex, item);
	}
    
    public float getVideoAspectRatio() {
        if(videoTrackIndex==-1)
            return 0;
        return MediaEngineJNI.getVideoAspect(contextId, tracks.get(videoTrackIndex).streamIndex);
    }
    
    public int getVideoHeight() {
        if(videoTrackIndex==-1)
            return 0;
        return MediaEngineJNI.getVideoHeight(contextId, tracks.get(videoTrackIndex).streamIndex);
    }

    public int getVideoWidth() {
        if(videoTrackIndex==-1)
            return 0;
        return MediaEngineJNI.getVideoWidth(contextId, tracks.get(videoTrackIndex).streamIndex);
    }

    public boolean isAudioDecoded() {
        if(audioTrackIndex==-1)
            return false;
        // Decoded modes are 0 and 1. Any pass-through mode makes this false.
        return tracks.get(audioTrackIndex).codecFormat<=1;
    }

	public boolean isSeekable() {
		return MediaEngineJNI.isContainerSeekable(contextId);
	}

    public boolean isTrackDefault(int index) {
        if(index<0 || index>tracks.size())
            return false;
        return MediaEngineJNI.isStreamDefault(contextId, tracks.get(index).streamIndex);
    }

    public boolean isTrackForced(int index) {
        if(index<0 || index>tracks.size())
            return false;
        return MediaEngineJNI.isStreamForced(contextId, tracks.get(index).streamIndex);
    }

    public boolean open(String mediaUrl, String headers[]) {
    	this.mediaUrl  = mediaUrl;
        
        if(mediaUrl.startsWith("file://"))
            mediaUrl = URLDecoder.decode(mediaUrl.substring(7));

		String headerString = "";
		if(headers != null && headers.length > 1) {
			// Headers come as name/value pairs, and an odd trailing entry is dropped. Example:
			// length 5 gives (5/2)*2 = 4, so two header lines are built.
			for(int i=0; i<(headers.length/2)*2; i+=2) {
				headerString += headers[i] + ": " + headers[i+1] + "\r\n";
			}
		}
		FFMpegDataStream stream = FFMpegDataStream.createDataStream(mediaUrl, context.getApplicationContext());
    	contextId = MediaEngineJNI.open(mediaUrl, headerString, stream);
    	// Special condition - old context is not yet closed...
    	int attempt = 0;
    	// Waits up to 6 times, 500 ms each (about 3 seconds), while the engine reports an earlier
    	// context still open.
    	while(contextId == -2 && attempt<6) {
    		attempt++;
    		Log.i("MediaEngineNC", "Old context still not closed!");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		contextId = MediaEngineJNI.open(mediaUrl, headerString, stream);
    	}
    	if(contextId == -1) {
			Log.e("MediaEngineNC", "Mediaengine failed to open stream...");
    		return false;
    	} else if(contextId == -2) {
			Log.e("MediaEngineNC", "Could not override old media context...");
			// After the retries, close(-1) is asked of the engine and one more open is attempted.
			// Any negative result here fails open.
			MediaEngineJNI.close(-1);
			contextId = MediaEngineJNI.open(mediaUrl, headerString, stream);
			if(contextId<0) {
				Log.e("MediaEngineNC", "Failed totally");
				return false;
			}
		}
    	
    	
    	// Tracks can only be probed once a valid context exists, and the index fields are reset
    	// there.
    	loadTracks();

		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		float refreshRate = display.getRefreshRate();
		Log.i("MediaEngineNC", "Display refresh rate: " + refreshRate);
		// The display refresh rate is passed to the engine after tracks are loaded.
		MediaEngineJNI.setDisplayFramerate(refreshRate);

		return true;
	}

	public Renderer getSubtitleRenderer() {
        return null;
    }

	/**
	 * num is a position in the audio list. An out-of-range num logs a warning and keeps the
	 * previous selection. The change reaches the engine only at the next createSampleSource.
	 */
	public void selectAudioTrack(int num) {
		 try {
			 audioTrackIndex = audioTrackIndices.get(num);
		 } catch(IndexOutOfBoundsException e) {
				Log.w("MediaEngineNC", "Audio stream " + num + " do not exist");
		 }
	}

	public void setAudioTrackIndex(int index) {
		// Takes a raw position in tracks without checking it.
		audioTrackIndex = index;
		
	}

    public void selectSubtitleTrack(int num) {
        // -1 turns subtitles off. Both branches update the native engine at once, unlike audio
        // selection.
        if(num == -1) { // No subtitle
            subtitleTrackIndex = -1;
            MediaEngineJNI.setCurrentSubtitleStreamIndex(contextId, -1);
            return;
        }
        try {
            subtitleTrackIndex = subtitleTrackIndices.get(num);
            MediaEngineJNI.setCurrentSubtitleStreamIndex(contextId, tracks.get(subtitleTrackIndex).streamIndex);
        } catch(IndexOutOfBoundsException e) {
            Log.w("MediaEngineNC", "Subtitle stream " + num + " do not exist");
        }

    }

	public void setVideoTrackIndex(int index) {
		videoTrackIndex = index;
	}

	/**
	 * This is synchronized with close() and setVideoSurface(). It returns -1 while no context is open.
	 */
	@Override
	public synchronized long renderFrame(long ptsHint) {
		// Called through the FrameRenderer interface by the SoftwareVideoTrackRenderer that
		// createVideoRenderer builds for modes 0 and 2.
		long result = -1;
		if(contextId >= 0) {
			result = MediaEngineJNI.sfPickESFrame(contextId, ptsHint);
		}
		return result;
	}

	public void setSubtitleSurface(Surface surface) {
		if(contextId >= 0) {
			MediaEngineJNI.setSubtitleSurface(contextId, surface);

			// Size and color come from the preferences read in the constructor, so they are
			// reapplied each time a surface is set.
			MediaEngineJNI.setSubtitleSizeColor(contextId, subtitleSize, subtitleColor);
		}
	}

	@Override
	public synchronized void setVideoSurface(Surface surface) {
		if(contextId >= 0) {
			MediaEngineJNI.setSfSurface(contextId, surface);
		}
	}

	public int[] getPassthroughFormatIds() {
		return passthroughFormatIds;
	}

	public void updateSubtitleTimestamp(long ptsHint) {
		if(contextId >= 0) {
			MediaEngineJNI.updateSubtitleTimestamp(contextId, ptsHint);
		}
	}

	public synchronized void close() {
		// interruptAll is called even with no open context. It runs before close so that pending
		// native work is interrupted first.
		MediaEngineJNI.interruptAll();
		int currentId = contextId;
		if(currentId >= 0) {
			MediaEngineJNI.close(currentId);
			contextId = -1;
		}
    }

	public TrackRenderer createAudioRenderer(SampleSource audioSampleSource, boolean enableTunneling) {
        Log.i("MediaEngineNC", "Constucting MediaCodec audio renderer");

		// Without a selected audio track no renderer is built, and callers get null.
		if(audioTrackIndex == -1)
			return null;

        AudioCapabilities caps = getAudioCapabilities(context);

        // Tunneling needs an audio session id, so a new one is generated from AudioManager and
        // passed to the tunneled constructor.
        if(enableTunneling) {
		    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		    int audioSessionId = audioManager.generateAudioSessionId();

            return new MediaCodecAudioTrackRenderer(new SampleSource[] { audioSampleSource },
                    MediaCodecSelector.DEFAULT,
                    null,
                    true,
                    null,
                    null,
                    caps,
                    AudioManager.STREAM_MUSIC,
                    audioSessionId);
        }
		return new MediaCodecAudioTrackRenderer(new SampleSource[] { audioSampleSource },
                					MediaCodecSelector.DEFAULT,
                					null,
                					true,
                					null,
                					null,
                                    caps,
                					AudioManager.STREAM_MUSIC);
	}

    public SampleSource createSampleSource(boolean enableTunneling) {
        // The order is audio first, then video. The native engine is told which streams and modes
        // to read, and a missing side is set to -1 with mode 0.
        int[] trackIndices = null;
		if(audioTrackIndex >= 0 && videoTrackIndex >= 0) {
			Log.i("MediaEngineNC", "Constructing video-audio sample source");
			trackIndices = new int[] { audioTrackIndex, videoTrackIndex };
			MediaEngineJNI.setCurrentAudioStreamIndex(contextId, tracks.get(trackIndices[0]).streamIndex, tracks.get(audioTrackIndex).codecFormat);
			MediaEngineJNI.setCurrentVideoStreamIndex(contextId, tracks.get(videoTrackIndex).streamIndex, tracks.get(videoTrackIndex).codecFormat);
		} else if(audioTrackIndex >= 0) {
			Log.i("MediaEngineNC", "Constructing audio only sample source");
			trackIndices = new int[] { audioTrackIndex };
			MediaEngineJNI.setCurrentAudioStreamIndex(contextId, tracks.get(trackIndices[0]).streamIndex, tracks.get(audioTrackIndex).codecFormat);
			MediaEngineJNI.setCurrentVideoStreamIndex(contextId, -1, 0);
		} else if(videoTrackIndex >= 0){
			Log.i("MediaEngineNC", "Constructing video only sample source");
            trackIndices = new int[] { videoTrackIndex };
            MediaEngineJNI.setCurrentVideoStreamIndex(contextId, tracks.get(trackIndices[0]).streamIndex, tracks.get(videoTrackIndex).codecFormat);
            MediaEngineJNI.setCurrentAudioStreamIndex(contextId, -1, 0);
        } else {
		    return null;
        }

		// Any exception from the sample source constructor is printed and turned into a null
		// result.
		try {
            return new MediaEngineSampleSource(this, trackIndices);
        } catch(Exception e) {
		    e.printStackTrace();
        }

        return null;
    }

	public TrackRenderer createVideoRenderer(SampleSource videoSampleSource, Handler mainHandler, MediaCodecVideoTrackRenderer.EventListener playerEventListener, int maxDroppedFrames) {
		// Modes 2 and 0 use the software renderer with this player as its callback. All other modes use MediaCodec.
		if(videoTrackIndex >= 0 && (tracks.get(videoTrackIndex).codecFormat == 2 || tracks.get(videoTrackIndex).codecFormat == 0)) {
	        Log.i("MediaEngineNC", "Constucting Stagefright/Software video renderer");

			return new SoftwareVideoTrackRenderer(videoSampleSource, mainHandler, this);
		}

        Log.i("MediaEngineNC", "Constucting MediaCodec video renderer");

		// In ExoPlayer 1.x the 5000 is the allowed joining time in milliseconds, and 50 is the
		// dropped-frame count at which the listener is notified.
		MediaCodecVideoTrackRenderer renderer = new MediaCodecVideoTrackRenderer(context,
                videoSampleSource,
                MediaCodecSelector.DEFAULT,
                MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000,
                mainHandler,
                playerEventListener,
                50);

		// Only a positive value changes the renderer's dropped-frame limit.
		if(maxDroppedFrames>0)
			renderer.setMaxDroppedFrames(maxDroppedFrames);

		return renderer;
	}

	public ArrayList<TrackInfo> getTracks() {
		// Returns the live list, so callers see and share the same entries.
		return tracks;
	}

	public String getAudioTrackName(int trackIndex) {
		try {
			// trackIndex is a position in the audio list. Any failure, such as an out-of-range
			// index, gives an empty name.
			return getTrackName(audioTrackIndices.get(trackIndex));
		} catch(Exception e) {
			return "";
		}
	}

	public String getAudioLanguage(int trackIndex) {
		try {
			TrackInfo track = tracks.get(audioTrackIndices.get(trackIndex));
			// "UND" stands in for a missing language, both here and when the lookup fails.
			return track.language!=null ? track.language : "UND";
		} catch(Exception e) {
			return "UND";
		}
	}
	public String getAudioLayoutName(int trackIndex) {
		try {
			return MediaEngineJNI.getAudioLayoutName(contextId, tracks.get(audioTrackIndices.get(trackIndex)).streamIndex);
		} catch(Exception e) {
			return "";
		}
	}

	public String getAudioMetadata(int trackIndex, String item) {
		try {
			return getTrackMetadata(audioTrackIndices.get(trackIndex), item);
		} catch(Exception e) {
			return "";
		}
	}

	public long getBufferedPts() {
		if(contextId >= 0) {
			return MediaEngineJNI.getBufferedPTS(contextId);
		}
		return 0;
	}

	public int getChapterStartTime(int index) {
		// The engine reports microseconds. Dividing by 1000 gives milliseconds, which are then
		// cast to int.
		return (int)(MediaEngineJNI.getChapterStartTimeUsec(contextId, index)/1000);
	}

	public String getChapterTitle(int index) {
		return MediaEngineJNI.getChapterTitle(contextId, index);
	}

	public int getChapterCount() {
		return MediaEngineJNI.getChapterCount(contextId);
	}

	public String getTrackName(int trackIndex) {
		// The name is looked up by the source MIME, not the output MIME. Unknown types give an
		// empty string.
		String description = DeviceMediaProfile.MIME_NAMES.get(tracks.get(trackIndex).mimeType);
		return description != null ? description : "";
	}

    public boolean isVideoHdr() {
        if(videoTrackIndex==-1)
            return false;
        return MediaEngineJNI.getIsVideoHdr(contextId, tracks.get(videoTrackIndex).streamIndex);
    }
    public float getVideoFrameRate() {
        if(videoTrackIndex==-1)
            return 0f;
		// Truncates to three decimals. Example: 23.9760239 × 1000 = 23976.0239, cast to 23976,
		// then divided to give 23.976.
		return (int)(MediaEngineJNI.getVideoFramerate(contextId, tracks.get(videoTrackIndex).streamIndex)*1000)/1000.0f;
    }

    public String getCurrentAudioName() {
        if(audioTrackIndex==-1)
            return "";
        return getTrackName(audioTrackIndex);
    }
    public String getCurrentAudioLanguage() {
        if(audioTrackIndex==-1)
            return "UND";
        String lang = tracks.get(audioTrackIndex).language;
		return lang!=null ? lang : "UND";
    }
    public String getCurrentAudioLayout() {
        if(audioTrackIndex==-1)
            return "";
        return MediaEngineJNI.getAudioLayoutName(contextId, tracks.get(audioTrackIndex).streamIndex);
    }
    /**
     * Reverse lookup of audioTrackIndex in the audio list. It returns -1 when nothing is selected
     * or when setAudioTrackIndex set a position that is not an audio entry.
     */
    public int getCurrentAudioListIndex() {
        if(audioTrackIndex==-1)
            return -1;
        for(int i=0; i<audioTrackIndices.size(); i++) {
            if(audioTrackIndex == audioTrackIndices.get(i))
                return i;
        }
        return -1;
    }
}
