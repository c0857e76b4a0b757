/*
 * Wraps a blocking InputStream/OutputStream pair as an EndPoint that moves bytes through Buffer
 * objects: fill reads into a buffer's free space, and write drains a buffer into the output
 * stream. A non-null input stream means open. The readClosed and writeClosed flags record
 * half-closes, and a stream is closed only once both directions are shut down or close() runs.
 * Checked exceptions escape unchecked through sneakyThrow. Address getters return null or 0 unless
 * overridden.
 */
package app.net.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import app.io.Buffer;
import app.io.EndPoint;

public class StreamConnection implements EndPoint {
    InputStream inputStream;
    /**
     * The timeout is only recorded here; nothing in this class applies it to the streams.
     */
    int soTimeout;
    OutputStream outputStream;
    /**
     * Once the matching flag is set, fill and write return -1.
     */
    boolean readClosed;
    boolean writeClosed;

    public StreamConnection(InputStream inputStream, OutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    @Override
    public Object getTransport() {
        return null;
    }

    @Override
    public boolean blockReadable(long millis) {
        return true;
    }

    @Override
    public boolean isBlocking() {
        return true;
    }

    @Override
    public boolean blockWritable(long millis) {
        return true;
    }

    @Override
    public String getRemoteAddr() {
        return null;
    }

    @Override
    public String getRemoteHost() {
        return null;
    }

    @Override
    public String getLocalAddr() {
        return null;
    }

    @Override
    public int getLocalPort() {
        return 0;
    }

    @Override
    public int getSoTimeout() {
        return this.soTimeout;
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        this.soTimeout = timeout;
    }

    @Override
    public String getLocalHost() {
        return null;
    }

    @Override
    public boolean isOpen() {
        return this.inputStream != null;
    }

    public final boolean isClosed() {
        return !isOpen();
    }

    @Override
    public boolean isOutputShutdown() {
        return this.writeClosed;
    }

    @Override
    public boolean isInputShutdown() {
        return this.readClosed;
    }

    @Override
    public int fill(Buffer buffer) {
        try {
            // A shut-down input returns -1. A stream nulled by close returns 0, not -1.
            if (this.readClosed) {
                return -1;
            }
            if (this.inputStream == null) {
                return 0;
            }
            int space = buffer.space();
            // With no free space, a buffer that still holds content returns 0 so the caller can
            // drain it. An empty buffer with no space fails with IOException "FULL".
            if (space <= 0) {
                if (buffer.hasContent()) {
                    return 0;
                }
                throw new IOException("FULL");
            }
            try {
                int filled = buffer.readFrom(this.inputStream, space);
                // End of stream marks the input half-closed, so later calls return -1 straight
                // away.
                if (filled < 0) {
                    shutdownInput();
                }
                return filled;
            } catch (SocketTimeoutException unused) {
                onReadTimeout();
                return -1;
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public int write(Buffer buffer) {
        if (this.writeClosed) {
            return -1;
        }
        if (this.outputStream == null) {
            return 0;
        }
        int length = buffer.length();
        if (length > 0) {
            buffer.writeTo(this.outputStream);
        }
        // Read-only buffers are left as they are; others are cleared. The return value is the
        // length taken before writing.
        if (!buffer.isReadOnly()) {
            buffer.clear();
        }

        return length;
    }

    protected void onReadTimeout() throws IOException {
        InputStream inputStream2 = this.inputStream;
        if (inputStream2 != null) {
            inputStream2.close();
        }
    }

    public InputStream getInputStream() {
        return this.inputStream;
    }

    @Override
    public void shutdownInput() {
        try {
            this.readClosed = true;
            // The input stream is closed only if output is already shut down, so a half-close
            // leaves the other direction working.
            if (this.writeClosed) {
                InputStream inputStream2 = this.inputStream;
                if (inputStream2 != null) {
                    inputStream2.close();
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public void shutdownOutput() {
        try {
            this.writeClosed = true;
            if (this.readClosed) {
                OutputStream outputStream2 = this.outputStream;
                if (outputStream2 != null) {
                    outputStream2.close();
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public void flush() throws IOException {
        OutputStream outputStream2 = this.outputStream;
        if (outputStream2 != null) {
            outputStream2.flush();
        }
    }

    @Override
    public void close() {
        try {
            InputStream inputStream2 = this.inputStream;
            if (inputStream2 != null) {
                inputStream2.close();
            }
            // If closing the input stream throws, the output stream is neither closed nor nulled.
            this.inputStream = null;
            OutputStream outputStream2 = this.outputStream;
            if (outputStream2 != null) {
                outputStream2.close();
            }
            this.outputStream = null;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public int writeAll(Buffer header, Buffer buffer, Buffer trailer) {
        int written;
        int written2;
        int total = 0;
        if (header != null) {
            int length = header.length();
            if (length > 0 && (total = write(header)) < length) {
                return total;
            }
        }
        if (buffer != null) {
            int length2 = buffer.length();
            if (length2 > 0) {
                written2 = write(buffer);
                if (written2 < 0) {
                    return total <= 0 ? written2 : total;
                }
                total += written2;
                if (written2 < length2) {
                    return total;
                }
            }
        }
        if (trailer != null && trailer.length() > 0) {
            written = write(trailer);
            if (written < 0) {
                return total <= 0 ? written : total;
            }
            total += written;
        }
        return total;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
