package listing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.NfsServer;

/** Folder listings of network shares through the native engine's folder calls. */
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

    @Test
    public void listsAnNfsExport() throws Exception {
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
            try {
                FileListing.fromNfs(nfs.url("missing"));
                fail();
            } catch (FileListing.ListingNotFoundException expected) {
            }
        }
    }
}
