/*
 * Adapts a java.net.Socket to the StreamConnection endpoint: the socket's streams feed the
 * inherited fill and write paths, while the timeout and half-close state are mirrored onto the
 * socket. A plain socket is half-closed with its own shutdown calls and fully closed once both
 * directions are down. An SSLSocket, which does not support half-close, uses the inherited
 * flag-based shutdown instead. A read timeout shuts down input; if that throws an IOException, the
 * socket is closed.
 */
package app.net.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLSocket;

import app.log.LogFactory;
import app.log.Logger;

public class SocketConnection extends StreamConnection {
    private static final Logger log = LogFactory.getLogger(SocketConnection.class);

    final Socket socket;
    /**
     * Both addresses are captured once at construction. They are null for an unbound or
     * unconnected socket, which is why the getters check for null.
     */
    final InetSocketAddress localAddress;
    final InetSocketAddress remoteAddress;

    public SocketConnection(Socket socket) throws IOException {
        super(socket.getInputStream(), socket.getOutputStream());
        this.socket = socket;
        localAddress = (InetSocketAddress) socket.getLocalSocketAddress();
        remoteAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
        // Copies the socket's existing timeout into the inherited field without changing the
        // socket.
        super.setSoTimeout(socket.getSoTimeout());
    }

    protected SocketConnection(Socket socket, int soTimeout) throws IOException {
        super(socket.getInputStream(), socket.getOutputStream());
        this.socket = socket;
        localAddress = (InetSocketAddress) socket.getLocalSocketAddress();
        remoteAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
        // A non-positive value is clamped to 0, which Socket treats as no timeout. The inherited
        // field keeps the raw value.
        socket.setSoTimeout(soTimeout > 0 ? soTimeout : 0);
        super.setSoTimeout(soTimeout);
    }

    @Override
    public Object getTransport() {
        return this.socket;
    }

    @Override
    public void close() {
        try {
            this.socket.close();
            // Nulling the streams makes the inherited isOpen return false. If socket.close throws,
            // the streams stay set and the exception escapes unchecked.
            this.inputStream = null;
            this.outputStream = null;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public String getLocalAddr() {
        return (this.localAddress == null || this.localAddress.getAddress() == null || this.localAddress.getAddress().isAnyLocalAddress()) ? "0.0.0.0" : this.localAddress.getAddress().getHostAddress();
    }

    @Override
    public int getLocalPort() {
        return this.localAddress == null ? -1 : this.localAddress.getPort();
    }

    @Override
    public String getRemoteAddr() {
        String hostAddress = null;
        if (this.remoteAddress == null) {
            return null;
        }
        InetAddress address = this.remoteAddress.getAddress();
        if (address != null) {
            hostAddress = address.getHostAddress();
        }
        return hostAddress;
    }

    @Override
    public String getRemoteHost() {
        return this.remoteAddress == null ? null : this.remoteAddress.getAddress().getCanonicalHostName();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        // A value equal to the stored one skips the socket call.
        if (timeout != getSoTimeout()) {
            this.socket.setSoTimeout(timeout > 0 ? timeout : 0);
        }
        super.setSoTimeout(timeout);
    }

    @Override
    public boolean isOpen() {
        return super.isOpen() && this.socket != null && !this.socket.isClosed();
    }

    @Override
    public void shutdownInput() {
        if (this.socket instanceof SSLSocket) {
            super.shutdownInput();
        } else {
            shutdownInputSafely();
        }
    }

    @Override
    public String getLocalHost() {
        // Uses the same wildcard rule as getLocalAddr, but getCanonicalHostName may do a reverse
        // DNS lookup.
        return (this.localAddress == null || this.localAddress.getAddress() == null || this.localAddress.getAddress().isAnyLocalAddress()) ? "0.0.0.0" : this.localAddress.getAddress().getCanonicalHostName();
    }

    @Override
    public boolean isOutputShutdown() {
        if (this.socket instanceof SSLSocket) {
            return super.isOutputShutdown();
        }
        // A closed socket counts as shut down in both directions.
        return this.socket.isClosed() || this.socket.isOutputShutdown();
    }

    @Override
    public boolean isInputShutdown() {
        if (this.socket instanceof SSLSocket) {
            return super.isInputShutdown();
        }
        return this.socket.isClosed() || this.socket.isInputShutdown();
    }

    @Override
    public void shutdownOutput() {
        if (this.socket instanceof SSLSocket) {
            super.shutdownOutput();
        } else {
            shutdownOutputSafely();
        }
    }

    @Override
    public String toString() {
        return this.localAddress + " <--> " + this.remoteAddress;
    }

    @Override
    protected void onReadTimeout() throws IOException {
        try {
            // lets the catch below see the IOException that shutdownInput() rethrows unchecked
            if (false) {
                throw (IOException) null;
            }
            if (!isInputShutdown()) {
                shutdownInput();
            }
        } catch (IOException e) {
            log.ignore(e);
            this.socket.close();
        }
    }

    /**
     * Half-closes the read side, then closes the whole socket if the write side is already down.
     * Any exception escapes unchecked.
     */
    public void shutdownInputSafely() {
        try {
            if (!this.socket.isClosed()) {
                if (!this.socket.isInputShutdown()) {
                    this.socket.shutdownInput();
                }
                if (this.socket.isOutputShutdown()) {
                    this.socket.close();
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Does the same for the write side as shutdownInputSafely does for the read side.
     */
    protected final void shutdownOutputSafely() {
        try {
            if (!this.socket.isClosed()) {
                if (!this.socket.isOutputShutdown()) {
                    this.socket.shutdownOutput();
                }
                if (this.socket.isInputShutdown()) {
                    this.socket.close();
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
