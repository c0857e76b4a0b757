/*
 * Tests UpnpBrowser against an in-process TestMediaServer: device discovery as
 * DeviceDiscoveryPresenter shows it, and folder listings through an UpnpFileSystem that
 * Listings.load follows to the end. setUp gives each test fresh stacks and a browser on the client
 * side, and tearDown shuts both stacks down. A Listing records, in order, every status the file
 * system reports, as well as the entries it ends up with.
 */
package net.dramezo.explorer.upnp;

import static net.dramezo.explorer.upnp.TestMediaServer.UDN_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testing.Listings.await;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.leanback.widget.Presenter;
import app.filesystem.BaseFileSystem;
import app.filesystem.FileIndex;
import app.filesystem.UpnpFileSystem;
import java.util.List;
import net.dramezo.vimuhd.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testing.Listings;
import testing.Listings.Listing;

@RunWith(RobolectricTestRunner.class)
public class UpnpBrowseTest {

  private TestMediaServer media;
  private UpnpBrowser browser;

  @Before
  public void setUp() throws Exception {
    media = new TestMediaServer();
    // The browser works through the client stack, so it reaches only the test server.
    browser = new UpnpBrowser(media.client);
  }

  @After
  public void tearDown() {
    media.shutdown();
  }

  private Listing load(String path) throws InterruptedException {
    UpnpFileSystem fs = (UpnpFileSystem) BaseFileSystem.create(4, 0);
    // The file system browses through this test's browser.
    fs.setUpnpBrowser(browser);
    return Listings.load(fs, path);
  }

  @Test
  public void discoveryAdapterFollowsTheServer() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    DeviceDiscoveryPresenter presenter = new DeviceDiscoveryPresenter(activity, browser,
        activity.getWindow().getDecorView());
    // The device is registered before discovery starts, so the first search can find it.
    media.server.getRegistry().addDevice(media.device);
    assertTrue(presenter.startDiscovery());
    // Discovery is asynchronous; await polls until the adapter holds the server's row.
    await(() -> presenter.getAdapter().size() == 1);
    UpnpBrowser.DeviceInfo info = (UpnpBrowser.DeviceInfo) presenter.getAdapter().get(0);
    assertEquals("Test Media Server", info.friendlyName);
    assertEquals(UDN_ID, info.udn);

    // the server says goodbye: the row goes
    media.server.getRegistry().removeDevice(media.device);
    await(() -> presenter.getAdapter().size() == 0);
  }

  @Test
  public void eachDiscoveryRowShowsItsOwnDevice() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    Presenter rows = new DeviceDiscoveryPresenter(activity, browser,
        activity.getWindow().getDecorView()).getAdapter().getPresenter(null);
    Presenter.ViewHolder first = rows.onCreateViewHolder(new FrameLayout(activity));
    // A second holder is created before the first is bound, so binding must write into the first
    // holder's own view, not into the one created last.
    rows.onCreateViewHolder(new FrameLayout(activity));
    UpnpBrowser.DeviceInfo device = browser.new DeviceInfo();
    device.friendlyName = "Test Media Server";
    rows.onBindViewHolder(first, device);
    assertEquals("Test Media Server",
        ((TextView) first.view.findViewById(R.id.discovery_item_text)).getText().toString());
  }

  @Test
  public void upnpFolderArrivesPageByPageThenComplete() throws Exception {
    media.start();

    // UPnP paths are the server UDN followed by a container id; 0 is the server's root.
    Listing root = load("upnp://" + UDN_ID + "/0");
    assertEquals(List.of(3, 0), root.statuses);
    assertEquals(2, root.index.getCount());
    FileIndex.FileEntry movies = root.index.getEntry(0);
    assertEquals("Movies", movies.name);
    assertTrue(movies.isDirectory);
    assertEquals("upnp://" + UDN_ID + "/1", movies.path);

    // 150 videos: two pages of partial results, then the empty page that ends the folder
    Listing folder = load(movies.path);
    assertEquals(List.of(3, 3, 0), folder.statuses);
    assertEquals(150, folder.index.getCount());
    // Entry 149 is the last of the 150 videos, so every page has been added in order.
    FileIndex.FileEntry last = folder.index.getEntry(149);
    assertEquals("Movie 149", last.name);
    assertEquals("http://127.0.0.1:9/m149.mkv", last.path);
    assertEquals("video/x-matroska", last.contentType);
    assertEquals(1, last.mediaType);
    assertEquals(4, last.type);
    assertFalse(last.isDirectory);
  }

  @Test
  public void failedBrowseEndsTheListing() throws Exception {
    // server not discovered: browse is refused at once
    assertEquals(List.of(2), load("upnp://" + UDN_ID + "/0").statuses);

    // the server answers with an error: the listener still hears of it
    media.start();
    Listing missing = load("upnp://" + UDN_ID + "/no-such-folder");
    assertEquals(List.of(2), missing.statuses);
    assertEquals(0, missing.index.getCount());
    // Asking for an entry past the end of the index gives null.
    assertNull(missing.index.getEntry(0));
  }
}
