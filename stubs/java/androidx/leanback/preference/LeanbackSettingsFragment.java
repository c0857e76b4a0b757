// Stand-in for androidx.leanback.preference.LeanbackSettingsFragment (leanback-preference), which
// the registries don't serve: only what net.dramezo.vimuhd.PreferencesFragment calls, written
// from that caller on the framework PreferenceFragment of androidx.preference 1.1.1.
package androidx.leanback.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;
import androidx.preference.PreferenceScreen;

/**
 * Hosts the settings screens as child fragments in one container: the initial screen first, each
 * nested screen on the child back stack.
 */
public abstract class LeanbackSettingsFragment extends Fragment
        implements PreferenceFragment.OnPreferenceStartFragmentCallback,
        PreferenceFragment.OnPreferenceStartScreenCallback {

    private static final int CONTAINER_ID = View.generateViewId();

    /**
     * The library's LeanbackSettingsFragment inflates a layout of its own and, while resumed, pops
     * the child back stack on the Back key; this stub builds two plain frames and handles no keys,
     * so Back is left to the activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root may take the id of a <fragment> tag, so the screens go in a child of it.
        FrameLayout root = new FrameLayout(inflater.getContext());
        FrameLayout screens = new FrameLayout(inflater.getContext());
        screens.setId(CONTAINER_ID);
        root.addView(screens, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            onPreferenceStartInitialScreen();
        }
    }

    /** Called once, when the fragment is first shown: the subclass starts its root screen. */
    public abstract void onPreferenceStartInitialScreen();

    /** Shows the fragment as the current screen; a screen already shown goes on the back stack. */
    public void startPreferenceFragment(Fragment fragment) {
        android.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (getChildFragmentManager().findFragmentById(CONTAINER_ID) != null) {
            transaction.addToBackStack(null);
        }
        transaction.replace(CONTAINER_ID, fragment).commit();
    }

    @Override
    public abstract boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref);

    @Override
    public abstract boolean onPreferenceStartScreen(PreferenceFragment caller, PreferenceScreen pref);
}
