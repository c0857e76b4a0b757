/*
 * Exercises SocketConnection on a real loopback socket pair: one end is a raw client, the other
 * the accepted socket wrapped by SocketConnection. fill reads available bytes into a Buffer and
 * returns the count. It returns -1 on end of input or on a read timeout, after which
 * isInputShutdown is true. writeAll sends several Buffers in order and drains them.
 */
package app.net.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.io.Buffer;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketConnectionTest {

  /**
   * Renders a Buffer's content as ASCII for string comparison.
   */
  private static String text(Buffer buffer) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    buffer.writeTo(out);
    return out.toString(StandardCharsets.US_ASCII);
  }

  @Test
  public void fillsAndWritesOverSocket() throws Exception {
    // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single client.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Socket client = new Socket("127.0.0.1", server.getLocalPort());
        Socket accepted = server.accept()) {
      SocketConnection connection = new SocketConnection(accepted);
      assertEquals("127.0.0.1", connection.getRemoteAddr());
      assertEquals(server.getLocalPort(), connection.getLocalPort());

      client.getOutputStream().write("GET /stream/ HTTP/1.1\r\n".getBytes(StandardCharsets.US_ASCII));
      Buffer in = new Buffer(4096);
      // The count returned by fill equals the buffer's length afterwards, checked below.
      int n = connection.fill(in);
      assertEquals("GET /stream/ HTTP/1.1\r\n", text(in));
      assertEquals(n, in.length());

      Buffer header = new Buffer("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      // The header and the received request go out in that order; the return is their total
      // length, and the request buffer is left empty.
      assertEquals(header.length() + in.length(), connection.writeAll(header, in, null));
      assertFalse(in.hasContent());
      connection.flush();
      // Shutting down output ends the stream, so readAllBytes on the client returns instead of
      // waiting.
      connection.shutdownOutput();
      assertEquals("HTTP/1.1 200 OK\r\n\r\nGET /stream/ HTTP/1.1\r\n",
          new String(client.getInputStream().readAllBytes(), StandardCharsets.US_ASCII));

      client.close();
      // Once the client closes, fill returns -1 and marks input as shut down.
      assertEquals(-1, connection.fill(new Buffer(16)));
      assertTrue(connection.isInputShutdown());
    }
  }

  @Test
  public void readTimeoutEndsInput() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Socket client = new Socket("127.0.0.1", server.getLocalPort());
        Socket accepted = server.accept()) {
      // The second argument becomes the socket's read timeout in milliseconds.
      SocketConnection connection = new SocketConnection(accepted, 200);
      assertEquals(200, accepted.getSoTimeout());
      // The client sends nothing, so the read times out after 200 ms; fill reports -1 as at end of
      // stream, yet the connection stays open until close().
      assertEquals(-1, connection.fill(new Buffer(16)));
      assertTrue(connection.isInputShutdown());
      assertTrue(connection.isOpen());
      connection.close();
      assertFalse(connection.isOpen());
    }
  }
}
