/*
 * Creates a temp dir with an export folder inside it and starts rpcbind only when nothing answers
 * on port 111. It then writes a Ganesha config for two freshly chosen ports and launches
 * ganesha.nfsd in the foreground. The constructor returns only once port 111, the NFS port and the
 * mount port all accept connections. A failed start closes whatever was started and throws, naming
 * the dir that holds the logs. url() builds paths under the export, and close() hands both
 * processes to Servers.stop, which skips a null rpcbind.
 */
package testing;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * NFS-Ganesha for tests (Debian packages nfs-ganesha, nfs-ganesha-vfs and rpcbind, installed by
 * .ci/run): NFSv3 on 127.0.0.1 at free ports, its own config and log in a temp dir, exporting
 * exportDir read-only under its own path. libnfs finds the server through the portmapper, so
 * rpcbind is started too when none listens on port 111. Runs as root, as CI does. close() stops
 * what it started and removes the dir. Both run in sessions of their own (setsid), so no signal
 * of theirs to their process group reaches the test JVM.
 */
public class NfsServer implements Closeable {
  public final File dir;
  public final File exportDir;
  private final Process rpcbind;
  private final Process ganesha;

  public NfsServer() throws IOException, InterruptedException {
    dir = Files.createTempDirectory("nfs").toFile();
    exportDir = new File(dir, "export");
    exportDir.mkdirs();
    // Null when a portmapper already listens; that one is then neither waited for here nor stopped
    // by close().
    rpcbind = Servers.listening(111) ? null : new ProcessBuilder("setsid", "rpcbind", "-f", "-w")
        .redirectErrorStream(true).redirectOutput(new File(dir, "rpcbind.log")).start();
    int nfsPort = Servers.freePort(), mountPort = Servers.freePort();
    File conf = new File(dir, "ganesha.conf");
    // Path and Pseudo are both the absolute export path, which is why url() can put the file path
    // itself into the URL.
    Files.write(conf.toPath(), String.join("\n",
        "NFS_CORE_PARAM {",
        "  Protocols = 3; Bind_addr = 127.0.0.1; NFS_Port = " + nfsPort + "; MNT_Port = " + mountPort + ";",
        "  Enable_NLM = false; Enable_RQUOTA = false;",
        "}",
        "NFSV4 { Graceless = true; }",
        "EXPORT {",
        "  Export_Id = 1; Path = " + exportDir + "; Pseudo = " + exportDir + ";",
        "  Access_Type = RO; Squash = No_Root_Squash; Protocols = 3; Transports = TCP; SecType = sys;",
        "  FSAL { Name = VFS; }",
        "}",
        "").getBytes(StandardCharsets.UTF_8));
    // -F keeps ganesha in the foreground, so the Process object is the daemon itself and destroy()
    // reaches it.
    ganesha = new ProcessBuilder("setsid", "ganesha.nfsd", "-F", "-f", conf.getPath(), "-L", dir + "/ganesha.log",
        "-p", dir + "/ganesha.pid").redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
    // Up to 150 checks 100 ms apart, about 15 s; port 111 is checked as well, because rpcbind may
    // only just have been started above.
    if (!Servers.started(ganesha, 150, 111, nfsPort, mountPort)) {
      close();
      throw new IOException("ganesha did not start, see " + dir);
    }
  }

  /** nfs:// URL of a path in the export. */
  public String url(String path) {
    return "nfs://127.0.0.1" + exportDir + "/" + path;
  }

  @Override
  public void close() {
    Servers.stop(dir, ganesha, rpcbind);
  }
}
