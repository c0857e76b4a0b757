/*
 * Runs one JDK HttpServer on an OS-chosen port, with handlers on a cached thread pool so that
 * concurrent requests each get a thread. serve and live register handlers under a path, remove
 * drops them, and url and hostPort read the port that was bound. close() stops the server at once
 * and interrupts handler threads that are still running, such as a live stream that is still
 * writing.
 */
package testing;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * JDK HttpServer on 127.0.0.1 for tests: serves byte arrays under paths, honouring
 * "Range: bytes=N-[M]" with 206, optionally behind basic auth; or as a live stream (chunked, no
 * length, no ranges).
 */
public class TestHttpServer implements Closeable {
  private final HttpServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool();

  public TestHttpServer() throws IOException {
    // Port 0 lets the OS choose a free port; a backlog of 0 means the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(executor);
    server.start();
  }

  public String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  public String hostPort() {
    return "127.0.0.1:" + server.getAddress().getPort();
  }

  /** Serves data at path with Range support; user non-null puts it behind basic auth. */
  public void serve(String path, byte[] data, String user, String password) {
    HttpContext context = server.createContext(path, ex -> {
      // Try-with-resources closes the exchange after every response, whether it succeeded or
      // failed.
      try (ex) {
        String range = ex.getRequestHeaders().getFirst("Range");
        // Without a Range header, the whole array is sent with status 200.
        int from = 0, to = data.length - 1, status = 200;
        if (range != null && range.startsWith("bytes=")) {
          // The limit -1 keeps a trailing empty field: for 1000 bytes, "bytes=100-" gives ["100",
          // ""], so to stays 999 and the reply is 206 with Content-Range bytes 100-999/1000 and
          // 900 bytes.
          String[] fromTo = range.substring(6).split("-", -1);
          from = Integer.parseInt(fromTo[0]);
          // An end past the data is clamped, so "bytes=100-5000" on 1000 bytes also ends at 999.
          if (!fromTo[1].isEmpty()) to = Math.min(to, Integer.parseInt(fromTo[1]));
          status = 206;
          ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(status, to - from + 1);
        ex.getResponseBody().write(data, from, to - from + 1);
      } catch (IOException clientGone) {
        // the client aborted the body
      }
    });
    // The authenticator is checked before the handler runs, so a request with missing or wrong
    // credentials gets 401 with realm "test" and no data.
    if (user != null) {
      context.setAuthenticator(new BasicAuthenticator("test") {
        @Override
        public boolean checkCredentials(String u, String p) {
          return user.equals(u) && password.equals(p);
        }
      });
    }
  }

  /** Serves data at path as a live stream: chunked, without length, in pieces of 64 KiB. */
  public void live(String path, byte[] data) {
    server.createContext(path, ex -> {
      try (ex) {
        // A length of 0 makes the JDK server use chunked transfer encoding, so no Content-Length
        // is sent.
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        // 300000 bytes, for example, go out as four pieces of 65536 and one of 37856, each flushed
        // as it is written.
        for (int off = 0; off < data.length; off += 65536) {
          out.write(data, off, Math.min(65536, data.length - off));
          out.flush();
        }
      } catch (IOException clientGone) {
        // the client stopped reading
      }
    });
  }

  /** Takes path away: later requests for it get 404. */
  public void remove(String path) {
    // removeContext throws IllegalArgumentException for a path that has no context.
    server.removeContext(path);
  }

  @Override
  public void close() {
    server.stop(0);
    // shutdownNow interrupts handler threads still writing, such as a live stream.
    executor.shutdownNow();
  }
}
