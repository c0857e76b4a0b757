package testing;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

/** What the test servers share: ports on 127.0.0.1, waiting for their processes, and cleaning up. */
final class Servers {
  /**
   * Binding port 0 lets the OS pick a port; the socket closes on return, so the daemon can bind
   * that port itself.
   */
  static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      return s.getLocalPort();
    }
  }

  /**
   * Any IOException, such as connection refused or the 500 ms timeout, counts as not listening.
   */
  static boolean listening(int port) {
    try (Socket s = new Socket()) {
      s.connect(new InetSocketAddress("127.0.0.1", port), 500);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Waits until every port listens, checking every 100 ms; false once process has died or after
   * tries checks.
   */
  static boolean started(Process process, int tries, int... ports) throws InterruptedException {
    // The ports are checked before the first sleep, so a server that is already up returns at
    // once. Otherwise the loop gives up after tries sleeps, about tries × 100 ms plus the time the
    // connection attempts take.
    for (int i = 0; !allListening(ports); i++) {
      if (i == tries || !process.isAlive()) return false;
      Thread.sleep(100);
    }
    return true;
  }

  private static boolean allListening(int... ports) {
    for (int port : ports) {
      if (!listening(port)) return false;
    }
    return true;
  }

  /** Stops the processes (null ones skipped), then removes dir with everything in it. */
  static void stop(File dir, Process... processes) {
    for (Process p : processes) {
      if (p == null) continue;
      // destroy() asks the process to end; the wait of up to 10 s gives it time to exit before its
      // files are deleted, and no forced kill follows.
      p.destroy();
      try {
        p.waitFor(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // Restores the interrupt flag and carries on with the next process and the deletion.
        Thread.currentThread().interrupt();
      }
    }
    try (var files = Files.walk(dir.toPath())) {
      // Reverse order puts children before their parents, so each directory is already empty when
      // it is deleted; a failed delete() is ignored.
      files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    } catch (IOException e) {
      // left in the temp dir
    }
  }
}
