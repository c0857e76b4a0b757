package app.display;

import android.view.Display;

/**
 * The modes a display can switch to.
 */
public class DisplayModes {

    /**
     * One mode: physical size in pixels and refresh rate in Hz.
     */
    public static class DisplayMode {
        private final int width;
        private final int height;
        private final float refreshRate;

        public DisplayMode(Display.Mode mode) {
            width = mode.getPhysicalWidth();
            height = mode.getPhysicalHeight();
            refreshRate = mode.getRefreshRate();
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public float getRefreshRate() {
            return refreshRate;
        }
    }
}
