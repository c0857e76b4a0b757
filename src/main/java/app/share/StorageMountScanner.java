/*
 * Scans the kernel mount table for external storage mount points and returns them as path, label
 * and kind records. getExternalStorages reads each line of mountTable and splits it into device,
 * mount point and filesystem. It drops mount points under excludedPrefixes, then keeps those whose
 * device starts with a sourcePrefixes entry and whose mount point starts with a storageRoots
 * entry. A relaxed rule applies when the model string contains both "SHIELD" and "TV". Only
 * directories the process can execute are returned.
 */
package app.share;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StorageMountScanner {

    /**
     * Accepted mount point roots, compared against the lower-cased mount point.
     */
    private static final String[] storageRoots = {"/mnt", "/removable", "/storage"};
    /**
     * Checked first: any match rejects the line whatever the other rules say. The entries are
     * lower case because the mount point is lower-cased before the comparison.
     */
    private static final String[] excludedPrefixes = {"/mnt/secure", "/mnt/shell", "/mnt/asec", "/mnt/obb", "/mnt/media_rw/extsdcard", "/mnt/media_rw/sdcard", "/mnt/media_rw/usbdisk", "/storage/emulated", "/mnt/runtime"};
    /**
     * Accepted device prefixes, compared against the lower-cased device name.
     */
    private static final String[] sourcePrefixes = {"/dev/block/vold", "/dev/fuse", "/mnt/media_rw"};
    // the kernel's mount table
    static String mountTable = "/proc/mounts";

    /**
     * kind is 0 for ordinary mounts and 2 for mounts accepted through the relaxed model rule; 1
     * overrides both when "sdcard" appears in the mount point or filesystem. label is the last
     * path segment.
     */
    public static class ExternalStorage{
        public String path;
        public String label;
        public int kind;
    }

    public static ArrayList<ExternalStorage> getExternalStorages() {

        ArrayList<ExternalStorage> storages = new ArrayList<>();

        ArrayList<String> mounts = new ArrayList<>();

        // Any read failure returns the empty list; lines of 10 characters or fewer are dropped
        // before matching.
        try {
            InputStream instream = new FileInputStream(mountTable);
            InputStreamReader inputreader = new InputStreamReader(instream);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line;

            while (( line = buffreader.readLine()) != null)
                if (line.length() > 10) mounts.add(line);

            instream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return storages;
        }

        if (mounts.isEmpty()) return storages;

        boolean isShieldTv = false;
        String m = android.os.Build.MODEL;
        if (m.contains("SHIELD") && m.contains("TV")) isShieldTv = true;

        // Matches /storage/<a>/<b>, that is, at least two segments below /storage.
        Pattern SHIELD_ANDROID_PATTERN = Pattern.compile("^\\/storage\\/.+\\/.+$");

        // device, mount point, filesystem, options
        final Pattern linePattern = Pattern.compile("^(.+?)\\s+(.+?)\\s+(.+?)\\s+(.+?)\\s");
        // The pattern needs whitespace after the fourth field, so a line that ends right after the
        // options gives no match and is skipped.
        for (String mountLine : mounts) {
            Matcher m2 = linePattern.matcher(mountLine);
            while (m2.find()) {
                String device = m2.group(1);
                String mpoint = m2.group(2);
                String filesystem = m2.group(3);
                m2.group(4);

                boolean ok = true;
                for (String prefix : excludedPrefixes)
                    if (mpoint.toLowerCase().startsWith(prefix))
                        ok = false;

                if (ok) {

                    boolean srcOK = false;
                    for (String prefix : sourcePrefixes)
                        if (device.toLowerCase().startsWith(prefix))
                            srcOK = true;

                    boolean mpOK = false;
                    for (String prefix : storageRoots)
                        if (mpoint.toLowerCase().startsWith(prefix))
                            mpOK = true;

                    // On SHIELD TV, network and nested storage mounts are accepted as well
                    boolean tvOK = false;
                    // The else binds to the inner if: a device starting with "//" and mounted
                    // under /storage/, or any nested /storage path, qualifies and bypasses the
                    // source and root checks, but not the exclusions, so /storage/emulated/0 is
                    // still rejected.
                    if (isShieldTv)
                        if (device.startsWith("//") && mpoint.startsWith("/storage/"))
                            tvOK = true;
                        else if (SHIELD_ANDROID_PATTERN.matcher(mpoint).find())
                            tvOK = true;

                    if (tvOK) {
                        srcOK = true;
                        mpOK = true;
                    }

                    // Example: "/dev/fuse /storage/ABCD-1234 fuse rw ..." yields path
                    // "/storage/ABCD-1234/", label "ABCD-1234" and kind 0, provided the directory
                    // passes canExecute.
                    if (srcOK && mpOK)
                        if (new File(mpoint).canExecute()) {
                            ExternalStorage es = new ExternalStorage();
                            es.path = mpoint + "/";
                            es.kind = tvOK?2:0;
                            es.label = "";
                            if (mpoint.toLowerCase().contains("sdcard")) es.kind = 1;
                            if (filesystem.toLowerCase().contains("sdcard")) es.kind = 1;
                            // The label keeps the original case, because it is cut from mpoint and
                            // not from the lower-cased copy.
                            int i = mpoint.lastIndexOf("/");
                            if (i >= 0) es.label = mpoint.substring(i + 1);
                            Log.i("StorageManager", "External mount point " + es.label + " is ok: "+ es.path);
                            storages.add(es);
                        }
                }

            }
        }

        return storages;
    }

}
