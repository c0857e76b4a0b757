package app.display;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

/**
 * Switches the display to the mode whose refresh rate fits the video, when the setting
 * display_rate_switch is on (UHD modes only for videos wider than 1920 with switch_to_uhd). The
 * mode is applied through the window's preferredDisplayModeId. The callback always runs, at once.
 */
public class DisplayModeHelper {

    public interface Callback {
        void onDisplayModeSwitched();
    }

    private final Context context;
    private Window window;
    private int previousModeId = -1;

    public DisplayModeHelper(Context context) {
        this.context = context;
    }

    public void switchMode(Window window, int width, float fps, Callback callback) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (window != null && fps > 0 && prefs.getBoolean("display_rate_switch", false)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Display display = window.getWindowManager().getDefaultDisplay();
            Display.Mode mode = pickMode(display, width > 1920 && prefs.getBoolean("switch_to_uhd", false), fps);
            if (mode != null && mode.getModeId() != display.getMode().getModeId()) {
                WindowManager.LayoutParams params = window.getAttributes();
                this.window = window;
                previousModeId = params.preferredDisplayModeId;
                params.preferredDisplayModeId = mode.getModeId();
                window.setAttributes(params);
            }
        }
        if (callback != null) {
            callback.onDisplayModeSwitched();
        }
    }

    /**
     * The mode of the current size (or the largest, for UHD) whose rate is the frame rate or a
     * whole multiple of it, the lowest such rate first; null when none fits.
     */
    static Display.Mode pickMode(Display display, boolean uhd, float fps) {
        Display.Mode current = display.getMode();
        Display.Mode best = null;
        for (Display.Mode mode : display.getSupportedModes()) {
            boolean size = uhd ? mode.getPhysicalWidth() > 1920
                    : mode.getPhysicalWidth() == current.getPhysicalWidth()
                      && mode.getPhysicalHeight() == current.getPhysicalHeight();
            float ratio = mode.getRefreshRate() / fps;
            boolean fits = Math.abs(ratio - Math.round(ratio)) < 0.01f && Math.round(ratio) >= 1;
            if (size && fits && (best == null || mode.getRefreshRate() < best.getRefreshRate())) {
                best = mode;
            }
        }
        return best;
    }

    /** Gives the window back the mode it had before the switch. */
    public void release() {
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.preferredDisplayModeId = previousModeId < 0 ? 0 : previousModeId;
            window.setAttributes(params);
            window = null;
        }
    }
}
