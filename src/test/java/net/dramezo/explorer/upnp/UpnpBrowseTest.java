package net.dramezo.explorer.upnp;

import static net.dramezo.explorer.upnp.TestMediaServer.UDN_ID;
import static net.dramezo.explorer.upnp.TestMediaServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import app.filesystem.BaseFileSystem;
import app.filesystem.FileIndex;
import app.filesystem.UpnpFileSystem;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpnpBrowseTest {

  private TestMediaServer media;
  private UpnpBrowser browser;
  private final List<Integer> statuses = new ArrayList<>();
  private FileIndex listed;

  @Before
  public void setUp() throws Exception {
    media = new TestMediaServer();
    browser = new UpnpBrowser(media.client);
  }

  @After
  public void tearDown() {
    media.shutdown();
  }

  private void load(String path) throws InterruptedException {
    UpnpFileSystem fs = (UpnpFileSystem) BaseFileSystem.create(4, 0);
    fs.setUpnpBrowser(browser);
    fs.setListener((sender, index, status, message) -> {
      statuses.add(status);
      listed = index;
    });
    fs.load(path);
    await(() -> statuses.size() > 0 && statuses.get(statuses.size() - 1) != 3);
  }

  @Test
  public void discoveryAdapterFollowsTheServer() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    DeviceDiscoveryPresenter presenter = new DeviceDiscoveryPresenter(activity, browser,
        activity.getWindow().getDecorView());
    media.server.getRegistry().addDevice(media.device);
    assertTrue(presenter.startDiscovery());
    await(() -> presenter.getAdapter().size() == 1);
    UpnpBrowser.DeviceInfo info = (UpnpBrowser.DeviceInfo) presenter.getAdapter().get(0);
    assertEquals("Test Media Server", info.friendlyName);
    assertEquals(UDN_ID, info.udn);

    // the server says goodbye: the row goes
    media.server.getRegistry().removeDevice(media.device);
    await(() -> presenter.getAdapter().size() == 0);
  }

  @Test
  public void upnpFolderArrivesPageByPageThenComplete() throws Exception {
    media.start();

    load("upnp://" + UDN_ID + "/0");
    assertEquals(List.of(3, 0), statuses);
    assertEquals(2, listed.getCount());
    FileIndex.FileEntry movies = listed.getEntry(0);
    assertEquals("Movies", movies.name);
    assertTrue(movies.isDirectory);
    assertEquals("upnp://" + UDN_ID + "/1", movies.path);

    // 150 videos: two pages of partial results, then the empty page that ends the folder
    statuses.clear();
    load(movies.path);
    assertEquals(List.of(3, 3, 0), statuses);
    assertEquals(150, listed.getCount());
    FileIndex.FileEntry last = listed.getEntry(149);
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
    load("upnp://" + UDN_ID + "/0");
    assertEquals(List.of(2), statuses);

    // the server answers with an error: the listener still hears of it
    media.start();
    statuses.clear();
    load("upnp://" + UDN_ID + "/no-such-folder");
    assertEquals(List.of(2), statuses);
    assertEquals(0, listed.getCount());
    assertNull(listed.getEntry(0));
  }
}
