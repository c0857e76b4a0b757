/*
 * Wires a leanback transport control row to a PlaybackControls adapter. The constructor builds the
 * skip, rewind, fast forward, aspect, picture-in-picture and settings actions, and the onCreate
 * hooks place them in the primary and secondary rows. Clicks and key presses on these actions are
 * recognised by identity in onActionClicked and in the public dispatchAction. They then go to the
 * private dispatchAction, which calls the matching PlaybackControls method, while any other action
 * falls back to the glue's own handling. Most handlers end in a PlaybackControls request method
 * that only calls its ControlsListener, so the work itself is done by whatever implements that
 * listener.
 */
package net.dramezo.videoplayer;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;

import androidx.leanback.widget.PlaybackControlsRow;

import java.util.concurrent.TimeUnit;

import net.dramezo.vimuhd.R;

/**
 * Adds the aspect, PiP and settings actions, and routes this row's actions to PlaybackControls
 * instead of the default handling.
 */
public class ControlsRowPresenter extends androidx.leanback.media.PlaybackTransportControlGlue<PlaybackControls> {

    public interface ControlsMarker {

    }

    private final static long SKIP_INTERVAL_MS = TimeUnit.SECONDS.toMillis(10);
    private final ControlsMarker listener;

    /**
     * Each action is created once in the constructor and kept here, so the identity checks in
     * onActionClicked and dispatchAction match the very object that was placed in the adapters.
     */
    private PlaybackControlsRow.SkipPreviousAction skipPreviousAction;
    private PlaybackControlsRow.SkipNextAction skipNextAction;
    private PlaybackControlsRow.FastForwardAction fastForwardAction;
    private PlaybackControlsRow.RewindAction rewindAction;
    private AspectAction aspectAction;
    private PlaybackControlsRow.PictureInPictureAction  pictureInPictureAction;
    private SettingsAction  settingsAction;


    public ControlsRowPresenter(Context context, PlaybackControls controls, ControlsMarker marker) {
        super(context, controls);
        listener = marker;
        skipPreviousAction = new PlaybackControlsRow.SkipPreviousAction(context);
        skipNextAction = new PlaybackControlsRow.SkipNextAction(context);
        fastForwardAction = new PlaybackControlsRow.FastForwardAction(context);
        rewindAction = new PlaybackControlsRow.RewindAction(context);
        aspectAction = new AspectAction(context);
        // pictureInPictureAction exists only on API 24 and later. Elsewhere it stays null and is never
        // added to the adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pictureInPictureAction = new PlaybackControlsRow.PictureInPictureAction(context);
        }
        settingsAction = new SettingsAction(context);
        // Lets the user scrub the progress bar; the glue then sends each seek to
        // PlaybackControls.seekTo, which moves only when the player is prepared.
        setSeekEnabled(true);
    }

    @Override
    protected void onCreateSecondaryActions(androidx.leanback.widget.ArrayObjectAdapter adapter) {
        // The custom secondary actions come after whatever super adds, in this on-screen order:
        // aspect, picture-in-picture, settings. The API check matches the constructor's, so the
        // null picture-in-picture field below API 24 is never added.
        super.onCreateSecondaryActions(adapter);
        adapter.add(aspectAction);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            adapter.add(pictureInPictureAction);
        }
        adapter.add(settingsAction);
    }

    @Override
    protected void onCreatePrimaryActions(androidx.leanback.widget.ArrayObjectAdapter adapter) {
        // Super's entries come first, then the four transport actions from left to right:
        // previous, rewind, fast forward, next.
        super.onCreatePrimaryActions(adapter);
        adapter.add(skipPreviousAction);
        adapter.add(rewindAction);
        adapter.add(fastForwardAction);
        adapter.add(skipNextAction);
    }

    @Override
    public void previous() {
        // Goes to the listener through requestPrevious rather than to PlaybackControls.previous(),
        // which would instead jump back to a five-minute mark.
        getPlayerAdapter().requestPrevious();
    }

    // leanback 1.0.0 keeps dispatchAction(Action, KeyEvent) package-private: nothing overrides it
    public boolean dispatchAction(androidx.leanback.widget.Action action, KeyEvent keyEvent) {
        // For one of this row's seven actions the key event itself is ignored and the action is
        // dispatched as if clicked, returning true; any other action passes the event's key code
        // to the glue's onKey with no view.
        if(action==rewindAction || action==fastForwardAction || action==skipNextAction
                || action==skipPreviousAction || action==pictureInPictureAction || action==aspectAction
                || action==settingsAction) {
            dispatchAction(action);
            return true;
        } else {
            return super.onKey(null, keyEvent.getKeyCode(), keyEvent);
        }
    }

    @Override
    public void next() {
        // Like previous(), this is routed to the listener via requestNext, not to
        // PlaybackControls.next() with its five-minute jump.
        getPlayerAdapter().requestNext();
    }

    private void onPictureInPictureAction() {
        getPlayerAdapter().requestPictureInPicture();
    }

    private void onSettingsAction() {
        getPlayerAdapter().requestSettings();
    }

    private void onAspectAction() {
        getPlayerAdapter().requestAspectChange();
    }

    /**
     * Dispatches a given {@code action} to the corresponding listener.
     */
    private void dispatchAction(androidx.leanback.widget.Action action) {
        if (action == rewindAction) {
            onRewindAction();
        } else if (action == fastForwardAction) {
            onFastForwardAction();
        } else if (action == skipNextAction) {
            next();
        } else if (action == skipPreviousAction) {
            previous();
        } else if (action == aspectAction) {
            onAspectAction();
        } else if (action == pictureInPictureAction) {
            onPictureInPictureAction();
        } else if (action == settingsAction) {
            onSettingsAction();
        } else if (action instanceof PlaybackControlsRow.MultiAction) {
            PlaybackControlsRow.MultiAction selectedAction = (PlaybackControlsRow.MultiAction) action;
            selectedAction.nextIndex();
            // The cast relies on the secondary actions adapter being the ArrayObjectAdapter that
            // onCreateSecondaryActions fills.
            updateOptionSelection(selectedAction, (androidx.leanback.widget.ArrayObjectAdapter) getControlsRow().getSecondaryActionsAdapter());
        }
    }

    @Override
    public void onActionClicked(androidx.leanback.widget.Action action) {
        // Checks the same set as dispatchAction(Action, KeyEvent).
        if(action==rewindAction || action==fastForwardAction || action==skipNextAction
                || action==skipPreviousAction || action==pictureInPictureAction || action==aspectAction
                || action==settingsAction) {
            dispatchAction(action);
            return;
        }

        // Play/pause and every action not listed above get the glue's default click handling.
        super.onActionClicked(action);
    }

    public void onStopProgress() {
        // Reports buffering as finished and asks the glue to redraw the play state; the 500 ms
        // progress loop keeps running until setProgressUpdatingEnabled(false).
        getPlayerAdapter().stopProgressUpdates();
    }

    public void onRewindAction() {
        // One skip back, i.e. rewindBy(0): 10 s, and only while the player is playing.
        getPlayerAdapter().skipBackward();
    }

    public void onFastForwardAction() {
        // One skip forward, i.e. fastForwardBy(0): 10 s, and only while the player is playing.
        getPlayerAdapter().skipForward();
    }

    /**
     * Updates the adapter entry of the selected action, if the adapter holds it.
     */
    private void updateOptionSelection(PlaybackControlsRow.MultiAction selectedAction, androidx.leanback.widget.ArrayObjectAdapter adapter) {
        if (adapter == null) {
            return;
        }

        // indexOf gives -1 when the action is not in this adapter, and then nothing is notified.
        int index = adapter.indexOf(selectedAction);
        if (index >= 0) {
            adapter.notifyArrayItemRangeChanged(index, 1);
        }
    }

    public static class AspectAction extends androidx.leanback.widget.Action {
        public AspectAction(Context context) {
            super(2131427608L);
            setIcon(context.getDrawable(R.drawable.lb_ic_aspect));
            setLabel1("Aspect");
            // Pressing any of these key codes selects this action through the control row's key
            // lookup.
            addKeyCode(KeyEvent.KEYCODE_X);
            addKeyCode(KeyEvent.KEYCODE_PROG_RED);
            addKeyCode(301);
        }
    }

    public static class SettingsAction extends androidx.leanback.widget.Action {
        public SettingsAction(Context context) {
            super(2131427608L);
            setIcon(context.getDrawable(R.drawable.ic_settings_settings));
            setLabel1("Settings");
        }
    }

    /** Shows the player's state and duration again, e.g. once the media is ready. */
    public void refreshControls() {
        // Duration first, then play state, so the redrawn controls show both current values from
        // the adapter.
        onUpdateDuration();
        onPlayStateChanged();
    }

    /** With no video to show (audio only) the controls stay up instead of fading. */
    public void setVideoVisible(boolean visible) {
        setControlsOverlayAutoHideEnabled(visible);
    }
}
