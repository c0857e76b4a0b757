/*
 * Reads a remote resource over plain HTTP with Commons HttpClient and uses Range requests to start
 * at any offset. The constructor sends one GET only to learn the Content-Length, then aborts it.
 * Each openStreamAt or getInputStream call sends its own GET and returns the body wrapped so that
 * closing it aborts and releases that request.
 */
package app.stream2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import com.google.common.io.ByteStreams;
import errors.CacheException;
import errors.ProxyException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Stream that supports 'Range' parameter.
 */

public class WebDavStream implements DataSource {

    /**
     * One manager serves the probe request and every stream opened later, so several streams can
     * be open at once. close shuts it down.
     */
    private MultiThreadedHttpConnectionManager connectionManager;
    private HttpClient client;
    private String url;
    /**
     * Set from the constructor's probe response and returned unchanged by length.
     */
    private long contentLength = -1;

    public WebDavStream(String url) throws CacheException, ProxyException {

        if (url.length() < 6) throw new ProxyException(url);

        this.url = "http://" + url.substring(7);

        connectionManager = new MultiThreadedHttpConnectionManager();
        client = new HttpClient(connectionManager);

        // Every request made through this client sends this User-Agent.
        client.getParams().setParameter("http.useragent", "DrameZo/1.0 GTVMediaPlayer/1.0");

        HttpMethodBase method = new GetMethod(this.url);

        try {

            int res = client.executeMethod(method);

            // Only 200 counts as found; any other status becomes ProxyException.
            if (res != HttpStatus.SC_OK) {
                System.out.println("Res:" + res);
                throw new ProxyException(this.url);
            }

            contentLength = method.getResponseContentLength();
            System.out.println("WebDAV: size " + contentLength);

            // Aborting stops the probe before its body is downloaded.
            method.abort();
        } catch (HttpException ex) {
            ex.printStackTrace();
            throw new ProxyException(url);
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new CacheException();
        } finally {
            // Runs on every path, so the probe's connection always goes back to the manager.
            method.releaseConnection();
        }

    }

    @Override
    public void close() {
        connectionManager.shutdown();
    }

    @Override
    public InputStream openStreamAt(long pos) throws CacheException {
        final HttpMethodBase method = new GetMethod(url);
        // Open-ended range from pos to the end of the resource; a server that ignores it answers
        // 200 from byte 0, so the bytes before pos are skipped.
        method.setRequestHeader(new Header("Range", "bytes=" + pos + "-"));

        try {
            int res = client.executeMethod(method);
            System.out.println("Res: " + res);
            // Other statuses abort and release the request first; the CacheException thrown here
            // is caught below and rethrown as a new CacheException.
            if (res != HttpStatus.SC_PARTIAL_CONTENT && res != HttpStatus.SC_OK) {
                method.abort();
                method.releaseConnection();
                throw new CacheException();
            }

            method.getResponseHeaders();

            InputStream body = method.getResponseBodyAsStream();
            if (res == HttpStatus.SC_OK)
                ByteStreams.skipFully(body, pos);
            // Closing aborts instead of draining the rest of the body, and the finally releases
            // the connection even if abort throws.
            return new FilterInputStream(body) {

                @Override
                public void close() {
                    try {
                        method.abort();
                    } finally {
                        method.releaseConnection();
                    }
                }
            };

        } catch (HttpException ex) {
            ex.printStackTrace();
            throw new CacheException();
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new CacheException();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new CacheException();
        }
    }

    @Override
    public boolean canSkip() {
        return false;
    }

    @Override
    public String getMimeType() {
        return null;
    }

    @Override
    public InputStream getInputStream() throws CacheException {

        // Sends no Range header, so it reads the whole body, and only 200 is accepted.
        final HttpMethodBase method = new GetMethod(url);
        try {
            if (client.executeMethod(method) != HttpStatus.SC_OK) {
                method.abort();
                method.releaseConnection();
                throw new CacheException();
            }

            return new FilterInputStream(method.getResponseBodyAsStream()) {

                @Override
                public void close() {
                    try {
                        method.abort();
                    } finally {
                        method.releaseConnection();
                    }
                }
            };


        } catch (HttpException ex) {
            ex.printStackTrace();
            throw new CacheException();
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new CacheException();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new CacheException();
        }
    }

    @Override
    public String getPath() {
        return url;
    }

    @Override
    public long length() {
        return contentLength;
    }
}
