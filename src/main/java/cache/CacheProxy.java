/*
 * Starting binds the port on loopback and runs an accepting thread that gives each connection its
 * own daemon worker, which reads one request header, answers it and closes. answer maps the path
 * to a DataSource, derives the byte range and headers, then copies the source out through
 * EndPointStream, which stops at the promised length. update and stop share the object's lock; the
 * open connections are tracked so stop can close them. Only one instance in the process holds the
 * port at a time, a new one stopping the last.
 */
package cache;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import app.io.Buffer;
import app.io.EndPoint;
import app.net.socket.SocketConnection;
import app.stream2.BlockCache;
import app.stream2.DataSource;
import app.stream2.StreamFactory;
import errors.ProxyException;

/**
 * The local HTTP proxy the players stream through, on 127.0.0.1:8087. "/stream/" serves the
 * media of the last update(url, cache) (a DVD "_0.IFO" as its VOB set, through BlockCache when
 * cache is on); "/file/?fileurl=<encoded url>" serves any location StreamFactory opens. GET and
 * HEAD, with "Range: bytes=N-" (or N-M) answered 206. One thread per connection, one request per
 * connection.
 */
public class CacheProxy {

    private static final String TAG = "DrameZoCacheProxy";

    public static final int PORT = 8087;

    // The one proxy of the process that holds the port
    private static CacheProxy running = null;

    private ServerSocket listener = null;
    private Thread acceptor = null;
    /**
     * Guarded by its own monitor, since the acceptor adds, workers remove, and stop closes and
     * clears from different threads.
     */
    private final HashSet<EndPoint> connections = new HashSet<EndPoint>();

    /**
     * Volatile because worker threads read them without the lock update holds; a worker may see
     * the new url with the old cache flag, as the two are not read as a pair.
     */
    private volatile String streamUrl = null;
    private volatile boolean streamCache = false;

    /**
     * Throws when the port can't be bound, so a constructed proxy is listening when it returns.
     */
    public CacheProxy() throws IOException {
        start();
    }

    /**
     * Points "/stream/" at url. A proxy that stop() closed listens again.
     */
    public synchronized void update(String url, boolean cache) {
        streamUrl = url;
        streamCache = cache;
        if (listener == null) {
            try {
                // A failed restart is only logged; requests then go unanswered until a later
                // update tries again.
                start();
            } catch (IOException e) {
                Log.e(TAG, "Unable to listen on port " + PORT + ": " + e);
            }
        }
    }

    /**
     * Closes the listener and the open connections.
     */
    public synchronized void stop() {
        try {
            // Closing the socket makes the blocked accept() throw, which ends the acceptor loop.
            if (listener != null) {
                listener.close();
                // the port is free only once the accepting thread has left accept()
                acceptor.join(5000);
            }
        } catch (IOException | InterruptedException e) {
            Log.d(TAG, "Closing listener: " + e);
        }
        listener = null;
        synchronized (connections) {
            for (EndPoint connection : connections) {
                try {
                    connection.close();
                } catch (Exception e) {
                    Log.d(TAG, "Closing connection: " + e);
                }
            }
            connections.clear();
        }
    }

    private void start() throws IOException {
        // A proxy of a service instance that was destroyed before this one hands the port over
        synchronized (CacheProxy.class) {
            // stop() on the old proxy closes its listener and waits up to 5 s for its acceptor, so
            // the port is free before the bind below.
            if (running != null && running != this)
                running.stop();
            running = this;
        }
        final ServerSocket server = new ServerSocket();
        // Reuse lets the port be bound again while an earlier socket on it is still in TIME_WAIT.
        server.setReuseAddress(true);
        // Loopback only: the proxy is reachable from this device's players, not from the network.
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        listener = server;
        // The thread captures server rather than reading listener, so a later start's new socket
        // never keeps an old loop running.
        acceptor = new Thread("CacheProxy") {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        // Each accepted socket is tracked before its worker starts, so a stop() in
                        // between still closes it.
                        final SocketConnection connection = new SocketConnection(server.accept());
                        synchronized (connections) {
                            connections.add(connection);
                        }
                        Thread worker = new Thread("CacheProxy " + connection) {
                            public void run() {
                                serve(connection);
                            }
                        };
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        if (!server.isClosed())
                            Log.d(TAG, "Accept failed: " + e);
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(EndPoint connection) {
        try {
            // Only one request is read; anything the client sends after it is never answered,
            // matching the Connection: close header.
            String request = readHeader(connection);
            if (request != null)
                answer(connection, request);
            connection.flush();
        } catch (Throwable e) {
            Log.d(TAG, "Connection " + connection + " ended: " + e);
        } finally {
            synchronized (connections) {
                connections.remove(connection);
            }
            try {
                connection.close();
            } catch (Throwable e) {
                Log.d(TAG, "Closing connection: " + e);
            }
        }
    }

    // The request line and headers up to the empty line, or null when the client closes first
    private static String readHeader(EndPoint connection) {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        Buffer buffer = new Buffer(4096);
        // Each pass decodes everything read so far; ISO-8859-1 maps every byte to one char, so no
        // byte sequence can fail to decode.
        while (!new String(header.toByteArray(), StandardCharsets.ISO_8859_1).contains("\r\n\r\n")) {
            // Gives up when the client closes first or more than 64 KiB arrive without an empty
            // line.
            if (connection.fill(buffer) < 0 || header.size() > 65536)
                return null;
            buffer.writeTo(header);
            buffer.clear();
        }
        return new String(header.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private void answer(EndPoint connection, String request) throws IOException {
        String[] lines = request.split("\r\n");
        // E.g. "GET /file/?fileurl=a%20b HTTP/1.1" gives method GET and target
        // "/file/?fileurl=a%20b"; the version is not checked.
        String[] requestLine = lines[0].split(" ");
        if (requestLine.length < 2) {
            respond(connection, "400 Bad Request", null);
            return;
        }
        String method = requestLine[0];
        if (!method.equals("GET") && !method.equals("HEAD")) {
            respond(connection, "501 Not Implemented", null);
            return;
        }
        String target = requestLine[1];
        int q = target.indexOf('?');
        // The query is dropped for matching, and both paths also match without the trailing slash,
        // so "/stream?t=1" still serves the stream.
        String path = q < 0 ? target : target.substring(0, q);

        String location = null;
        DataSource source = null;
        if (path.equals("/stream/") || path.equals("/stream")) {
            location = streamUrl;
            if (location != null)
                source = StreamFactory.openSource(location, streamCache);
        } else if (path.equals("/file/") || path.equals("/file")) {
            // The location is percent-decoded, with '+' read as a space; a bad escape gives null
            // and so 404.
            location = parameter(q < 0 ? "" : target.substring(q + 1), "fileurl");
            if (location != null)
                source = StreamFactory.openLocation(location);
        }
        if (source == null) {
            Log.d(TAG, "Not found: " + target + (location != null ? " (" + location + ")" : ""));
            respond(connection, "404 Not Found", null);
            return;
        }

        try {
            long length = source.length();
            long start = 0;
            // With an unknown (negative) length, end is negative too, Range headers are ignored
            // and no Content-Length is sent.
            long end = length - 1;
            boolean partial = false;
            for (int k = 1; k < lines.length; k++) {
                // Lower-casing the whole line makes both the header name and "bytes="
                // case-insensitive.
                String line = lines[k].toLowerCase(Locale.US);
                if (line.startsWith("range:") && length >= 0) {
                    String range = line.substring(6).trim();
                    if (!range.startsWith("bytes=") || range.contains(","))
                        continue;
                    // Limit -1 keeps the empty end: "bytes=200-" splits to "200" and "", so end
                    // stays at length-1. A suffix range such as "bytes=-500" has an empty start,
                    // fails parsing and is ignored, so the whole body is sent.
                    String[] ends = range.substring(6).split("-", -1);
                    try {
                        start = Long.parseLong(ends[0].trim());
                        if (ends.length > 1 && ends[1].trim().length() > 0)
                            end = Math.min(end, Long.parseLong(ends[1].trim()));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    partial = true;
                }
            }
            // E.g. with length 1000, "bytes=1000-" starts past the last byte and "bytes=500-100"
            // ends before its start; both get 416 with the total length.
            if (partial && (start >= length || start > end)) {
                respond(connection, "416 Range Not Satisfiable", "Content-Range: bytes */" + length + "\r\nContent-Length: 0\r\n");
                return;
            }

            String type = source.getMimeType();
            if (type == null) {
                String name = location.replaceAll("[?#].*$", "");
                type = URLConnection.guessContentTypeFromName(name);
            }
            StringBuilder headers = new StringBuilder();
            headers.append("Content-Type: ").append(type != null ? type : "application/octet-stream").append("\r\n");
            headers.append("Accept-Ranges: bytes\r\n");
            if (length >= 0)
                headers.append("Content-Length: ").append(end - start + 1).append("\r\n");
            if (partial)
                headers.append("Content-Range: bytes ").append(start).append('-').append(end)
                        .append('/').append(length).append("\r\n");

            // HEAD gets the same status and headers as GET, but no stream is opened.
            if (method.equals("HEAD")) {
                respond(connection, partial ? "206 Partial Content" : "200 OK", headers.toString());
                return;
            }

            InputStream in;
            try {
                in = source.openStreamAt(start);
            } catch (ProxyException e) {
                // A source that can't be opened at start is answered 404, before any status has
                // been sent.
                respond(connection, "404 Not Found", null);
                return;
            }
            try {
                respond(connection, partial ? "206 Partial Content" : "200 OK", headers.toString());
                // The output stops after exactly the promised bytes even if the source has more;
                // with an unknown length the limit is Long.MAX_VALUE, so copying ends only at the
                // source's end.
                EndPointStream out = new EndPointStream(connection, length >= 0 ? end - start + 1 : Long.MAX_VALUE);
                if (in instanceof BlockCache.CacheStream) {
                    // writeTo also tells the cache's prefetcher where playback is
                    BlockCache.CacheStream cacheStream = (BlockCache.CacheStream) in;
                    while (out.remaining > 0 && cacheStream.writeTo(out) >= 0) {
                    }
                } else {
                    byte[] chunk = new byte[65536];
                    int n;
                    while (out.remaining > 0 && (n = in.read(chunk)) != -1) {
                        out.write(chunk, 0, n);
                    }
                }
            } finally {
                in.close();
            }
        } catch (errors.CacheException e) {
            respond(connection, "500 Internal Server Error", null);
        } finally {
            source.close();
        }
    }

    // The decoded value of name in a query string, or null
    private static String parameter(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                try {
                    return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static void respond(EndPoint connection, String status, String headers) {
        // With no headers given, Content-Length: 0 is sent so the client reads no body; every
        // answer closes the connection.
        String head = "HTTP/1.1 " + status + "\r\n"
                + (headers != null ? headers : "Content-Length: 0\r\n")
                + "Connection: close\r\n\r\n";
        connection.write(new Buffer(head.getBytes(StandardCharsets.ISO_8859_1)));
    }

    /**
     * Writes through the connection and drops what goes past the remaining count.
     */
    private static class EndPointStream extends OutputStream {
        private final EndPoint connection;
        long remaining;

        EndPointStream(EndPoint connection, long remaining) {
            this.connection = connection;
            this.remaining = remaining;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // E.g. remaining 10 and a 65536-byte chunk send 10 bytes and drop the rest; the min
            // never exceeds len, so the cast to int keeps it.
            int n = (int) Math.min(len, remaining);
            if (n <= 0)
                return;
            // The slice is copied so Buffer holds exactly n bytes; a negative result means the
            // client has gone, and the IOException ends the copy loop.
            if (connection.write(new Buffer(Arrays.copyOfRange(b, off, off + n))) < 0)
                throw new IOException("Connection closed");
            remaining -= n;
        }
    }
}
