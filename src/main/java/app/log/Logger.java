/*
 * Wraps android.util.Log with one fixed tag per Logger, as LogFactory gives it.
 */
package app.log;

import android.util.Log;

/**
 * Logs under the name of one class.
 */
public class Logger {

    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    // An exception that is handled and only worth a debug line
    public void ignore(Throwable thrown) {
        // Logged at debug level with the message IGNORED and the stack trace.
        Log.d(tag, "IGNORED", thrown);
    }
}
