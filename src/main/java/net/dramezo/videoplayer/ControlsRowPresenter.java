package net.dramezo.videoplayer;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;

import androidx.leanback.widget.b1_2;

import java.util.concurrent.TimeUnit;

import net.dramezo.vimuhd.R;

/**
 * Adds the aspect, next and settings actions, and routes this row's actions to PlaybackControls
 * instead of the default handling.
 */
public class ControlsRowPresenter extends c0.d_2<PlaybackControls> {

    public interface ControlsMarker {

    }

    private final static long SKIP_INTERVAL_MS = TimeUnit.SECONDS.toMillis(10);
    private final ControlsMarker listener;

    private b1_2.h_2 playPauseAction;
    private b1_2.g_2 skipPreviousAction;
    private b1_2.a_2 fastForwardAction;
    private b1_2.f_2 rewindAction;
    private AspectAction aspectAction;
    private b1_2.d_2  nextAction;
    private SettingsAction  settingsAction;


    public ControlsRowPresenter(Context context, PlaybackControls controls, ControlsMarker marker) {
        super(context, controls);
        listener = marker;
        playPauseAction = new b1_2.h_2(context);
        skipPreviousAction = new b1_2.g_2(context);
        fastForwardAction = new b1_2.a_2(context);
        rewindAction = new b1_2.f_2(context);
        aspectAction = new AspectAction(context);
        // nextAction exists only on API 24 and later. Elsewhere it stays null and is never added
        // to the adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            nextAction = new b1_2.d_2(context);
        }
        settingsAction = new SettingsAction(context);
        V(true);
    }

    @Override
    protected void B(androidx.leanback.widget.e_2 adapter) {
        super.B(adapter);
        adapter.q(aspectAction);
        // Must use the same version check as the constructor, or a null action would be added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            adapter.q(nextAction);
        }
        adapter.q(settingsAction);
    }

    @Override
    protected void z(androidx.leanback.widget.e_2 adapter) {
        super.z(adapter);
        adapter.q(playPauseAction);
        adapter.q(rewindAction);
        adapter.q(fastForwardAction);
        adapter.q(skipPreviousAction);
    }

    @Override
    public void K() {
        q().showSettings();
    }

    @Override
    public boolean S(androidx.leanback.widget.c_2 action, KeyEvent keyEvent) {
        // Actions owned by this presenter are consumed here, and any other action falls through to
        // the superclass.
        if(action==rewindAction || action==fastForwardAction || action==skipPreviousAction
                || action==playPauseAction || action==nextAction || action==aspectAction
                || action==settingsAction) {
            dispatchAction(action);
            return true;
        } else {
            return super.S(action, keyEvent);
        }
    }

    @Override
    public void u() {
        q().requestRewind();
    }

    private void onNextAction() {
        q().requestNext();
    }

    private void onSettingsAction() {
        q().requestFastForward();
    }

    private void onPreviousAction() {
        q().requestPrevious();
    }

    /**
     * Dispatches a given {@code action} to the corresponding listener.
     */
    private void dispatchAction(androidx.leanback.widget.c_2 action) {
        // Fixed mapping from this row's actions to PlaybackControls requests. Editing it changes
        // what each button does.
        if (action == rewindAction) {
            onRewindAction();
        } else if (action == fastForwardAction) {
            onFastForwardAction();
        } else if (action == skipPreviousAction) {
            u();
        } else if (action == playPauseAction) {
            K();
        } else if (action == aspectAction) {
            onPreviousAction();
        } else if (action == nextAction) {
            onNextAction();
        } else if (action == settingsAction) {
            onSettingsAction();
        } else if (action instanceof b1_2.b_2) {
            b1_2.b_2 selectedAction = (b1_2.b_2) action;
            selectedAction.m();
            updateOptionSelection(selectedAction, (androidx.leanback.widget.e_2) m().k());
        }
    }

    @Override
    public void a(androidx.leanback.widget.c_2 action) {
        // Checks the same set as S, so clicks and key presses take the same path.
        if(action==rewindAction || action==fastForwardAction || action==skipPreviousAction
                || action==playPauseAction || action==nextAction || action==aspectAction
                || action==settingsAction) {
            dispatchAction(action);
            return;
        }

        super.a(action);
    }

    public void onStopProgress() {
        q().stopProgressUpdates();
    }

    public void onRewindAction() {
        q().skipBackward();
    }

    public void onFastForwardAction() {
        q().skipForward();
    }

    /**
     * Updates the adapter entry of the selected action, if the adapter holds it.
     */
    private void updateOptionSelection(b1_2.b_2 selectedAction, androidx.leanback.widget.e_2 adapter) {
        // With no adapter there is nothing to refresh.
        if (adapter == null) {
            return;
        }

        int index = adapter.s(selectedAction);
        // A negative index means the adapter does not hold the action.
        if (index >= 0) {
            adapter.t(index, 1);
        }
    }

    public static class AspectAction extends androidx.leanback.widget.c_2 {
        public AspectAction(Context context) {
            super(2131427608L);
            g(context.getDrawable(R.drawable.lb_ic_aspect));
            i("Aspect");
            a(52);
            a(183);
            a(301);
        }
    }

    public static class SettingsAction extends androidx.leanback.widget.c_2 {
        public SettingsAction(Context context) {
            super(2131427608L);
            g(context.getDrawable(R.drawable.ic_settings_settings));
            i("Settings");
        }
    }

}
