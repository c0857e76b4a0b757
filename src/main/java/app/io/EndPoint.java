/*
 * Describes one side of a connection as byte transfer between it and Buffers, plus its socket
 * details: addresses, timeout and the shutdown state of each direction. fill and write return
 * counts with -1 as the end marker, and writeAll sends up to three buffers in order.
 */
package app.io;

import java.io.IOException;
import java.net.SocketException;

/**
 * One end of a connection that Buffers are filled from and written to.
 */
public interface EndPoint {

    Object getTransport();

    boolean blockReadable(long millis);

    boolean isBlocking();

    boolean blockWritable(long millis);

    String getRemoteAddr();

    String getRemoteHost();

    String getLocalAddr();

    int getLocalPort();

    int getSoTimeout();

    void setSoTimeout(int timeout) throws SocketException;

    String getLocalHost();

    boolean isOpen();

    boolean isOutputShutdown();

    boolean isInputShutdown();

    // Bytes read into the buffer, 0 when none could be taken, -1 at the end of input
    int fill(Buffer buffer);

    // Bytes written from the buffer, -1 once output is shut down
    int write(Buffer buffer);

    void shutdownInput();

    void shutdownOutput();

    void flush() throws IOException;

    void close();

    // Writes header, buffer and trailer in turn; returns the bytes written
    int writeAll(Buffer header, Buffer buffer, Buffer trailer);
}
