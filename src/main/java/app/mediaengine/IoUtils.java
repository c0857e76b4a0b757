package app.mediaengine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static stream helpers. None of them closes the streams they copy between; the caller owns both.
 */
public class IoUtils {

    public static final char FILE_SEPARATOR = File.separatorChar;
    public static final String LINE_SEPARATOR;

    static {
        // Printing an empty line captures the platform line separator, "\n" on Android, without
        // reading a system property.
        StringWriter buf = new StringWriter(4);
        PrintWriter out = new PrintWriter(buf);
        out.println();
        LINE_SEPARATOR = buf.toString();
    }

    /**
     * Closes a {@link InputStream} unconditionally. Equivalent to
     * {@link InputStream#close()}, except I/O exceptions are ignored.
     *
     */
    public static void closeQuietly(InputStream input) {
        if (input == null)
            return;
        try {
            input.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Closes an {@link OutputStream} unconditionally. Equivalent to
     * {@link OutputStream#close()}, except I/O exceptions are ignored.
     *
     */
    public static void closeQuietly(OutputStream output) {
        if (output == null)
            return;
        try {
            output.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Copies bytes from the {@link InputStream} to the {@link OutputStream} .
     *
     * @param input  the {@link InputStream} to read from
     * @param output the {@link OutputStream} to write to
     * @return the number of bytes copied, or -1 if it exceeds {@link Integer#MAX_VALUE}
     * @throws NullPointerException if the input or output is null
     * @throws IOException          if an I/O error occurs
     */
    public static int copy(InputStream input, OutputStream output) throws IOException {
        long count = copyLong(input, output);
        // The copy has already finished when this returns -1, so use copyLong when streams can
        // exceed 2 GiB.
        if (count > Integer.MAX_VALUE)
            return -1;
        return (int) count;
    }

    /**
     * Copies bytes from the {@link InputStream} to the {@link OutputStream} .
     * <p/>
     * This method buffers the input internally.
     *
     * @param input  the {@link InputStream} to read from
     * @param output the {@link OutputStream} to write to
     * @return the number of bytes copied
     * @throws NullPointerException if the input or output is null
     * @throws IOException          if an I/O error occurs
     */
    public static long copyLong(InputStream input, OutputStream output) throws IOException {
        // Copies in 4096-byte chunks until end of stream. The output is neither flushed nor
        // closed.
        byte[] buffer = new byte[4096];
        long count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

}
