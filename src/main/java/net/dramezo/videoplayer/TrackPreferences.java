/*
 * Holds immutable audio and text track preferences: preferred languages, role flags, whether an
 * undetermined text language is selected, and disabled text selection flags. Values are set on
 * TrackPreferencesBuilder, which normalizes language codes through ExoPlayer's Util and can take
 * text preferences from the system captioning settings; build() then freezes them. Instances
 * compare and hash by all six fields and can be sent through a Parcel. writeToParcel and the
 * Parcel constructor must keep the same field order.
 */
package net.dramezo.videoplayer;

import android.content.Context;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.accessibility.CaptioningManager;

import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Locale;

import com.google.common.collect.ImmutableList;

public class TrackPreferences implements Parcelable {

    /**
     * Fields start as empty lists, zero flags and false, and each setter returns the builder for
     * chaining.
     */
    public static class TrackPreferencesBuilder {
        ImmutableList<String> preferredAudioLanguages;
        int preferredAudioRoleFlags;
        ImmutableList<String> preferredTextLanguages;
        int preferredTextRoleFlags;
        boolean selectUndeterminedTextLanguage;
        int disabledTextTrackSelectionFlags;

        @Deprecated
        public TrackPreferencesBuilder() {
            preferredAudioLanguages = ImmutableList.of();
            preferredAudioRoleFlags = 0;
            preferredTextLanguages = ImmutableList.of();
            preferredTextRoleFlags = 0;
            selectUndeterminedTextLanguage = false;
            disabledTextTrackSelectionFlags = 0;
        }

        /**
         * Starts from the empty defaults, then applies the system caption preferences when
         * captions are enabled.
         */
        public TrackPreferencesBuilder(Context context) {
            this();
            setFromCaptioningManager(context);
        }

        /**
         * The lists are ImmutableList and setters replace them rather than change them, so edits
         * to this builder never reach the source instance.
         */
        TrackPreferencesBuilder(TrackPreferences parameters) {
            preferredAudioLanguages = parameters.preferredAudioLanguages;
            preferredAudioRoleFlags = parameters.preferredAudioRoleFlags;
            preferredTextLanguages = parameters.preferredTextLanguages;
            preferredTextRoleFlags = parameters.preferredTextRoleFlags;
            selectUndeterminedTextLanguage = parameters.selectUndeterminedTextLanguage;
            disabledTextTrackSelectionFlags = parameters.disabledTextTrackSelectionFlags;
        }

        /**
         * Each call makes a new instance from the current values, and the builder stays usable
         * afterwards.
         */
        public TrackPreferences build() {
            return new TrackPreferences(
                    preferredAudioLanguages,
                    preferredAudioRoleFlags,
                    preferredTextLanguages,
                    preferredTextRoleFlags,
                    selectUndeterminedTextLanguage,
                    disabledTextTrackSelectionFlags);
        }

        public TrackPreferencesBuilder setPreferredAudioLanguage(String preferredAudioLanguage) {
            // null clears the preference to an empty list; a code becomes a one-element list.
            return preferredAudioLanguage == null
                    ? setPreferredAudioLanguages()
                    : setPreferredAudioLanguages(preferredAudioLanguage);
        }

        /**
         * Each language passes through Util.normalizeLanguageCode and is kept in the given order.
         * Calling with no arguments yields an empty list.
         */
        public TrackPreferencesBuilder setPreferredAudioLanguages(String... preferredAudioLanguages) {
            ImmutableList.Builder<String> audioLanguages = ImmutableList.builder();
            // checkNotNull throws NullPointerException for a null array or any null element; the
            // field is assigned only after the loop, so a throw leaves the earlier list in place.
            for (String language : com.google.android.exoplayer2.util.Assertions.checkNotNull(preferredAudioLanguages)) {
                audioLanguages.add(Util.normalizeLanguageCode(com.google.android.exoplayer2.util.Assertions.checkNotNull(language)));
            }
            this.preferredAudioLanguages = audioLanguages.build();
            return this;
        }

        public TrackPreferencesBuilder setPreferredTextLanguage(String preferredTextLanguage) {
            // null clears the preference to an empty list; a code becomes a one-element list.
            return preferredTextLanguage == null
                    ? setPreferredTextLanguages()
                    : setPreferredTextLanguages(preferredTextLanguage);
        }

        public TrackPreferencesBuilder setPreferredTextLanguages(String... preferredTextLanguages) {
            ImmutableList.Builder<String> textLanguagesBuilder = ImmutableList.builder();
            // Same rules as for audio: each code is normalized, order is kept, and a null array or
            // element throws before the field changes.
            for (String language : com.google.android.exoplayer2.util.Assertions.checkNotNull(preferredTextLanguages)) {
                textLanguagesBuilder.add(Util.normalizeLanguageCode(com.google.android.exoplayer2.util.Assertions.checkNotNull(language)));
            }
            this.preferredTextLanguages = textLanguagesBuilder.build();
            return this;
        }

        /**
         * Does nothing when Util.SDK_INT is below 19.
         */
        public TrackPreferencesBuilder setFromCaptioningManager(Context context) {
            if (Util.SDK_INT >= 19) {
                applyCaptioningSettings(context);
            }
            return this;
        }

        private void applyCaptioningSettings(Context context) {
            // Below API 23, a thread without a Looper returns here with no change.
            if (Util.SDK_INT < 23 && Looper.myLooper() == null) {
                return;
            }
            CaptioningManager captioningManager =
                    (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
            // Changes are made only when a manager exists and captions are turned on; otherwise
            // the defaults stay.
            if (captioningManager != null && captioningManager.isEnabled()) {
                // Overwrites any earlier role flags with the fixed value 1088.
                preferredTextRoleFlags = 1088;
                Locale preferredLocale = captioningManager.getLocale();
                if (preferredLocale != null) {
                    // Replaces any earlier text languages with the single caption locale tag; a
                    // null locale keeps them.
                    preferredTextLanguages = ImmutableList.of(Util.getLocaleLanguageTag(preferredLocale));
                }
            }
        }
    }

    /**
     * Built without a Context: empty languages, zero flags and false, with no captioning settings
     * consulted.
     */
    public static final TrackPreferences DEFAULT_WITHOUT_CONTEXT = new TrackPreferencesBuilder().build();

    @Deprecated
    public static final TrackPreferences DEFAULT = DEFAULT_WITHOUT_CONTEXT;

    public final ImmutableList<String> preferredAudioLanguages;

    public final int preferredAudioRoleFlags;

    public final ImmutableList<String> preferredTextLanguages;

    public final int preferredTextRoleFlags;

    public final boolean selectUndeterminedTextLanguage;

    public final int disabledTextTrackSelectionFlags;

    TrackPreferences(
            ImmutableList<String> preferredAudioLanguages,
            int preferredAudioRoleFlags,
            ImmutableList<String> preferredTextLanguages,
            int preferredTextRoleFlags,
            boolean selectUndeterminedTextLanguage,
            int disabledTextTrackSelectionFlags) {
        this.preferredAudioLanguages = preferredAudioLanguages;
        this.preferredAudioRoleFlags = preferredAudioRoleFlags;
        this.preferredTextLanguages = preferredTextLanguages;
        this.preferredTextRoleFlags = preferredTextRoleFlags;
        this.selectUndeterminedTextLanguage = selectUndeterminedTextLanguage;
        this.disabledTextTrackSelectionFlags = disabledTextTrackSelectionFlags;
    }

    /* package */ TrackPreferences(Parcel in) {
        // Reads in exactly the order writeToParcel writes: audio list, audio flags, text list,
        // text flags, boolean, disabled flags.
        ArrayList<String> preferredAudioLanguages = new ArrayList<>();
        in.readList(preferredAudioLanguages, null);
        this.preferredAudioLanguages = ImmutableList.copyOf(preferredAudioLanguages);
        this.preferredAudioRoleFlags = in.readInt();
        ArrayList<String> preferredTextLanguages = new ArrayList<>();
        in.readList(preferredTextLanguages, null);
        this.preferredTextLanguages = ImmutableList.copyOf(preferredTextLanguages);
        this.preferredTextRoleFlags = in.readInt();
        // The boolean is written by Util.writeBoolean and read by Util.readBoolean, so the two must
        // stay paired.
        this.selectUndeterminedTextLanguage = Util.readBoolean(in);
        this.disabledTextTrackSelectionFlags = in.readInt();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares exact classes, so a subclass instance is never equal to a TrackPreferences.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TrackPreferences other = (TrackPreferences) obj;
        return preferredAudioLanguages.equals(other.preferredAudioLanguages)
                && preferredAudioRoleFlags == other.preferredAudioRoleFlags
                && preferredTextLanguages.equals(other.preferredTextLanguages)
                && preferredTextRoleFlags == other.preferredTextRoleFlags
                && selectUndeterminedTextLanguage == other.selectUndeterminedTextLanguage
                && disabledTextTrackSelectionFlags == other.disabledTextTrackSelectionFlags;
    }

    @Override
    public int hashCode() {
        // Combines the same six fields as equals with multiplier 31, counting the boolean as 1 or
        // 0, so equal objects give equal hashes.
        int result = 1;
        result = 31 * result + preferredAudioLanguages.hashCode();
        result = 31 * result + preferredAudioRoleFlags;
        result = 31 * result + preferredTextLanguages.hashCode();
        result = 31 * result + preferredTextRoleFlags;
        result = 31 * result + (selectUndeterminedTextLanguage ? 1 : 0);
        result = 31 * result + disabledTextTrackSelectionFlags;
        return result;
    }

    // Parcelable implementation.

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(preferredAudioLanguages);
        dest.writeInt(preferredAudioRoleFlags);
        dest.writeList(preferredTextLanguages);
        dest.writeInt(preferredTextRoleFlags);
        Util.writeBoolean(dest, selectUndeterminedTextLanguage);
        dest.writeInt(disabledTextTrackSelectionFlags);
    }

    public static final Creator<TrackPreferences> CREATOR = new Creator<TrackPreferences>() {

        @Override
        public TrackPreferences createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, so the read order lives in one place.
            return new TrackPreferences(in);
        }

        @Override
        public TrackPreferences[] newArray(int size) {
            // Returns an array of nulls for the framework to fill.
            return new TrackPreferences[size];
        }

    };

}
