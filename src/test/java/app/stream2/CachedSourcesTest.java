/*
 * Exercises the caching sources that StreamFactory.openSource builds: a BlockCache over a local
 * file and a BufferedHttpStream over an httplive URL. Every read goes through read, which runs it
 * on another thread under a time limit, so a stalled source fails the test instead of hanging it.
 * The BlockCache tests cover failed block loads, random offsets, CacheStream.writeTo, one shared
 * cache per path and an idle prefetcher. The HTTP tests cover a probe past the buffer and a reader
 * that the ring has left behind.
 */
package app.stream2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.TestHttpServer;

@RunWith(RobolectricTestRunner.class)
public class CachedSourcesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private static final int MIB = 1024 * 1024;

  /** Reads n bytes from in, or up to its end, within 20 s. */
  private static byte[] read(InputStream in, int n) throws Exception {
    // Stops at n bytes or at end of stream, so Integer.MAX_VALUE reads to the end, and each read
    // asks only for what is still missing. An IOException reaches the caller as an
    // ExecutionException whose cause is the RuntimeException thrown below. A read that takes over
    // 20 s ends in a TimeoutException.
    return CompletableFuture.supplyAsync(() -> {
      try {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[300_000];
        while (out.size() < n) {
          int r = in.read(buf, 0, Math.min(buf.length, n - out.size()));
          if (r < 0) break;
          out.write(buf, 0, r);
        }
        return out.toByteArray();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }).get(20, TimeUnit.SECONDS);
  }

  @Test
  public void blockCacheServesBytesAtRandomOffsetsAfterAFailedRead() throws Exception {
    byte[] data = DataSourcesTest.bytes(4, 5 * MIB + 123_456);
    File file = tmp.newFile("movie.mkv");
    Files.write(file.toPath(), data);
    DataSource cache = StreamFactory.openSource(file.getPath(), true);
    assertTrue(cache instanceof BlockCache);
    assertEquals(data.length, cache.length());

    // a block that cannot be read (file away, then cut short) fails the read; later it loads
    File away = new File(file + ".away");
    // Pass 0 renames the file away, so the block at 2 MiB + 10 cannot load. Pass 1 cuts the file
    // to 3 MiB, so 3 MiB + 10 lies past its end. Once the file is put back, the same offset must
    // read correctly, so a failed load is tried again rather than kept.
    for (int i = 0; i < 2; i++) {
      int offset = (2 + i) * MIB + 10;
      if (i == 0) assertTrue(file.renameTo(away)); else Files.write(file.toPath(), Arrays.copyOf(data, 3 * MIB));
      try {
        read(cache.openStreamAt(offset), 100);
        fail("read a block of a missing file");
      } catch (ExecutionException expected) {
        assertTrue(expected.getCause().getCause() instanceof IOException);
      }
      if (i == 0) assertTrue(away.renameTo(file)); else Files.write(file.toPath(), data);
      assertArrayEquals(Arrays.copyOfRange(data, offset, offset + 100), read(cache.openStreamAt(offset), 100));
    }

    Random random = new Random(5);
    for (int i = 0; i < 12; i++) {
      // n is capped at the bytes left after offset, so copyOfRange stays inside data.
      int offset = random.nextInt(data.length), n = Math.min(random.nextInt(2 * MIB), data.length - offset);
      assertArrayEquals("at " + offset, Arrays.copyOfRange(data, offset, offset + n), read(cache.openStreamAt(offset), n));
    }
    // the proxy's way: whole rest of a block per call, prefetching ahead
    BlockCache.CacheStream stream = (BlockCache.CacheStream) cache.openStreamAt(MIB / 2);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // writeTo returns the number of bytes it wrote, and the first call that writes none ends the
    // loop.
    while (stream.writeTo(out) > 0) { }
    assertArrayEquals(Arrays.copyOfRange(data, MIB / 2, data.length), out.toByteArray());
    // This compares identity, not equality: opening the same path again returns the very same
    // cache.
    assertTrue(StreamFactory.openSource(file.getPath(), true) == cache);
    ((BlockCache) cache).destroy();
  }

  @Test
  public void blockCachePrefetcherWaitsForAReadPastTheFirstBlock() throws Exception {
    File file = tmp.newFile("clip.mp4");
    Files.write(file.toPath(), DataSourcesTest.bytes(9, 3 * MIB));
    BlockCache cache = (BlockCache) StreamFactory.openSource(file.getPath(), true);
    ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    long[] ids = Thread.getAllStackTraces().keySet().stream()
        .filter(t -> t instanceof BlockCache.Prefetcher).mapToLong(Thread::getId).toArray();
    // The sum is taken once before and once after the sleep; only Prefetcher threads alive right
    // after opening are counted.
    long cpu = Arrays.stream(ids).map(threads::getThreadCpuTime).sum();
    Thread.sleep(1000);
    cpu = Arrays.stream(ids).map(threads::getThreadCpuTime).sum() - cpu;
    cache.destroy();
    // CPU time is in nanoseconds, so the limit is 100 ms over the 1 s sleep. Nothing is read, so a
    // prefetcher should be waiting, not spinning.
    assertTrue("prefetching used " + cpu / 1_000_000 + " ms of CPU", cpu < 100_000_000L);
  }

  @Test
  public void bufferedHttpStreamDeliversLiveStreamToItsEnd() throws Exception {
    byte[] data = DataSourcesTest.bytes(6, 6 * MIB + 4321);
    try (TestHttpServer http = new TestHttpServer()) {
      http.live("/live.ts", data);
      DataSource source = StreamFactory.openSource("httplive://" + http.hostPort() + "/live.ts", false);
      assertTrue(source instanceof BufferedHttpStream);
      // a probe far past what is buffered gets the start of the stream, one 64386-byte piece
      InputStream probe = source.openStreamAt(30L * MIB);
      byte[] buf = new byte[MIB];
      assertEquals(64386, probe.read(buf, 0, buf.length));
      assertArrayEquals(Arrays.copyOf(data, 64386), Arrays.copyOf(buf, 64386));
      // 30 MiB is far past the 6 MiB of data. After its one piece the probe ends instead of
      // blocking for more.
      assertEquals(-1, probe.read(buf, 0, buf.length));

      assertArrayEquals(data, read(source.getInputStream(), Integer.MAX_VALUE));
      source.close();
    }
  }

  @Test
  public void bufferedHttpStreamMovesALateReaderToBytesTheRingStillHolds() throws Exception {
    byte[] data = DataSourcesTest.bytes(8, 16 * MIB);
    try (TestHttpServer http = new TestHttpServer()) {
      http.live("/live.ts", data);
      DataSource source = StreamFactory.openSource("httplive://" + http.hostPort() + "/live.ts", false);
      read(source.getInputStream(), 8 * MIB);
      Thread.sleep(2000); // the ring fills to its limit ahead of that reader, over the bytes at 1 MiB
      // The ring no longer holds the bytes at 1 MiB, so this reader is moved forward. Comparing
      // with the last late.length bytes of data checks that it then gets everything to the end
      // without gaps.
      byte[] late = read(source.openStreamAt(MIB), 16 * MIB);
      assertTrue(late.length > MIB);
      assertArrayEquals(Arrays.copyOfRange(data, data.length - late.length, data.length), late);
      source.close();
    }
  }
}
