package diagnostics;

import android.widget.MediaController;

/**
 * Adds a player state query to the standard media controller contract.
 */
public interface PlayerControls extends MediaController.MediaPlayerControl {
    int getPlayerState();
}
