/*
 * StorageMountScanner reads the mount table named by its static mountTable field, which scan()
 * points at a temporary file before each scan. Each line gives a source, a mount point, a type and
 * options, and getExternalStorages returns entries with path, label and kind.
 */
package app.share;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageMountScannerTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  // a mount point must exist on this machine: /mnt is always there
  private List<String> scan(String... lines) throws Exception {
    File table = tmp.newFile();
    Files.write(table.toPath(), List.of(lines));
    // The static field is set before getExternalStorages() runs and is not restored afterwards.
    StorageMountScanner.mountTable = table.getPath();
    List<String> found = new ArrayList<>();
    for (StorageMountScanner.ExternalStorage e : StorageMountScanner.getExternalStorages()) {
      found.add(e.path + " " + e.label + " " + e.kind);
    }
    return found;
  }

  @Test
  public void mountsReadFromTheMountTable() throws Exception {
    // Only the vold public vfat line and the fuse sdcardfs line on /mnt give storages, both as
    // path "/mnt/" with label "mnt", with kinds 0 and 1 in table order; the proc line is dropped.
    assertEquals(List.of("/mnt/ mnt 0", "/mnt/ mnt 1"), scan(
        "proc /proc proc rw,nosuid 0 0",
        "/dev/block/vold/public:8,1 /mnt vfat rw,relatime 0 0",
        "/dev/fuse /mnt sdcardfs rw,nosuid 0 0",
        // not a storage source, an excluded mount point, a mount point that isn't there
        "/dev/block/sda1 /mnt ext4 rw 0 0",
        "/dev/block/vold/public:8,17 /mnt/media_rw/usbdisk vfat rw 0 0",
        "/dev/block/vold/public:8,33 /storage/0000-ABCD vfat rw 0 0"));
  }
}
