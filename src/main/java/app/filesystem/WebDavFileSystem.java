package app.filesystem;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.util.DateUtil;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lists a WebDAV folder (type 3 dav://, type 7 davs:// over SSL) with a PROPFIND of depth 1. The
 * user and password go to the server as basic auth, and to the streams in the u and p query of
 * the file's URL, where webdav.WebDavSource reads them.
 */
public class WebDavFileSystem extends BaseFileSystem {

    private static final String DAV = "DAV:";
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:resourcetype/><D:getcontentlength/><D:getlastmodified/></D:prop></D:propfind>";

    public void setCredentials(String user, String password) {
        this.username = user;
        this.password = password;
    }

    @Override
    public String toUrl(String path) {
        if (username.isEmpty()) {
            return path;
        }
        return path + "?u=" + URLEncoder.encode(username) + "&p=" + URLEncoder.encode(password);
    }

    /**
     * dav://host/a b/ gives http://host/a%20b/: each path segment is encoded on its own.
     */
    private static String httpUrl(String path) {
        boolean ssl = path.startsWith("davs://");
        String rest = path.substring(ssl ? 7 : 6);
        int slash = rest.indexOf('/');
        StringBuilder url = new StringBuilder(ssl ? "https://" : "http://").append(slash < 0 ? rest : rest.substring(0, slash)).append('/');
        if (slash >= 0) {
            for (String segment : rest.substring(slash + 1).split("/")) {
                if (!segment.isEmpty()) {
                    url.append(Uri.encode(segment)).append('/');
                }
            }
        }
        return url.toString();
    }

    private static class DavEntry {
        FileIndex.FileEntry entry = new FileIndex.FileEntry();
        long modified;
    }

    /* Status: 0 ok, 1 authentication error, 2 network error */
    @Override
    public void load(String dir) {
        final FileIndex index = new FileIndex(dir);
        final String[] message = new String[1];

        new AsyncTask<String, Void, Integer>() {
            @Override
            protected Integer doInBackground(String... dirs) {
                String folder = dirs[0].replaceAll("/+$", "");
                String url = httpUrl(folder);
                String base = folder.replaceFirst("^davs?://[^/]*", "");
                HttpClient client = new HttpClient();
                client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
                EntityEnclosingMethod propfind = new EntityEnclosingMethod(url) {
                    @Override
                    public String getName() {
                        return "PROPFIND";
                    }
                };
                propfind.setRequestHeader("Depth", "1");
                try {
                    propfind.setRequestEntity(new StringRequestEntity(PROPFIND_BODY, "text/xml", "utf-8"));
                    int status = client.executeMethod(propfind);
                    if (status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_FORBIDDEN) {
                        return 1;
                    }
                    if (status != HttpStatus.SC_MULTI_STATUS) {
                        message[0] = "HTTP " + status;
                        return 2;
                    }
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setNamespaceAware(true);
                    List<DavEntry> entries = new ArrayList<>();
                    try (InputStream in = propfind.getResponseBodyAsStream()) {
                        NodeList responses = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(DAV, "response");
                        for (int i = 0; i < responses.getLength(); i++) {
                            Element response = (Element) responses.item(i);
                            String href = Uri.decode(text(response, "href").replaceFirst("^https?://[^/]*", "")).replaceAll("/+$", "");
                            // the folder itself
                            if (href.equals(base)) {
                                continue;
                            }
                            String name = href.substring(href.lastIndexOf('/') + 1);
                            DavEntry dav = new DavEntry();
                            dav.entry.name = name;
                            dav.entry.path = folder + "/" + name;
                            dav.entry.type = folder.startsWith("davs://") ? 7 : 3;
                            dav.entry.isDirectory = response.getElementsByTagNameNS(DAV, "collection").getLength() > 0;
                            String length = text(response, "getcontentlength");
                            dav.entry.size = length.isEmpty() ? 0 : Long.parseLong(length.trim());
                            String modified = text(response, "getlastmodified");
                            dav.modified = modified.isEmpty() ? 0 : DateUtil.parseDate(modified).getTime();
                            entries.add(dav);
                        }
                    }
                    sort(entries, d -> d.entry.name, d -> d.entry.size, d -> d.modified);
                    for (DavEntry dav : entries) {
                        index.addItem(dav.entry);
                    }
                    index.close();
                    return 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    message[0] = e.getClass().getSimpleName() + " " + e.getLocalizedMessage();
                    return 2;
                } finally {
                    propfind.releaseConnection();
                }
            }

            @Override
            protected void onPostExecute(Integer status) {
                callback.onResult(WebDavFileSystem.this, index, status, message[0]);
            }
        }.executeOnExecutor(executor, dir);
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS(DAV, name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
    }
}
