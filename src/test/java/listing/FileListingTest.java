package listing;

import static app.stream2.DataSourcesTest.assertDelivers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.stream2.DataSource;
import app.stream2.StreamFactory;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.NfsServer;
import testing.SambaServer;
import webdav.NfsStream;

/**
 * Folder listings of network shares through the native engine's folder calls, and files read
 * through its file calls (webdav.NfsStream).
 */
@RunWith(RobolectricTestRunner.class)
public class FileListingTest {
    static final File SAMPLE = new File(System.getProperty("test.media"), "sample.mkv");

    private static Map<String, FileListing.ListingEntry> byName(FileListing listing) {
        Map<String, FileListing.ListingEntry> map = new HashMap<>();
        for (FileListing.ListingEntry e : listing.getEntries()) map.put(e.name, e);
        return map;
    }

    private static void fill(File dir) throws Exception {
        Files.copy(SAMPLE.toPath(), new File(dir, "sample.mkv").toPath(), StandardCopyOption.REPLACE_EXISTING);
        new File(dir, "Season 1").mkdir();
    }

    /** The location reads as the sample, from the start and from an offset. */
    private static void assertReadsSample(String location) throws Exception {
        DataSource source = StreamFactory.openLocation(location);
        assertTrue(source instanceof NfsStream);
        assertDelivers(Files.readAllBytes(SAMPLE.toPath()), source, 100_000);
    }

    @Test
    public void listsAndReadsAnSmb2Share() throws Exception {
        try (SambaServer smb = new SambaServer("secret")) {
            fill(smb.shareDir);
            Map<String, FileListing.ListingEntry> entries = byName(FileListing.fromSmb(smb.url(""), "", smb.user, "secret"));
            assertEquals(2, entries.size());
            assertEquals(SAMPLE.length(), entries.get("sample.mkv").size);
            assertFalse(entries.get("sample.mkv").isDirectory);
            assertTrue(entries.get("Season 1").isDirectory);
            // the query as SmbFileSystem.buildUrl writes it for an SMB2 bookmark
            assertReadsSample(smb.url("sample.mkv") + "?p=secret&u=" + smb.user + "&v=2");
            try {
                FileListing.fromSmb(smb.url(""), "", smb.user, "wrong");
                fail();
            } catch (FileListing.ListingAuthException expected) {
            }
        }
    }

    @Test
    public void listsAndReadsAnNfsExport() throws Exception {
        try (NfsServer nfs = new NfsServer()) {
            fill(nfs.exportDir);
            Map<String, FileListing.ListingEntry> entries = byName(FileListing.fromNfs(nfs.url("")));
            assertEquals(2, entries.size());
            FileListing.ListingEntry file = entries.get("sample.mkv");
            assertFalse(file.isDirectory);
            assertEquals(SAMPLE.length(), file.size);
            assertEquals(new File(nfs.exportDir, "sample.mkv").lastModified() / 1000, file.modified / 1000);
            assertTrue(entries.get("Season 1").isDirectory);
            assertTrue(FileListing.fromNfs(nfs.url("Season 1/")).getEntries().isEmpty());
            assertReadsSample(nfs.url("sample.mkv"));
            try {
                FileListing.fromNfs(nfs.url("missing"));
                fail();
            } catch (FileListing.ListingNotFoundException expected) {
            }
        }
    }
}
