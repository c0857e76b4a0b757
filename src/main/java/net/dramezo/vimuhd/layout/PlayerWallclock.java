/*
 * Text view showing the current time and, once playback times are given, a blank line and an "ends
 * at" time, which is why it is set to three lines. setTimes stores the time left and redraws at
 * once; while attached to a window, a receiver for the system's minute tick redraws the text each
 * minute. Positions are in milliseconds: with curPos 600,000 and maxPos 3,600,000 at 20:10, 50
 * minutes remain and the end shows 21:00.
 */
package net.dramezo.vimuhd.layout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.text.DateFormat;
import java.util.Calendar;

import net.dramezo.vimuhd.R;

public class PlayerWallclock extends AppCompatTextView {
    BroadcastReceiver timeTickReceiver;
    /**
     * -1 means no end time is shown; values of zero or less also leave only the clock.
     */
    long remainingMillis = -1;

    public PlayerWallclock(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureLines();
    }

    private void configureLines() {
        int lineCount = 3;

        setLines(lineCount);
    }

    private void updateTimeText() {
        Calendar c = Calendar.getInstance();
        DateFormat df =
                android.text.format.DateFormat.getTimeFormat(getContext());
        String ct = df.format(c.getTime());
        if (remainingMillis > 0) {
            String em = getContext().getResources()
                    .getString(R.string.mp_ends_at);
            ct += "\n\n" + em + " ";
            // Adds the remaining span to the current time to get the end time in the locale's time
            // format.
            c.add(Calendar.MILLISECOND, (int) remainingMillis);
            ct += df.format(c.getTime());
        }
        setText(ct);
    }

    public void setTimes(long curPos, long maxPos) {
        remainingMillis = maxPos - curPos;
        // A position past the end clears the end time instead of showing a time in the past.
        if (remainingMillis < 0)
            remainingMillis = -1;
        updateTimeText();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            timeTickReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction()
                            .compareTo(Intent.ACTION_TIME_TICK) == 0) {
                        updateTimeText();
                    }
                }
            };
            // Registration failures are ignored and the clock then only changes on setTimes calls.
            getContext().registerReceiver(timeTickReceiver,
                    new IntentFilter(Intent.ACTION_TIME_TICK));
        } catch (Exception e) {
        }
        // Draws the text at once so it is correct before the first tick arrives.
        updateTimeText();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        try {
            // Errors, such as when registration had failed, are ignored.
            getContext().unregisterReceiver(timeTickReceiver);
            timeTickReceiver = null;
        } catch (Exception e) {
        }

    }

}
