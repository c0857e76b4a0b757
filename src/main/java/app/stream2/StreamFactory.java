/*
 * Maps a location string to a DataSource by its scheme prefix, compared case-insensitively, and
 * returns null when no rule matches or the chosen source fails to open. openSource handles the two
 * live HTTP schemes itself. It sends every other location either to BlockCache or to openLocation,
 * whose rules run in a fixed order so the first match wins. Checked exceptions from constructors
 * are logged and become null.
 */
package app.stream2;

import android.util.Log;
import diagnostics.FileUrls;
import errors.CacheException;
import errors.ProxyException;
import webdav.NfsStream;
import webdav.SmbStream;
import webdav.WebDavSource;

/**
 * Factory for opening streams. Based on the location string it will determine
 * which DataSource to return.
 */
public class StreamFactory {

    private static String TAG = "DrameZoFileFactory";

    public static DataSource openSource(String location, boolean cache) {

        if (location.length() > 11 && location.substring(0, 11).toLowerCase().equals("httplive://")) {
            try {
                return new BufferedHttpStream("http://" + location.substring(11));
            } catch (ProxyException ex) {
                Log.d(TAG, "Http stream not found.");
            } catch (CacheException ex) {
                ex.printStackTrace();
                Log.d(TAG, "Unable to open Http stream");
            }

            return null;
        }

        if (location.length() > 12 && location.substring(0, 12).toLowerCase().equals("httpslive://")) {
            try {
                return new BufferedHttpStream("https://" + location.substring(12));
            } catch (ProxyException ex) {
                Log.d(TAG, "Http stream not found.");
            } catch (CacheException ex) {
                ex.printStackTrace();
                Log.d(TAG, "Unable to open Http stream");
            }

            return null;
        }

        // With cache set, every non-live location goes to BlockCache, including those openLocation
        // would accept.
        if (cache) {
            try {
                return BlockCache.open(location);
            } catch (CacheException e) {
                e.printStackTrace();
                return null;
            } catch (ProxyException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return openLocation(location);
        }
    }

    public static DataSource openLocation(String location) {

        // An absolute path is first turned into a file URL and then runs through the checks below.
        if (location.length() > 0 && location.charAt(0) == '/') {
            location = FileUrls.toFileUrl(location);
        }

        if ( (location.length() > 6 &&
             (location.substring(location.length() - 6).equals("_0.IFO") || location.contains("_0.IFO?")))) {

            //Multipart
            try {
                return new MultiPartSource(location);
            } catch (ProxyException ex) {
                Log.d(TAG, "File not found: " + location);
            }

            return null;
        }

        if (location.length() > 7 && location.substring(0, 7).toLowerCase().equals("file://")) {

            //File
            try {
                return new FileSource(location.substring(7));
            } catch (ProxyException ex) {
                Log.d(TAG, "File not found: " + location);
            }

            return null;
        }

        if (location.length() > 6 && location.substring(0, 6).toLowerCase().equals("smb://")) {
            try {
                if (location.indexOf("&v=2") > 0 || location.indexOf("?v=2") > 0) {
                    return new NfsStream(location);
                } else {
                    return new SmbStream(location);
                }
            } catch (ProxyException ex) {
                // Reported below
            } catch (CacheException ex) {
                ex.printStackTrace();
                return null;
            }

            Log.d(TAG, "File not found: " + location);
            return null;
        }


        if ((location.length() > 6 && location.substring(0, 6).toLowerCase().equals("dav://")) ||
            (location.length() > 7 && location.substring(0, 7).toLowerCase().equals("davs://"))) {
            try {
                return new WebDavSource(location);
            } catch (ProxyException ex) {
                // Reported below
            } catch (CacheException ex) {
                ex.printStackTrace();
                return null;
            }

            Log.d(TAG, "File not found: " + location);
            return null;
        }

        if (location.length() > 7 && location.substring(0, 7).toLowerCase().equals("upnp://")) {
            try {
                return new WebDavStream(location);
            } catch (ProxyException ex) {
                // Reported below
            } catch (CacheException ex) {
                ex.printStackTrace();
                return null;
            }

            Log.d(TAG, "File not found: " + location);
            return null;
        }

        if (location.length() > 6 && location.substring(0, 6).toLowerCase().equals("nfs://")) {

            //NFS
            return new NfsStream(location);
        }

        // HttpSource gets the full URL, and any exception it throws ends in null.
        if (location.length() > 8 && location.substring(0, 7).toLowerCase().equals("http://")) {
            try {
                return new HttpSource(location);
            } catch (ProxyException ex) {
                Log.d(TAG, "Http stream not found.");
            } catch (CacheException ex) {
                ex.printStackTrace();
                Log.d(TAG, "Unable to open Http stream");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        if (location.length() > 8 && location.substring(0, 8).toLowerCase().equals("https://")) {
            try {
                return new HttpSource(location);
            } catch (ProxyException ex) {
                Log.d(TAG, "Http stream not found.");
            } catch (CacheException ex) {
                ex.printStackTrace();
                Log.d(TAG, "Unable to open Http stream");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        // Unknown schemes and relative paths end here.
        return null;
    }
}
