/*
 * Builds a self-contained smbd in four ordered steps. It writes smb.conf with every state, lock,
 * pid and passdb path inside the temp dir, then adds the current user to that passdb by feeding
 * smbpasswd the password twice on stdin. After that it starts smbd and waits for its port. The
 * config must exist before smbpasswd reads it, and the user must be in the passdb before clients
 * log in. If smbpasswd fails, the constructor throws before smbd starts; if smbd fails to listen,
 * it closes and throws.
 */
package testing;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Samba's smbd for tests (Debian package samba, installed by .ci/run): its own config, passdb and
 * state in a temp dir, listening on 127.0.0.1 at a free port, one share "share" (directory
 * shareDir, writable) and one user: the Unix user running the tests (smbd maps Samba users to Unix
 * users) with the given password. SMB1 (NT1) is allowed for jcifs 1.3.17, NTLMv2 auth is Samba's
 * default. Runs as root, as CI does. close() stops smbd and removes the dir. smbd runs in a session
 * of its own (setsid): on shutdown it signals its whole process group, which must not be ours.
 */
public class SambaServer implements Closeable {
  public final File dir;
  public final File shareDir;
  public final int port;
  /**
   * The JVM's user name; smbd maps the Samba user onto the Unix user of the same name.
   */
  public final String user = System.getProperty("user.name");
  public final String password;
  private final Process smbd;

  public SambaServer(String password) throws IOException, InterruptedException {
    this.password = password;
    dir = Files.createTempDirectory("smbd").toFile();
    shareDir = new File(dir, "share");
    File state = new File(dir, "state");
    shareDir.mkdirs();
    state.mkdirs();
    // Not the standard SMB port, so url() has to carry it.
    port = Servers.freePort();
    File conf = new File(dir, "smb.conf");
    String st = state.getPath();
    // Samba expands %m in "log file" to the client's machine name, so each client gets a log file
    // of its own.
    Files.write(conf.toPath(), String.join("\n",
        "[global]",
        "server role = standalone server",
        "interfaces = 127.0.0.1",
        "bind interfaces only = yes",
        "smb ports = " + port,
        "disable netbios = yes",
        "server min protocol = NT1",
        "passdb backend = tdbsam:" + st + "/passdb.tdb",
        "private dir = " + st,
        "lock directory = " + st,
        "state directory = " + st,
        "cache directory = " + st,
        "pid directory = " + st,
        "ncalrpc dir = " + st + "/ncalrpc",
        "binddns dir = " + st + "/bind-dns",
        "log file = " + dir + "/log.%m",
        "load printers = no",
        "printing = bsd",
        "printcap name = /dev/null",
        "disable spoolss = yes",
        "[share]",
        "path = " + shareDir,
        "read only = no",
        "").getBytes(StandardCharsets.UTF_8));
    // -c makes smbpasswd use this config and so this passdb; -a adds the user; -s reads the new
    // password and its confirmation from stdin.
    Process add = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-a", "-s", user)
        .redirectErrorStream(true).redirectOutput(new File(dir, "smbpasswd.log")).start();
    // Closing stdin after both lines ends smbpasswd's input, so waitFor below does not hang on a
    // read.
    try (OutputStream in = add.getOutputStream()) {
      in.write((password + "\n" + password + "\n").getBytes(StandardCharsets.UTF_8));
    }
    // A non-zero exit throws before smbd is started, and the dir is kept for its log.
    if (add.waitFor() != 0) throw new IOException("smbpasswd failed, see " + dir);
    // --foreground keeps smbd as the child Process that close() destroys; --debug-stdout sends its
    // log into smbd.log.
    smbd = new ProcessBuilder("setsid", "/usr/sbin/smbd", "--foreground", "--no-process-group",
        "--configfile=" + conf.getPath(), "--debug-stdout")
        .redirectErrorStream(true).redirectOutput(new File(dir, "smbd.log")).start();
    // 100 checks 100 ms apart, about 10 s.
    if (!Servers.started(smbd, 100, port)) {
      close();
      throw new IOException("smbd did not start, see " + dir);
    }
  }

  /** smb:// URL of a path in the share, without credentials. */
  public String url(String path) {
    return "smb://127.0.0.1:" + port + "/share/" + path;
  }

  @Override
  public void close() {
    Servers.stop(dir, smbd);
  }
}
