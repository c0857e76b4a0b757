package app.ascii;

import java.io.InputStream;

import lombok.SneakyThrows;

public final class AsciiChecker {

    /**
     * Check if the input stream contains only ASCII characters (i.e. all bytes have value
     * less than or equal to 127).
     *
     * @param stream the input stream
     * @return {@code true} if the input stream contains only ASCII characters.
     * @throws IOException if an I/O error occurs
     */
    @SneakyThrows
    public static boolean isAscii(final InputStream stream) {
        int value;
        // read() yields -1 at end of stream, which passes the check and ends the loop, so an empty
        // stream counts as ASCII.
        do {
            value = stream.read();
            // Stops at the first byte above 127 and leaves the rest unread; the stream is not
            // closed here.
            if (value > 127) return false;
        } while ( value != -1 );

        return true;
    }
}
