package diagnostics;

import android.widget.MediaController;

/**
 * Adds the buffered position, in milliseconds, to the standard media controller contract.
 */
public interface PlayerControls extends MediaController.MediaPlayerControl {
    int getBufferedPosition();
}
