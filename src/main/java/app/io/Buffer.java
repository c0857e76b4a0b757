/*
 * Holds bytes in one array, filled from the front: readFrom appends what an InputStream gives,
 * writeTo sends everything from the start, and clear empties it for reuse. A read-only buffer
 * wraps the given bytes as its whole content and reports no space, so a read into it takes
 * nothing.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Fixed-size byte buffer an EndPoint fills from its input and writes to its output. Content runs
 * from the start of the array to length(); space() is what is left after it.
 */
public class Buffer {

    private final byte[] data;
    private final boolean readOnly;
    private int length;

    public Buffer(int capacity) {
        data = new byte[capacity];
        readOnly = false;
    }

    // A read-only buffer over the given bytes, kept after a write
    public Buffer(byte[] content) {
        data = content;
        length = content.length;
        readOnly = true;
    }

    public int space() {
        return readOnly ? 0 : data.length - length;
    }

    public boolean hasContent() {
        return length > 0;
    }

    // Reads at most max bytes after the content; returns their count, or -1 at end of stream
    public int readFrom(InputStream in, int max) throws IOException {
        // The read is capped by space(), so it never runs past the array; with no space the length
        // passed is 0. A -1 at end of stream is returned but not added to length.
        int read = in.read(data, length, Math.min(max, space()));
        if (read > 0) {
            length += read;
        }
        return read;
    }

    public int length() {
        return length;
    }

    // An IOException of the stream is passed on undeclared
    public void writeTo(OutputStream out) {
        try {
            out.write(data, 0, length);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void clear() {
        length = 0;
    }

    /**
     * T is inferred as RuntimeException at the call, so a checked exception is thrown without
     * being declared; the return type only lets the caller write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
