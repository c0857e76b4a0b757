/*
 * Serves one remote file to DataSource consumers over HTTP or HTTPS, starting from a dav-style
 * address that may carry credentials in its query string. The constructor takes out the
 * credentials and builds an encoded http(s) URL. It then sends one GET only to learn the length.
 * Each stream call sends its own GET through the shared HttpClient, whose multi-threaded
 * connection manager lets several requests be open at once. Closing a returned stream aborts and
 * releases its request, and close() shuts the manager down.
 */
package webdav;

import android.net.Uri;

import app.stream2.DataSource;
import errors.CacheException;
import errors.ProxyException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;

import com.google.common.io.ByteStreams;

public class WebDavSource implements DataSource {

    private String url;
    private HttpClient httpClient;
    private MultiThreadedHttpConnectionManager connectionManager;
    /**
     * Stays -1 until the constructor's GET succeeds, and the response can itself report -1 when
     * the server sends no length.
     */
    private long contentLength = -1;

    public WebDavSource(String uri) throws CacheException, ProxyException {
        String username = "";
        String password = "";
        if (uri.lastIndexOf('?') > 0) {
            Properties properties = parseQuery(uri.substring(uri.lastIndexOf('?') + 1));
            username = properties.getProperty("u", "");
            password = properties.getProperty("p", "");
            uri = uri.substring(0, uri.lastIndexOf('?'));
        }
        // buildUrl cuts off six or seven characters, so a shorter address would make its substring
        // throw.
        if (uri.length() < 7) throw new ProxyException(uri);
        this.url = buildUrl(uri);

        this.connectionManager = new MultiThreadedHttpConnectionManager();

        this.httpClient = new HttpClient(connectionManager);
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password);
        // AuthScope.ANY answers a challenge from any host or realm with these credentials.
        httpClient.getState().setCredentials(AuthScope.ANY, credentials);

        // Only the lengths of the credentials are logged, never their text.
        System.out.println("WebDAV: "+url+" username: "+username.length()+" password: "+password.length());
        GetMethod method = new GetMethod(url);
        try {
            int res = httpClient.executeMethod(method);
            // Every status other than 200, 206 included, rejects the address.
            if (res != HttpStatus.SC_OK) {
                System.out.println("Res:"+res);
                throw new ProxyException(url);
            }
            this.contentLength = method.getResponseContentLength();
            System.out.println("WebDAV: size "+contentLength);
            // Aborting drops the body, so the size is learned without downloading the file.
            method.abort();
        }
        catch (HttpException e) {
            // A protocol failure becomes ProxyException and any other I/O failure becomes
            // CacheException.
            e.printStackTrace();
            throw new ProxyException(uri);
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new CacheException();
        }
        finally {
            method.releaseConnection();
        }
    }


    /**
     * Splits on '&' and drops tokens without '='. Keys are decoded and trimmed, values only
     * decoded, and a repeated key keeps its last value, so "a=1&b&a=2" yields {a=2}.
     */
    static Properties parseQuery(String queryString) {
        Properties queries = new Properties();
        StringTokenizer st = new StringTokenizer(queryString, "&");
        while (st.hasMoreTokens()) {
            String nextToken = st.nextToken();
            int inx = nextToken.indexOf('=');
            if (inx >= 0)
                queries
                        .put(URLDecoder.decode(nextToken.substring(0, inx)).trim(),
                                URLDecoder.decode(nextToken.substring(inx+1)));
        }
        return queries;
    }

    private String buildUrl(String uri) {
        boolean isHttps = false;
        if (uri.startsWith("davs")) {
            isHttps = true;
            uri = uri.substring(7);
        }
        else uri = uri.substring(6);
        // Each segment is encoded on its own so the slashes survive, and the trailing slash added
        // by the loop is cut off below. Colons stay, so a host's port survives too.
        String[] parts = uri.split("/");
        String path = "";
        for (String part : parts)
            path += Uri.encode(part, ":")+"/";
        String serverUrl = (isHttps ? "https://" : "http://")+path.substring(0, path.length()-1);
        return serverUrl;
    }

    @Override
    public void close() {
        connectionManager.shutdown();
    }

    @Override
    public boolean canSkip() {
        // Repositioning goes through openStreamAt and its Range request instead.
        return false;
    }

    @Override
    public String getMimeType() {
        return null;
    }

    @Override
    public InputStream getInputStream() throws CacheException {
        // Each call starts a new GET from byte 0, and the status is not checked.
        final GetMethod method = new GetMethod(url);
        try {
            httpClient.executeMethod(method);
            return new FilterInputStream(method.getResponseBodyAsStream()) {
                // The finally block returns the connection to the manager even if abort throws.
                public void close() {
                    try {
                        method.abort();
                    }
                    finally {
                        method.releaseConnection();
                    }
                }
            };
        }
        catch (HttpException e) {
            e.printStackTrace();
            throw new CacheException();
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new CacheException();
        }
        catch (Exception e) {
            // Any other failure, runtime ones included, also becomes CacheException.
            e.printStackTrace();
            throw new CacheException();
        }
    }

    @Override
    public String getPath() {
        // Returns the built http(s) URL, not the dav address given to the constructor.
        return url;
    }

    @Override
    public long length() {
        return contentLength;
    }

    @Override
    public InputStream openStreamAt(long position) throws CacheException {
        final GetMethod method = new GetMethod(url);
        // Asks for an open-ended range, so position 1000 sends "bytes=1000-".
        method.setRequestHeader(new Header("Range", "bytes="+position+"-"));
        try {
            int result = httpClient.executeMethod(method);
            System.out.println("Res: "+result);
            method.getResponseHeaders();
            // Any other status carries no part of the resource.
            if (result != HttpStatus.SC_OK && result != HttpStatus.SC_PARTIAL_CONTENT) {
                // Aborting before the release keeps the unread error body from being drained.
                method.abort();
                method.releaseConnection();
                throw new CacheException();
            }
            // If the body ends before position, skipFully throws EOFException, and that surfaces
            // as CacheException.
            InputStream body = method.getResponseBodyAsStream();
            // A server that ignores the Range answers 200 from byte 0, so the bytes before
            // position are skipped.
            if (result == HttpStatus.SC_OK)
                ByteStreams.skipFully(body, position);
            return new FilterInputStream(body) {
                public void close() {
                    try {
                        method.abort();
                    }
                    finally {
                        method.releaseConnection();
                    }
                }
            };
        }
        catch (HttpException e) {
            e.printStackTrace();
            throw new CacheException();
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new CacheException();
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new CacheException();
        }
    }
}
