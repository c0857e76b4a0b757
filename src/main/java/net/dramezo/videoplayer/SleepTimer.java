package net.dramezo.videoplayer;

import android.os.CountDownTimer;

public class SleepTimer {

    private TimeoutListener listener;
    private long timeoutMillis;
    private CountDownTimer timer;

    public interface TimeoutListener {
        void onTimeout(long millis);
    }

    public SleepTimer(TimeoutListener listener) {
        timeoutMillis = -1;
        timer = null;
        this.listener = listener;
    }

    boolean isActive() {
        // -1 means no timer is set, and any value of zero or more counts as active.
        return timeoutMillis >= 0;
    }

    long getTimeoutMillis() {
        return timeoutMillis;
    }

    public void cancel() {
        timeoutMillis = -1;
        if(timer != null) timer.cancel();
        timer = null;
    }

    /**
     * Replaces any running countdown. The value passed here reaches the listener unchanged when
     * the countdown ends, after which the timer reads as inactive.
     */
    void start2(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        if(timer != null) timer.cancel();
        timer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                //Nothing to do
            }

            @Override
            public void onFinish() {
                if(listener != null) listener.onTimeout(timeoutMillis);
                timer = null;
                SleepTimer.this.timeoutMillis = -1;
            }
        }.start();
    }

}
