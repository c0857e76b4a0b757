/*
 * Opens a file on an SMB share through jcifs as a DataSource. The constructor splits the
 * credentials off the URL's query, builds the SmbFile, and fails unless it is a regular file; it
 * also records the length. Each read then opens a new SmbFileInputStream on that same SmbFile.
 */
package webdav;

import app.stream2.DataSource;
import errors.CacheException;
import errors.ProxyException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Properties;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/**
 * File on an SMB share, read through jcifs. The url is the one SmbFileSystem.buildUrl writes: the
 * query after the last '?' carries the domain (d), password (p) and user (u), URL-encoded.
 */
public class SmbStream implements DataSource {

    private String url;
    private SmbFile file;
    private long length;

    public SmbStream(String url) throws CacheException, ProxyException {
        this.url = url;
        String path = url;
        String domain = "";
        String username = "";
        String password = "";
        // Only a '?' after the first character starts a query; the last one is used, so a '?'
        // inside the path stays part of the path.
        if (url.lastIndexOf('?') > 0) {
            path = url.substring(0, url.lastIndexOf('?'));
            Properties query = WebDavSource.parseQuery(url.substring(url.lastIndexOf('?') + 1));
            // Missing keys default to an empty string, so the query may hold any subset of d, p
            // and u.
            domain = query.getProperty("d", "");
            password = query.getProperty("p", "");
            username = query.getProperty("u", "");
        }
        try {
            // No credentials object is built when the username is empty.
            NtlmPasswordAuthentication auth = null;
            if (!username.equals("")) {
                auth = new NtlmPasswordAuthentication(domain, username, password);
            }
            // The SmbFile is created once and shared by every stream opened later. isFile() and
            // length() query the server during construction.
            file = new SmbFile(path, auth);
            // Folders, and anything that is not a regular file, are rejected as ProxyException.
            if (!file.isFile()) {
                throw new ProxyException(url);
            }
            length = file.length();
        } catch (MalformedURLException e) {
            throw new ProxyException(url);
        } catch (SmbException e) {
            e.printStackTrace();
            throw new CacheException();
        }
    }

    @Override
    public void close() {
    }

    @Override
    public InputStream openStreamAt(long position) throws CacheException {
        try {
            InputStream s = new SmbFileInputStream(file);
            // Skipping only moves the file pointer of the stream.
            if (position > 0) {
                s.skip(position);
            }
            return s;
        } catch (IOException e) {
            e.printStackTrace();
            throw new CacheException();
        }
    }

    @Override
    public boolean canSkip() {
        // Reports false, so callers are not told they can skip cheaply.
        return false;
    }

    @Override
    public String getMimeType() {
        return null;
    }

    @Override
    public InputStream getInputStream() throws CacheException {
        return openStreamAt(0);
    }

    @Override
    public String getPath() {
        return url;
    }

    @Override
    public long length() {
        // The size read at construction; it is not refreshed if the file changes.
        return length;
    }
}
