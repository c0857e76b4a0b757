/*
 * Chooses which track each renderer of an ExoPlayer mapping selector will play. selectTracks takes
 * one snapshot of the Parameters held in an atomic reference. selectTrackDefinitions then fills
 * one definition slot per renderer in three passes: video, then audio, then text and every other
 * type. The factory turns those definitions into selections, and each renderer gets a
 * configuration, with tunneling turned on for a single audio and video pair when the parameters
 * ask for it. Nested score classes rank candidate tracks through Guava comparison chains, where
 * the greater score wins, while Parameters and its Builder carry language, role flag, position and
 * tunneling preferences that can be written to a Parcel.
 */
package net.dramezo.videoplayer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.RendererConfiguration;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * All selection state lives in locals of each call. The only instance state is the factory and the
 * parameter reference, so a setParameters call made during a pass affects only the next pass.
 */
public class DefaultTrackSelector extends MappingTrackSelector {
    private static final int[] EMPTY_INT_ARRAY = new int[0];
    /**
     * In its natural direction this ordering ranks -1 below every other value and compares other
     * values by difference. For example, -1 vs 720 gives -1 and 480 vs 720 gives -240. Its reverse
     * ranks -1 above everything.
     */
    private static final Ordering<Integer> UNSET_LAST_ORDERING = Ordering.from((result1, result2) -> {
        return compareWithUnset(result1, result2);
    });
    /**
     * Treats every pair as equal, so a chain step using it never decides a comparison.
     */
    private static final Ordering<Integer> NO_OP_ORDERING = Ordering.from((result1, result2) -> {
        return compareNoOp(result1, result2);
    });
    private static int compareWithUnset(Integer result1, Integer result2) {
        return result1.intValue() == -1 ? result2.intValue() == -1 ? 0 : -1 : result2.intValue() == -1 ? 1 : result1.intValue() - result2.intValue();
    }
    private static int compareNoOp(Integer result1, Integer result2) {
        return 0;
    }
    /**
     * Finds the audio renderer and the video renderer whose selections pass isFullySupported.
     * Renderers of other types, or with no selection, are ignored. A second qualifying renderer of
     * either type stops the scan with enableTunneling false, leaving every configuration as it
     * was. Only when the scan finishes with one of each do both slots get the same
     * RendererConfiguration built with tunneling on. Example: renderers [video, audio, text] with
     * both selections tunneling-capable give slots 0 and 1 the shared tunneling configuration,
     * while slot 2 keeps its value.
     */
    private static void enableTunnelingPair(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int[][][] rendererFormatSupports, RendererConfiguration[] rendererConfigurations, ExoTrackSelection[] trackSelections) {
        boolean enableTunneling;
        int selectedAudioRenderer = -1;
        int selectedVideoRenderer = -1;
        RendererConfiguration anyRendererConfiguration = null;
        int rendererIndex = 0;
        while (true) {
            // Reset on every pass, so it stays true when the loop exits through the
            // end-of-renderers break and is false only after a duplicate renderer was found.
            enableTunneling = true;
            if (rendererIndex >= mappedTrackInfo.getRendererCount()) {
                break;
            }
            int rendererType = mappedTrackInfo.getRendererType(rendererIndex);
            ExoTrackSelection trackSelection = trackSelections[rendererIndex];
            if ((rendererType == C.TRACK_TYPE_AUDIO || rendererType == C.TRACK_TYPE_VIDEO) && trackSelection != null && isFullySupported(rendererFormatSupports[rendererIndex], mappedTrackInfo.getTrackGroups(rendererIndex), trackSelection)) {
                if (rendererType == C.TRACK_TYPE_AUDIO) {
                    if (selectedAudioRenderer != -1) {
                        enableTunneling = false;
                        break;
                    }
                    selectedAudioRenderer = rendererIndex;
                } else if (selectedVideoRenderer != -1) {
                    enableTunneling = false;
                    break;
                } else {
                    selectedVideoRenderer = rendererIndex;
                }
            }
            rendererIndex++;
        }
        // Both operands are evaluated. The pair is written only when the loop ran to the end and
        // found one audio and one video renderer.
        if (enableTunneling & (selectedAudioRenderer == -1 || selectedVideoRenderer == -1 ? false : true)) {
            anyRendererConfiguration = new RendererConfiguration(true);
            rendererConfigurations[selectedAudioRenderer] = anyRendererConfiguration;
            rendererConfigurations[selectedVideoRenderer] = anyRendererConfiguration;
        }
    }
    /**
     * Null, empty strings and "und" all become null, so callers treat an absent and an
     * undetermined language alike. Any other value is returned unchanged, with no case or form
     * changes.
     */
    protected static String normalizeLanguage(String language) {
        return TextUtils.isEmpty(language) || TextUtils.equals(language, "und") ? null : language;
    }
    /**
     * True only when every track in the selection reports TUNNELING_SUPPORTED; a null selection
     * gives false. The index found for the selection's group is used directly into formatSupport,
     * so the group must belong to trackGroups.
     */
    private static boolean isFullySupported(int[][] formatSupport, TrackGroupArray trackGroups, ExoTrackSelection selection) {
        if (selection == null) {
            return false;
        }
        int trackGroupIndex = trackGroups.indexOf(selection.getTrackGroup());
        for (int i = 0; i < selection.length(); i++) {
            if (RendererCapabilities.getTunnelingSupport(formatSupport[trackGroupIndex][selection.getIndexInTrackGroup(i)]) != RendererCapabilities.TUNNELING_SUPPORTED) {
                return false;
            }
        }
        return true;
    }
    /**
     * Returns an adaptive definition for the first group holding at least two viable tracks, or
     * null when none does. Mixed MIME types are never allowed here. ADAPTIVE_SEAMLESS is passed as
     * the required mask, so each kept track's support value must carry that bit. Example: group 0
     * with one track is skipped, and group 1 with three tracks of which two pass gives a
     * definition of those two.
     */
    private static ExoTrackSelection.Definition selectFirstViableTracks(TrackGroupArray trackGroups, int[][] formatSupport, int withinRendererCapabilities, Parameters params) {
        for (int i = 0; i < trackGroups.length; i++) {
            TrackGroup trackGroup = trackGroups.get(i);
            int[] viableTracks = getViableTrackIndices(trackGroup, formatSupport[i], false, RendererCapabilities.ADAPTIVE_SEAMLESS);
            if (viableTracks.length > 0) {
                return new ExoTrackSelection.Definition(trackGroup, viableTracks);
            }
        }
        return null;
    }
    /**
     * Keeps the single highest VideoTrackScore among tracks that are handled or exceed
     * capabilities, across all groups. formatIndices always holds every index of the group, so
     * each score is built with isInPreferredList true, and the ranking comes down to support, then
     * pixel count, then bitrate. A track replaces the current pick only when strictly greater, so
     * among equal scores the earliest track wins. Null is returned when no track qualifies.
     */
    private static ExoTrackSelection.Definition selectBestTrack(TrackGroupArray trackGroups, int[][] formatSupport, Parameters params) {
        TrackGroup selectedTrackGroup = null;
        int selectedTrackIndex = -1;
        VideoTrackScore selectedVideoTrackScore = null;
        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            TrackGroup trackGroup = trackGroups.get(groupIndex);
            List<Integer> formatIndices = createIndexList(trackGroup);
            int[] trackGroupSupport = formatSupport[groupIndex];
            for (int j = 0; j < trackGroup.length; j++) {
                Format format = trackGroup.getFormat(j);
                // Tracks with role flag 0x4000 are never picked here.
                if ((format.roleFlags & C.ROLE_FLAG_TRICK_PLAY) == 0 && isSupported(trackGroupSupport[j], true)) {
                    VideoTrackScore trackScore = new VideoTrackScore(format, params, trackGroupSupport[j], formatIndices.contains(Integer.valueOf(j)));
                    if (selectedVideoTrackScore == null || trackScore.compareTo(selectedVideoTrackScore) > 0) {
                        selectedTrackGroup = trackGroup;
                        selectedTrackIndex = j;
                        selectedVideoTrackScore = trackScore;
                    }
                }
            }
        }
        if (selectedTrackGroup == null) {
            return null;
        }
        return new ExoTrackSelection.Definition(selectedTrackGroup, selectedTrackIndex);
    }
    /**
     * Walks backwards so that removing an entry does not shift the entries still to be visited.
     * Entries failing isSelectableTrack, with requiredTrackId compared against the sample MIME
     * type, are dropped in place.
     */
    private static void retainMatchingTracks(TrackGroup trackGroup, int[] formatSupport, int requiredRoleFlag, String requiredTrackId, List<Integer> trackIndices) {
        for (int i = trackIndices.size() - 1; i >= 0; i--) {
            int trackIndex = trackIndices.get(i).intValue();
            if (!isSelectableTrack(trackGroup.getFormat(trackIndex), requiredTrackId, formatSupport[trackIndex], requiredRoleFlag)) {
                trackIndices.remove(i);
            }
        }
    }
    /**
     * Collects the primary track plus every other track whose support is FORMAT_HANDLED, in group
     * order, then trims the group-sized buffer to the count found. Example: a four-track group
     * with primary 2, where only tracks 0 and 3 are handled, gives [0, 2, 3]. The primary is kept
     * even when its own support is not handled.
     */
    private static int[] getCompatibleTrackIndices(TrackGroup trackGroup, int[] formatSupport, int primaryTrackIndex) {
        int selectedTrackCount = 0;
        Format primaryFormat = trackGroup.getFormat(primaryTrackIndex);
        int[] compatibleTrackIndices = new int[trackGroup.length];
        for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
            if (trackIndex == primaryTrackIndex || isCompatibleTrack(trackGroup.getFormat(trackIndex), formatSupport[trackIndex], primaryFormat)) {
                int index = selectedTrackCount + 1;
                compatibleTrackIndices[selectedTrackCount] = trackIndex;
                selectedTrackCount = index;
            }
        }
        return Arrays.copyOf(compatibleTrackIndices, selectedTrackCount);
    }
    /**
     * Applies the same test as retainMatchingTracks, so the count equals how many entries a retain
     * with the same arguments would keep.
     */
    private static int countMatchingTracks(TrackGroup trackGroup, int[] formatSupport, int requiredRoleFlag, String requiredTrackId, List<Integer> trackIndices) {
        int roleMatchTrackCount = 0;
        for (int i = 0; i < trackIndices.size(); i++) {
            int trackIndex = trackIndices.get(i).intValue();
            if (isSelectableTrack(trackGroup.getFormat(trackIndex), requiredTrackId, formatSupport[trackIndex], requiredRoleFlag)) {
                roleMatchTrackCount++;
            }
        }
        return roleMatchTrackCount;
    }
    /**
     * Returns two or more track indices for adaptive playback, or an empty array. Without mixed
     * MIME adaptation, it first picks the sample MIME type with the most selectable tracks, with
     * the first type seen winning ties, then keeps only selectable tracks of that type. Example:
     * types [A, A, B], all passing, give counts A=2 and B=1, so [0, 1] is returned. With mixed
     * adaptation allowed, the type filter is skipped. If every count is zero, no track can pass
     * the retain step, so the result is empty.
     */
    private static int[] getViableTrackIndices(TrackGroup trackGroup, int[] formatSupport, boolean allowMixedMimeTypeAdaptation, int requiredRoleFlag) {
        if (trackGroup.length < 2) {
            return EMPTY_INT_ARRAY;
        }
        List<Integer> selectedTrackIndices = createIndexList(trackGroup);
        if (selectedTrackIndices.size() < 2) {
            return EMPTY_INT_ARRAY;
        }
        String selectedMimeType = null;
        if (!allowMixedMimeTypeAdaptation) {
            HashSet<String> seenMimeTypes = new HashSet<>();
            int selectedMimeTypeTrackCount = 0;
            for (int i = 0; i < selectedTrackIndices.size(); i++) {
                String sampleMimeType = trackGroup.getFormat(selectedTrackIndices.get(i).intValue()).sampleMimeType;
                if (seenMimeTypes.add(sampleMimeType)) {
                    int countForMimeType = countMatchingTracks(trackGroup, formatSupport, requiredRoleFlag, sampleMimeType, selectedTrackIndices);
                    if (countForMimeType > selectedMimeTypeTrackCount) {
                        selectedMimeType = sampleMimeType;
                        selectedMimeTypeTrackCount = countForMimeType;
                    }
                }
            }
        }
        retainMatchingTracks(trackGroup, formatSupport, requiredRoleFlag, selectedMimeType, selectedTrackIndices);
        return selectedTrackIndices.size() < 2 ? EMPTY_INT_ARRAY : Ints.toArray(selectedTrackIndices);
    }
    /**
     * Ranks how well format.language matches the query: 4 for an exact match of a non-empty query,
     * 3 when one normalized tag is a prefix of the other, 2 when the parts before the first '-'
     * agree, 0 otherwise. When either side is empty or "und", the result is 1 only if allowed and
     * the format side is the undetermined one. Examples: "en" vs "en" gives 4, "en" vs "en-US"
     * gives 3, "en-GB" vs "en-US" gives 2. The prefix test is on raw strings, so "e" vs "en" also
     * gives 3.
     */
    protected static int getLanguageScore(Format format, String language, boolean allowUndeterminedFormatLanguage) {
        if (!TextUtils.isEmpty(language) && language.equals(format.language)) {
            return 4;
        }
        String normalizedQueryLanguage = normalizeLanguage(language);
        String normalizedFormatLanguage = normalizeLanguage(format.language);
        if (normalizedFormatLanguage == null || normalizedQueryLanguage == null) {
            return (allowUndeterminedFormatLanguage && normalizedFormatLanguage == null) ? 1 : 0;
        } else if (normalizedFormatLanguage.startsWith(normalizedQueryLanguage) || normalizedQueryLanguage.startsWith(normalizedFormatLanguage)) {
            return 3;
        } else {
            if (Util.split(normalizedFormatLanguage, "-")[0].equals(Util.split(normalizedQueryLanguage, "-")[0])) {
                return 2;
            }
            return 0;
        }
    }
    /**
     * Returns a fresh mutable list of 0 to length-1, since callers remove entries from it.
     */
    private static List<Integer> createIndexList(TrackGroup trackGroup) {
        List<Integer> indices = new ArrayList<>(trackGroup.length);
        for (int i = 0; i < trackGroup.length; i++) {
            indices.add(Integer.valueOf(i));
        }
        return indices;
    }
    /**
     * Masks off the non-format bits first. FORMAT_HANDLED always passes, and
     * FORMAT_EXCEEDS_CAPABILITIES passes only when allowExceedsCapabilities is true.
     */
    protected static boolean isSupported(int formatSupport, boolean allowExceedsCapabilities) {
        int maskedSupport = RendererCapabilities.getFormatSupport(formatSupport);
        return maskedSupport == C.FORMAT_HANDLED || (allowExceedsCapabilities && maskedSupport == C.FORMAT_EXCEEDS_CAPABILITIES);
    }
    /**
     * Decided by trackSupport alone: true only for FORMAT_HANDLED, whatever the two formats hold.
     */
    private static boolean isCompatibleTrack(Format format, int trackSupport, Format primaryFormat) {
        return isSupported(trackSupport, false);
    }
    /**
     * A track passes only when all four hold: it lacks the trick-play role flag, it is
     * FORMAT_HANDLED, its support value shares at least one bit with requiredRoleFlag, and, when
     * the string argument is non-null, its sampleMimeType equals that string. Callers pass a MIME
     * type in that argument.
     */
    private static boolean isSelectableTrack(Format format, String language, int trackSupport, int requiredRoleFlag) {
        return (format.roleFlags & C.ROLE_FLAG_TRICK_PLAY) == 0 && isSupported(trackSupport, false) && (trackSupport & requiredRoleFlag) != 0 && (language == null || Util.areEqual(format.sampleMimeType, language));
    }
    /**
     * Uses an AdaptiveTrackSelection factory, so definitions with several tracks become adaptive
     * selections.
     */
    public DefaultTrackSelector(Context context) {
        this(context, new AdaptiveTrackSelection.Factory());
    }
    /**
     * Builds the starting parameters from the context defaults.
     */
    public DefaultTrackSelector(Context context, ExoTrackSelection.Factory trackSelectionFactory) {
        this(Parameters.getDefaults(context), trackSelectionFactory);
    }
    /**
     * The given parameters become the first value of the reference that selectTracks reads.
     */
    public DefaultTrackSelector(Parameters parameters, ExoTrackSelection.Factory trackSelectionFactory) {
        this.trackSelectionFactory = trackSelectionFactory;
        this.parametersReference = new AtomicReference<>(parameters);
    }
    /**
     * Fills one definition per renderer in three passes whose order matters: text needs the
     * language of the chosen audio track. Only the first video renderer that yields a definition
     * gets one. For audio and text, a later winner clears the earlier slot, so at most one
     * renderer of each of these types ends up with a definition. Renderers of any other type each
     * get an independent selectGenericTrack result. A slot left null means no selection for that
     * renderer.
     */
    protected ExoTrackSelection.Definition[] selectTrackDefinitions(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int[][][] rendererFormatSupports, int[] mixedMimeTypeSupports, Parameters params) {
        boolean sawVideoRendererWithSingleTrack = false;
        int rendererCount = mappedTrackInfo.getRendererCount();
        ExoTrackSelection.Definition[] definitions = new ExoTrackSelection.Definition[rendererCount];
        for (int i = 0; i < rendererCount; i++) {
            if (C.TRACK_TYPE_VIDEO == mappedTrackInfo.getRendererType(i)) {
                if (!sawVideoRendererWithSingleTrack) {
                    definitions[i] = selectFirstOrBest(mappedTrackInfo.getTrackGroups(i), rendererFormatSupports[i], mixedMimeTypeSupports[i], params, true);
                    // Set only on a non-null result, so a video renderer with no usable track lets
                    // the next video renderer try.
                    sawVideoRendererWithSingleTrack = definitions[i] != null;
                }
                int trackGroupCount = mappedTrackInfo.getTrackGroups(i).length;
            }
        }
        String selectedAudioLanguage = null;
        int selectedAudioRendererIndex = -1;
        int rendererIndex = 0;
        while (true) {
            if (rendererIndex >= rendererCount) {
                break;
            }
            if (C.TRACK_TYPE_AUDIO == mappedTrackInfo.getRendererType(rendererIndex)) {
                ExoTrackSelection.Definition definition = selectAudioTrack(mappedTrackInfo.getTrackGroups(rendererIndex), rendererFormatSupports[rendererIndex], mixedMimeTypeSupports[rendererIndex], params, true);
                if (definition != null) {
                    // Every audio renderer with a result replaces the earlier one, so the last
                    // such renderer keeps its selection.
                    if (selectedAudioRendererIndex != -1) {
                        definitions[selectedAudioRendererIndex] = null;
                    }
                    definitions[rendererIndex] = definition;
                    selectedAudioRendererIndex = rendererIndex;
                    // The first chosen track's language is passed on to text scoring as the
                    // preferred language. It stays null when no audio renderer produced a
                    // definition.
                    selectedAudioLanguage = definition.group.getFormat(definition.tracks[0]).language;
                }
            }
            rendererIndex++;
        }
        AudioTrackScore selectedTrackScore = null;
        int selectedTextRendererIndex = -1;
        rendererIndex = 0;
        while (true) {
            if (rendererIndex >= rendererCount) {
                break;
            }
            int rendererType = mappedTrackInfo.getRendererType(rendererIndex);
            if (rendererType != C.TRACK_TYPE_AUDIO && rendererType != C.TRACK_TYPE_VIDEO) {
                if (rendererType != C.TRACK_TYPE_TEXT) {
                    definitions[rendererIndex] = selectGenericTrack(rendererType, mappedTrackInfo.getTrackGroups(rendererIndex), rendererFormatSupports[rendererIndex], params);
                } else {
                    Pair<ExoTrackSelection.Definition, AudioTrackScore> definitionAndScore = selectTextTrack(mappedTrackInfo.getTrackGroups(rendererIndex), rendererFormatSupports[rendererIndex], params, selectedAudioLanguage);
                    // Text renderers compete by their best track's score. Strictly greater is
                    // needed, so on ties the earlier renderer keeps the selection, and a later
                    // winner clears the earlier slot.
                    if (definitionAndScore != null && (selectedTrackScore == null || definitionAndScore.second.compareTo(selectedTrackScore) > 0)) {
                        if (selectedTextRendererIndex != -1) {
                            definitions[selectedTextRendererIndex] = null;
                        }
                        definitions[rendererIndex] = definitionAndScore.first;
                        selectedTrackScore = definitionAndScore.second;
                        selectedTextRendererIndex = rendererIndex;
                    }
                }
            }
            rendererIndex++;
        }
        return definitions;
    }
    /**
     * Picks one audio group, judged by its first track, using one of three rules. With
     * preferredRendererIndex 0 or more, the group at that position among non-empty groups is
     * chosen and the search stops; a position past the end returns null. With preferred languages,
     * the first language match is taken, the first default match overrides it, and a forced match
     * ends the search. With no preferences, the first group is taken, the first default overrides
     * it, and a forced track ends the search. The result is widened to compatible tracks when
     * adaptive selection is allowed.
     */
    protected ExoTrackSelection.Definition selectAudioTrack(TrackGroupArray groups, int[][] formatSupport, int mixedMimeTypeSupport, Parameters params, boolean allowAdaptiveSelections) {
        int selectedTrackIndex = -1;
        int selectedGroupIndex = -1;
        // Counts the looked-at tracks over all groups, to match params.preferredRendererIndex.
        int overallTrackIndex = 0;
        boolean seenDefaultTrack = false;
        boolean selectionFinal = false;
        boolean seenTrackWithLanguage = false;
        int groupIndex = 0;
        while (true) {
            if (groupIndex >= groups.length) {
                break;
            }
            TrackGroup trackGroup = groups.get(groupIndex);
            int[] trackFormatSupport = formatSupport[groupIndex];
            int trackIndex = 0;
            // Only the first track of each group is looked at.
            while (true) {
                // Empty groups skip the body entirely, so they neither count towards
                // overallTrackIndex nor become candidates.
                if (trackIndex >= (trackGroup.length > 0 ? 1 : 0)) {
                    break;
                }
                Format format = trackGroup.getFormat(trackIndex);
                boolean isDefault = (format.selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0;
                boolean isForced = (format.selectionFlags & C.SELECTION_FLAG_FORCED) != 0;
                if (params.preferredRendererIndex >= 0) {
                    if (overallTrackIndex == params.preferredRendererIndex) {
                        selectedGroupIndex = groupIndex;
                        selectedTrackIndex = trackIndex;
                        selectionFinal = true;
                        break;
                    }
                } else if (params.preferredAudioLanguages.size() > 0) {
                    // Languages are tried in list order, but the break after the first matching
                    // language means only whether the track matches any of them counts, not which
                    // one.
                    for (int i = 0; i < params.preferredAudioLanguages.size(); i++) {
                        if (getLanguageScore(format, params.preferredAudioLanguages.get(i), false) > 0) {
                            if (!seenTrackWithLanguage) {
                                selectedGroupIndex = groupIndex;
                                selectedTrackIndex = trackIndex;
                                seenTrackWithLanguage = true;
                            }
                            if (isForced) {
                                selectedGroupIndex = groupIndex;
                                selectedTrackIndex = trackIndex;
                                selectionFinal = true;
                            } else if (!seenDefaultTrack && isDefault) {
                                selectedGroupIndex = groupIndex;
                                selectedTrackIndex = trackIndex;
                                seenDefaultTrack = true;
                            }
                            break;
                        }
                        // A non-matching track still becomes the fallback when nothing is selected
                        // yet, so the first group stands in until a language match replaces it.
                        // Example: preferences [de] and groups en, de, then de with the default
                        // flag select en, then the first de, then the default de.
                        if (selectedTrackIndex == -1) {
                            selectedGroupIndex = groupIndex;
                            selectedTrackIndex = trackIndex;
                        }
                    }
                } else {
                    if (selectedTrackIndex == -1) {
                        selectedGroupIndex = groupIndex;
                        selectedTrackIndex = trackIndex;
                    }
                    if (isForced) {
                        selectedGroupIndex = groupIndex;
                        selectedTrackIndex = trackIndex;
                        selectionFinal = true;
                    } else if (!seenDefaultTrack && isDefault) {
                        selectedGroupIndex = groupIndex;
                        selectedTrackIndex = trackIndex;
                        seenDefaultTrack = true;
                    }
                    break;
                }
                overallTrackIndex++;
                trackIndex++;
            }
            // Set by a positional match or a forced track; either stops the scan of later groups.
            if (selectionFinal) {
                break;
            }
            groupIndex++;
        }
        if (selectedGroupIndex == -1) {
            return null;
        }
        TrackGroup selectedGroup = groups.get(selectedGroupIndex);
        ExoTrackSelection.Definition definition = null;
        // Adaptive tracks are the chosen track plus the handled tracks of its group. If only one
        // track results, it falls back to the single-track definition. Example: tracks [0, 1, 2]
        // with 0 chosen and 1 and 2 handled give [0, 1, 2].
        if (allowAdaptiveSelections) {
            int[] adaptiveTracks = getCompatibleTrackIndices(selectedGroup, formatSupport[selectedGroupIndex], selectedTrackIndex);
            if (adaptiveTracks.length > 1) {
                definition = new ExoTrackSelection.Definition(selectedGroup, adaptiveTracks);
            }
        }
        return definition == null ? new ExoTrackSelection.Definition(selectedGroup, selectedTrackIndex) : definition;
    }
    /**
     * Ranks every track that is handled or exceeds capabilities: handled beats exceeding, and then
     * a default flag wins. A later track must score strictly higher to replace the pick, so the
     * earliest of equal tracks is kept. Example: an exceeding default track loses to a handled
     * non-default one. Returns null when no track qualifies.
     */
    protected ExoTrackSelection.Definition selectGenericTrack(int state, TrackGroupArray groups, int[][] formatSupport, Parameters params) {
        TrackSupportScore selectedTrackScore = null;
        TrackGroup selectedGroup = null;
        int selectedTrackIndex = 0;
        for (int groupIndex = 0; groupIndex < groups.length; groupIndex++) {
            TrackGroup trackGroup = groups.get(groupIndex);
            int[] trackFormatSupport = formatSupport[groupIndex];
            for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                if (isSupported(trackFormatSupport[trackIndex], true)) {
                    TrackSupportScore score = new TrackSupportScore(trackGroup.getFormat(trackIndex), trackFormatSupport[trackIndex]);
                    if (selectedTrackScore == null || score.compareTo(selectedTrackScore) > 0) {
                        selectedGroup = trackGroup;
                        selectedTrackIndex = trackIndex;
                        selectedTrackScore = score;
                    }
                }
            }
        }
        if (selectedGroup == null) {
            return null;
        }
        return new ExoTrackSelection.Definition(selectedGroup, selectedTrackIndex);
    }
    /**
     * Scores every supported text track against the parameters and the chosen audio language. With
     * preferredTrackIndex 0 or more, the position counts every track of every group in order,
     * including unsupported ones. That track is taken only if supported; otherwise null results.
     * Example: group sizes [2, 3] and index 3 pick group 1, track 1. With other values except -2,
     * the highest-scoring selectable track wins, and only a strictly greater score replaces the
     * current pick.
     */
    protected Pair<ExoTrackSelection.Definition, AudioTrackScore> selectTextTrack(TrackGroupArray groups, int[][] formatSupport, Parameters params, String selectedAudioLanguage) {
        TrackGroup firstSelectedGroup = null;
        int firstSelectedTrackIndex = -1;
        AudioTrackScore firstSelectedTrackScore = null;
        boolean seenTrackWithRoleFlags = false;
        // Counts tracks over all groups, to match params.preferredTrackIndex.
        int overallTrackIndex = 0;
        int groupIndex = 0;
        while (true) {
            if (groupIndex >= groups.length) {
                break;
            }
            TrackGroup trackGroup = groups.get(groupIndex);
            int[] trackFormatSupport = formatSupport[groupIndex];
            int trackIndex = 0;
            while (true) {
                if (trackIndex >= trackGroup.length) {
                    break;
                }
                if (isSupported(trackFormatSupport[trackIndex], true)) {
                    AudioTrackScore textTrackScore = new AudioTrackScore(trackGroup.getFormat(trackIndex), params, trackFormatSupport[trackIndex], selectedAudioLanguage);
                    if (params.preferredTrackIndex >= 0) {
                        if (overallTrackIndex == params.preferredTrackIndex) {
                            firstSelectedGroup = trackGroup;
                            firstSelectedTrackIndex = trackIndex;
                            firstSelectedTrackScore = textTrackScore;
                            seenTrackWithRoleFlags = true;
                            break;
                        }
                    } else if (params.preferredTrackIndex != -2 && textTrackScore.isSelectable && (firstSelectedTrackScore == null || textTrackScore.compareTo(firstSelectedTrackScore) > 0)) {
                        firstSelectedGroup = trackGroup;
                        firstSelectedTrackIndex = trackIndex;
                        firstSelectedTrackScore = textTrackScore;
                        seenTrackWithRoleFlags = true;
                    }
                }
                overallTrackIndex++;
                trackIndex++;
            }
            // Only a pick by preferredTrackIndex ends the search; a score-based pick goes on to
            // compare the tracks of later groups.
            if (seenTrackWithRoleFlags && params.preferredTrackIndex >= 0) {
                break;
            }
            groupIndex++;
        }
        if (firstSelectedGroup == null) {
            return null;
        }
        // The score is returned with the definition so selectTrackDefinitions can compare text
        // renderers with each other.
        return Pair.create(new ExoTrackSelection.Definition(firstSelectedGroup, firstSelectedTrackIndex), Assertions.checkNotNull(firstSelectedTrackScore));
    }
    /**
     * Prefers an adaptive definition from the first group with two or more viable tracks, and
     * falls back to the single best track by VideoTrackScore. With allowAdaptiveSelections false,
     * only the single best track is considered.
     */
    protected ExoTrackSelection.Definition selectFirstOrBest(TrackGroupArray groups, int[][] formatSupport, int mixedMimeTypeSupport, Parameters params, boolean allowAdaptiveSelections) {
        ExoTrackSelection.Definition selectedDefinition = null;
        if (allowAdaptiveSelections) {
            selectedDefinition = selectFirstViableTracks(groups, formatSupport, mixedMimeTypeSupport, params);
        }
        return selectedDefinition == null ? selectBestTrack(groups, formatSupport, params) : selectedDefinition;
    }
    public void setParameters(Parameters params) {
        Assertions.checkNotNull(params);
        // getAndSet returns the previous parameters, so invalidate runs only when the new value
        // differs by equals; storing an equal value causes no reselection.
        if (!this.parametersReference.getAndSet(params).equals(params)) {
            invalidate();
        }
    }
    public Parameters getSelectorParameters() {
        return this.parametersReference.get();
    }
    @Override
    protected final Pair<RendererConfiguration[], ExoTrackSelection[]> selectTracks(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int[][][] rendererFormatSupports, int[] mixedMimeTypeAdaptationSupports, MediaSource.MediaPeriodId periodId, Timeline timeline) {
        // One snapshot is taken, so the whole pass sees consistent settings even if setParameters
        // runs meanwhile.
        Parameters params = this.parametersReference.get();
        int rendererCount = mappedTrackInfo.getRendererCount();
        ExoTrackSelection.Definition[] definitions = selectTrackDefinitions(mappedTrackInfo, rendererFormatSupports, mixedMimeTypeAdaptationSupports, params);
        for (int i = 0; i < rendererCount; i++) {
            mappedTrackInfo.getTrackGroups(i);
        }
        ExoTrackSelection[] trackSelections = this.trackSelectionFactory.createTrackSelections(definitions, getBandwidthMeter(), periodId, timeline);
        RendererConfiguration[] rendererConfigurations = new RendererConfiguration[rendererCount];
        for (int i = 0; i < rendererCount; i++) {
            // A renderer gets RendererConfiguration.DEFAULT when it has a selection or is of
            // TRACK_TYPE_NONE. Otherwise it gets null, which ExoPlayer treats as disabling that
            // renderer.
            rendererConfigurations[i] = (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_NONE || trackSelections[i] != null) ? RendererConfiguration.DEFAULT : null;
        }
        // Runs after the default configurations exist, since it may overwrite the audio and video
        // slots with a shared tunneling configuration.
        if (params.tunnelingEnabled) {
            enableTunnelingPair(mappedTrackInfo, rendererFormatSupports, rendererConfigurations, trackSelections);
        }
        return Pair.create(rendererConfigurations, trackSelections);
    }
    /**
     * Ranks video tracks for selectBestTrack, where a greater score wins. The chain checks
     * FORMAT_HANDLED support, then the two list flags, then a constant and a no-op step that never
     * decide, then pixel count and finally bitrate. Example: two handled tracks of 1280x720 and
     * 1920x1080 pick 1080, while two tracks that only exceed capabilities pick 720.
     */
    protected static final class VideoTrackScore implements Comparable<VideoTrackScore> {
        private final boolean isSupported;
        private final Parameters parameters;
        public final boolean isInPreferredList;
        private final boolean wasInPreferredList;
        private final int bitrate;
        private final int pixelCount;
        private final int maxValue;
        public VideoTrackScore(Format format, Parameters parameters, int trackScore, boolean isInPreferredList) {
            this.parameters = parameters;
            this.isInPreferredList = isInPreferredList;
            this.wasInPreferredList = isInPreferredList;
            this.isSupported = isSupported(trackScore, false);
            this.bitrate = format.bitrate;
            this.pixelCount = format.getPixelCount();
            // Every instance holds the same value, so the chain step comparing it never decides.
            this.maxValue = Integer.MAX_VALUE;
        }
        @Override
        public int compareTo(VideoTrackScore other) {
            // Ascending for a handled track in the list, descending otherwise. Earlier chain steps
            // make both scores share isSupported and isInPreferredList before this step can
            // decide, so the result is the same from either side. An unknown value of -1 ranks
            // lowest when ascending and highest when descending.
            Ordering<Integer> qualityOrdering = (this.isInPreferredList && this.isSupported) ? UNSET_LAST_ORDERING : UNSET_LAST_ORDERING.reverse();
            return ComparisonChain.start().compareFalseFirst(this.isSupported, other.isSupported).compareFalseFirst(this.isInPreferredList, other.isInPreferredList).compareFalseFirst(this.wasInPreferredList, other.wasInPreferredList).compare(this.maxValue, other.maxValue, Ordering.natural().reverse()).compare(this.bitrate, other.bitrate, NO_OP_ORDERING).compare(this.pixelCount, other.pixelCount, qualityOrdering).compare(this.bitrate, other.bitrate, qualityOrdering).result();
        }
    }
    /**
     * Ranks text tracks for selectTextTrack and for comparing text renderers; a greater score
     * wins.
     */
    protected static final class AudioTrackScore implements Comparable<AudioTrackScore> {
        public final boolean isSelectable;
        private final boolean isSupported;
        private final boolean isDefault;
        private final boolean isForced;
        private final int languageScore;
        private final int preferredLanguageScore;
        private final int firstMatchIndex;
        private final int roleFlagMatchCount;
        private final boolean hasAccessibilityFlags;
        public AudioTrackScore(Format format, Parameters parameters, int trackScore, String preferredLanguage) {
            this.isSupported = isSupported(trackScore, false);
            // Flags listed in disabledTextTrackSelectionFlags are cleared before default and
            // forced are read, so a disabled flag counts as absent everywhere in the score.
            int maskedSelectionFlags = format.selectionFlags & (~parameters.disabledTextTrackSelectionFlags);
            this.isDefault = (maskedSelectionFlags & C.SELECTION_FLAG_DEFAULT) != 0;
            this.isForced = (maskedSelectionFlags & C.SELECTION_FLAG_FORCED) != 0;
            int bestLanguageScore = 0;
            int bestLanguageIndex = Integer.MAX_VALUE;
            // An empty preference list becomes a single empty query. It can score only 1, and only
            // when selectUndeterminedTextLanguage is set and the track language is undetermined.
            ImmutableList<String> preferredLanguages = parameters.preferredTextLanguages.isEmpty() ? ImmutableList.of("") : parameters.preferredTextLanguages;
            int i = 0;
            while (true) {
                if (i >= preferredLanguages.size()) {
                    break;
                }
                // The first language with any match sets both index and score, even if a later
                // language would score higher. Example: preferences [fr, en] and a track in en-US
                // give index 1 and score 3.
                int score = getLanguageScore(format, preferredLanguages.get(i), parameters.selectUndeterminedTextLanguage);
                if (score > 0) {
                    bestLanguageIndex = i;
                    bestLanguageScore = score;
                    break;
                }
                i++;
            }
            this.firstMatchIndex = bestLanguageIndex;
            this.languageScore = bestLanguageScore;
            // Counts the role bits the track shares with preferredTextRoleFlags; more shared bits
            // rank higher.
            this.roleFlagMatchCount = Integer.bitCount(format.roleFlags & parameters.preferredTextRoleFlags);
            this.hasAccessibilityFlags = (format.roleFlags & 1088) != 0;
            // Compares the track with the selected audio language. An undetermined track language
            // scores 1 only when that audio language is itself null, empty or undetermined.
            this.preferredLanguageScore = getLanguageScore(format, preferredLanguage, normalizeLanguage(preferredLanguage) == null);
            // A track is selectable when it matches a preferred language, matches a preferred role
            // while no languages are set, carries the default flag, or is forced and matches the
            // audio language.
            this.isSelectable = this.languageScore > 0 || (parameters.preferredTextLanguages.isEmpty() && this.roleFlagMatchCount > 0) || this.isDefault || (this.isForced && this.preferredLanguageScore > 0);
        }
        @Override
        public int compareTo(AudioTrackScore other) {
            // Steps in order: handled support, then earlier preferred language (lower index wins,
            // and no match ranks last through MAX_VALUE), then language score, role matches and
            // the default flag. Next comes forced, which wins when no preferred language matched
            // and loses otherwise. The last step is the match with the audio language.
            ComparisonChain chain = ComparisonChain.start().compareFalseFirst(this.isSupported, other.isSupported).compare(this.firstMatchIndex, other.firstMatchIndex, Ordering.natural().reverse()).compare(this.languageScore, other.languageScore).compare(this.roleFlagMatchCount, other.roleFlagMatchCount).compareFalseFirst(this.isDefault, other.isDefault).compare(this.isForced, other.isForced, this.languageScore == 0 ? Ordering.natural() : Ordering.natural().reverse()).compare(this.preferredLanguageScore, other.preferredLanguageScore);
            // Only when no preferred role matched, a track with any bit of this mask ranks lower,
            // since compareTrueFirst orders true below false.
            if (this.roleFlagMatchCount == 0) {
                chain = chain.compareTrueFirst(this.hasAccessibilityFlags, other.hasAccessibilityFlags);
            }
            return chain.result();
        }
    }
    /**
     * Ranks generic tracks: a FORMAT_HANDLED track beats one that only exceeds capabilities, and
     * then a default track beats a non-default one. All else ties.
     */
    protected static final class TrackSupportScore implements Comparable<TrackSupportScore> {
        private final boolean isSupported;
        private final boolean isDefault;
        public TrackSupportScore(Format format, int trackScoreSupport) {
            this.isDefault = (format.selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0;
            this.isSupported = isSupported(trackScoreSupport, false);
        }
        @Override
        public int compareTo(TrackSupportScore other) {
            return ComparisonChain.start().compareFalseFirst(this.isSupported, other.isSupported).compareFalseFirst(this.isDefault, other.isDefault).result();
        }
    }
    /**
     * Adds tunneling and the two positional indices to the inherited preferences. The Parcel
     * constructor reads fields in the order writeToParcel writes them, inherited fields first, so
     * both must change together.
     */
    public static final class Parameters extends TrackPreferences {
        public static final Parcelable.Creator<Parameters> CREATOR = new Parcelable.Creator<Parameters>() {
            @Override
            public Parameters createFromParcel(Parcel in) {
                return new Parameters(in);
            }
            @Override
            public Parameters[] newArray(int size) {
                return new Parameters[size];
            }
        };
        /**
         * Built with the deprecated no-context Builder, so its three own fields take the
         * resetFields values.
         */
        public static final Parameters DEFAULT = new Builder().build();
        /**
         * Used by selectAudioTrack as a position among the first tracks of non-empty audio groups.
         * A negative value leaves the choice to languages and flags.
         */
        public final int preferredRendererIndex;
        /**
         * Used by selectTextTrack as a position counted over every text track of every group.
         */
        public final int preferredTrackIndex;
        /**
         * When true, selectTracks tries to give one audio renderer and one video renderer a
         * tunneling configuration.
         */
        public final boolean tunnelingEnabled;
        Parameters(ImmutableList<String> preferredAudioLanguages, int preferredAudioRoleFlags, ImmutableList<String> preferredTextLanguages, int preferredTextRoleFlags, boolean selectUndeterminedTextLanguage, int disabledTextTrackSelectionFlags, boolean tunnelingEnabled, int preferredRendererIndex, int preferredTrackIndex) {
            super(preferredAudioLanguages, preferredAudioRoleFlags, preferredTextLanguages, preferredTextRoleFlags, selectUndeterminedTextLanguage, disabledTextTrackSelectionFlags);
            this.tunnelingEnabled = tunnelingEnabled;
            this.preferredRendererIndex = preferredRendererIndex;
            this.preferredTrackIndex = preferredTrackIndex;
        }
        Parameters(Parcel in) {
            super(in);
            this.tunnelingEnabled = Util.readBoolean(in);
            this.preferredRendererIndex = in.readInt();
            this.preferredTrackIndex = in.readInt();
        }
        public static Parameters getDefaults(Context context) {
            return new Builder(context).build();
        }
        public Builder buildUpon() {
            return new Builder(this);
        }
        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // Requires the exact class, then compares the inherited fields and the three added
            // ones.
            if (obj == null || Parameters.class != obj.getClass()) {
                return false;
            }
            Parameters other = (Parameters) obj;
            return super.equals(obj) && this.preferredRendererIndex == other.preferredRendererIndex && this.preferredTrackIndex == other.preferredTrackIndex && this.tunnelingEnabled == other.tunnelingEnabled;
        }
        @Override
        public int hashCode() {
            // Folds the three added fields into the inherited hash with multiplier 31, matching
            // the fields equals compares.
            return (31 * ((31 * ((31 * super.hashCode()) + (this.tunnelingEnabled ? 1 : 0))) + this.preferredRendererIndex)) + this.preferredTrackIndex;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            Util.writeBoolean(dest, this.tunnelingEnabled);
            dest.writeInt(this.preferredRendererIndex);
            dest.writeInt(this.preferredTrackIndex);
        }
    }
    /**
     * Collects values for Parameters. Each setter returns the builder for chaining, and build
     * copies the current values.
     */
    public static final class Builder extends TrackPreferences.TrackPreferencesBuilder {
        boolean tunnelingEnabled;
        private int preferredRendererIndex;
        private int preferredTrackIndex;
        @Deprecated
        public Builder() {
            resetFields();
        }
        public Builder(Context context) {
            super(context);
            resetFields();
        }
        /**
         * Used by buildUpon: the inherited preferences go to the superclass constructor, and the
         * three added fields are copied here.
         */
        private Builder(Parameters initialValues) {
            super(initialValues);
            this.preferredRendererIndex = initialValues.preferredRendererIndex;
            this.preferredTrackIndex = initialValues.preferredTrackIndex;
            this.tunnelingEnabled = initialValues.tunnelingEnabled;
        }
        /**
         * -1 for both indices means no positional choice, so selectAudioTrack uses languages and
         * flags and selectTextTrack scores tracks. A preferredTrackIndex of -2 makes
         * selectTextTrack choose nothing.
         */
        private void resetFields() {
            this.tunnelingEnabled = false;
            this.preferredRendererIndex = -1;
            this.preferredTrackIndex = -1;
        }
        @Override
        public Parameters build() {
            // Arguments follow the Parameters constructor order. A new field must be added here,
            // in that constructor, in the Parcel read and write, and in equals and hashCode.
            return new Parameters(this.preferredAudioLanguages, this.preferredAudioRoleFlags, this.preferredTextLanguages, this.preferredTextRoleFlags, this.selectUndeterminedTextLanguage, this.disabledTextTrackSelectionFlags, this.tunnelingEnabled, this.preferredRendererIndex, this.preferredTrackIndex);
        }
        /**
         * A value of 0 or more makes selectAudioTrack pick by position instead of by language and
         * flags.
         */
        public Builder setPreferredRendererIndex(int preferredRendererIndex) {
            this.preferredRendererIndex = preferredRendererIndex;
            return this;
        }
        /**
         * A value of 0 or more makes selectTextTrack pick by position over all groups.
         */
        public Builder setPreferredTrackIndex(int preferredTrackIndex) {
            this.preferredTrackIndex = preferredTrackIndex;
            return this;
        }
        /**
         * These overrides only narrow the return type to this Builder, so chained calls can go on
         * to the setters declared here.
         */
        @Override
        public Builder setPreferredAudioLanguage(String preferredAudioLanguage) {
            super.setPreferredAudioLanguage(preferredAudioLanguage);
            return this;
        }
        @Override
        public Builder setPreferredAudioLanguages(String... preferredAudioLanguages) {
            super.setPreferredAudioLanguages(preferredAudioLanguages);
            return this;
        }
        @Override
        public Builder setPreferredTextLanguage(String preferredTextLanguage) {
            super.setPreferredTextLanguage(preferredTextLanguage);
            return this;
        }
        @Override
        public Builder setFromCaptioningManager(Context context) {
            super.setFromCaptioningManager(context);
            return this;
        }
        @Override
        public Builder setPreferredTextLanguages(String... preferredTextLanguages) {
            super.setPreferredTextLanguages(preferredTextLanguages);
            return this;
        }
        /**
         * Read by selectTracks on each pass. Tunneling still needs exactly one fully supported
         * audio renderer and one fully supported video renderer.
         */
        public Builder setTunnelingEnabled(boolean tunnelingEnabled) {
            this.tunnelingEnabled = tunnelingEnabled;
            return this;
        }
    }
    /**
     * Turns each pass's definitions into track selections.
     */
    private final ExoTrackSelection.Factory trackSelectionFactory;
    /**
     * Holds the current parameters: setParameters swaps the value and selectTracks reads it once
     * per pass.
     */
    private final AtomicReference<Parameters> parametersReference;
}
