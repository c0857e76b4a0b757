// Stand-in for androidx.leanback.preference.LeanbackPreferenceFragment (leanback-preference), which
// the registries don't serve: a framework PreferenceFragment of androidx.preference 1.1.1 that
// hands its navigation to the LeanbackSettingsFragment holding it.
package androidx.leanback.preference;

import android.app.Fragment;

import androidx.preference.PreferenceFragment;

/** One settings screen, shown as a child fragment of a LeanbackSettingsFragment. */
public abstract class LeanbackPreferenceFragment extends PreferenceFragment {

    /** The settings fragment around this screen receives the start-screen and start-fragment calls. */
    @Override
    public Fragment getCallbackFragment() {
        return getParentFragment();
    }
}
