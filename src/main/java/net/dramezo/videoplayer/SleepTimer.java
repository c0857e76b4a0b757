/*
 * Waits one second after start(position) and then reports that position once to a TimeoutListener.
 * A new start cancels any pending wait, so only the latest position is reported, and a position of
 * -1 means nothing is pending.
 */
package net.dramezo.videoplayer;

import android.os.CountDownTimer;

public class SleepTimer {

    private TimeoutListener listener;
    private long position;
    private CountDownTimer timer;

    public interface TimeoutListener {
        void onTimeout(long millis);
    }

    public SleepTimer(TimeoutListener listener) {
        position = -1;
        timer = null;
        this.listener = listener;
    }

    boolean isActive() {
        return position >= 0;
    }

    long getPosition() {
        return position;
    }

    public void cancel() {
        position = -1;
        if(timer != null) timer.cancel();
        timer = null;
    }

    void start(long position) {
        this.position = position;
        if(timer != null) timer.cancel();
        // A fresh one-second countdown replaces the old one; onFinish reports the start parameter
        // and then resets state, so isActive becomes false.
        timer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                //Nothing to do
            }

            @Override
            public void onFinish() {
                if(listener != null) listener.onTimeout(position);
                timer = null;
                SleepTimer.this.position = -1;
            }
        }.start();
    }

}
