/*
 * Covers the network lookup page and the network bookmarks through the home screen. UPnP discovery
 * is kept on the loopback interface, and a second UPnP stack is started with the app's own
 * configuration to act as another device. Local SMB, NFS and WebDAV servers are served from
 * temporary folders. Bookmarks are written straight into the smb_shares preference as JSON arrays
 * before the home screen starts, and then checked through the headers, the bookmark menus and the
 * listings each header shows.
 */
package net.dramezo.vimuhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import app.mediastore.MediaDatabaseHelper;
import app.share.NfsEditDialog;
import app.share.SmbEditDialog;
import app.share.WebDavEditDialog;
import app.ui.ItemCardView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import net.dramezo.explorer.upnp.GTVUPnPServiceImpl;
import net.dramezo.explorer.upnp.TestMediaServer;
import net.dramezo.explorer.upnp.UpnpBrowserDialog;
import org.json.JSONArray;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import testing.NfsServer;
import testing.SambaServer;

/** The network lookup page and the network bookmarks, through the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class NetworkLookupTest {

  private final Context app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
  private HomeScreen home;

  @Before
  public void setUp() {
    // Limits the UPnP stacks to the loopback interface so discovery stays on this machine;
    // tearDown clears the property again.
    System.setProperty("org.jupnp.network.useInterfaces", "lo");
  }

  @After
  public void tearDown() {
    if (home != null) home.close();
    System.clearProperty("org.jupnp.network.useInterfaces");
  }

  private void openLookup() throws Exception {
    home.open("Network lookup");
    home.await(() -> home.texts().contains("Open URL"));
  }

  /** Another device on the (loopback) network, with the app's own UPnP transport. */
  private static UpnpService network() throws Exception {
    java.lang.reflect.Constructor<?> config =
        Class.forName(GTVUPnPServiceImpl.class.getName() + "$Configuration").getDeclaredConstructor();
    config.setAccessible(true);
    UpnpService network = new UpnpServiceImpl((org.jupnp.UpnpServiceConfiguration) config.newInstance());
    // The stack is started here, and every caller shuts it down in a finally block.
    network.startup();
    return network;
  }

  private View lookup() {
    // The view of the page behind the selected header, so clicks can be limited to the lookup page
    // and not the headers.
    return home.fragment().getMainFragment().getView();
  }

  /**
   * Depth-first search for the first EditText under v, or null.
   */
  private static EditText editText(View v) {
    if (v instanceof EditText) return (EditText) v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        EditText e = editText(((ViewGroup) v).getChildAt(i));
        if (e != null) return e;
      }
    }
    return null;
  }

  /** Cards under v that show a picture loaded for them (resized to the card), not a placeholder. */
  private static int frames(View v) {
    if (v instanceof ItemCardView) {
      android.graphics.drawable.Drawable d = ((ItemCardView) v).getMainImage();
      // Counts a card only when its main image is a bitmap 240 pixels wide, the card's size, so
      // placeholder drawables are not counted.
      return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 240 ? 1 : 0;
    }
    int n = 0;
    // Non-group views end the loop at once and add 0.
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) n += frames(((ViewGroup) v).getChildAt(i));
    return n;
  }

  @Test
  public void theDlnaRowListsAMediaServerAndOpensItsFolders() throws Exception {
    UpnpService network = network();
    try {
      // Registering the test device on the second stack makes it visible to the app's discovery
      // over loopback.
      network.getRegistry().addDevice(new TestMediaServer().device);
      home = new HomeScreen();
      openLookup();
      home.await(() -> home.texts().contains("Test Media Server"));
      home.click("Test Media Server");
      // Clicking a found media server opens a browser dialog for it.
      assertTrue(ShadowDialog.getLatestDialog() instanceof UpnpBrowserDialog);
      assertTrue(ShadowDialog.getLatestDialog().isShowing());
    } finally {
      network.shutdown();
    }
  }

  @Test
  public void addEditDeleteAndRefreshBookmarks() throws Exception {
    prefs.edit().putString("smb_shares",
        "[[\"Server\",\"" + TestMediaServer.UDN_ID + "/2\",\"\",\"\",\"\",4,3]]").commit();
    home = new HomeScreen();
    openLookup();

    home.click("Add SMB share");
    assertTrue(ShadowDialog.getLatestDialog() instanceof SmbEditDialog);
    ShadowDialog.getLatestDialog().dismiss();
    home.click("Add WebDAV folder");
    assertTrue(ShadowDialog.getLatestDialog() instanceof WebDavEditDialog);
    ShadowDialog.getLatestDialog().dismiss();

    home.click("Add NFS share");
    Dialog nfs = ShadowDialog.getLatestDialog();
    assertTrue(nfs instanceof NfsEditDialog);
    ((EditText) nfs.findViewById(R.id.editNFSShareName)).setText("Shows");
    ((EditText) nfs.findViewById(R.id.editNFSShareAddress)).setText("127.0.0.1/shows");
    nfs.findViewById(R.id.nfs_edit_ok_btn).performClick();
    // Saving a bookmark shows a tip toast, and the headers reload after the 1700 ms run below.
    assertEquals(app.getString(R.string.edit_bookmark_tip), ShadowToast.getTextOfLatestToast());
    home.run(1700);
    assertTrue(home.fragment().getAdapter().size() == 4);
    // The new bookmark's header comes at position 1.
    assertEquals("Shows", ((androidx.leanback.widget.Row) home.fragment().getAdapter().get(1)).getHeaderItem().getName());
    // the reloaded headers select the first one: back to the lookup page
    openLookup();
    home.await(() -> home.texts().contains("Shows"));

    // edit: the bookmark's own dialog; a UPnP bookmark can't be edited
    home.click(lookup(), "Shows");
    // Bookmark menu items are edit at 0, delete at 1 and refresh at 2.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    Dialog edit = ShadowDialog.getLatestDialog();
    assertTrue(edit instanceof NfsEditDialog);
    assertEquals("Shows", ((EditText) edit.findViewById(R.id.editNFSShareName)).getText().toString());
    edit.dismiss();
    home.click(lookup(), "Server");
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    // Edit on a UPnP bookmark shows a toast instead of opening a dialog.
    assertEquals(app.getString(R.string.upnp_no_edit), ShadowToast.getTextOfLatestToast());

    // refresh: the bookmark's media group is indexed again
    new MediaDatabaseHelper().resetIndex(3, 4, false);
    assertFalse(new MediaDatabaseHelper().getEnabledIndexIds().contains(3));
    home.click(lookup(), "Server");
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    assertTrue(new MediaDatabaseHelper().getEnabledIndexIds().contains(3));

    // delete
    home.click(lookup(), "Server");
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    // Delete rewrites the preference, leaving only the NFS bookmark saved above.
    JSONArray shares = new JSONArray(prefs.getString("smb_shares", ""));
    assertEquals(1, shares.length());
    assertEquals("Shows", shares.getJSONArray(0).getString(0));
    home.run(1700);
    // After the reload there is one header fewer.
    assertEquals(3, home.fragment().getAdapter().size());
  }

  @Test
  public void aFoundServerStaysAfterASettingChanges() throws Exception {
    home = new HomeScreen();
    openLookup();
    ((DiscoveryFragment) home.fragment().getMainFragment()).onResolved("NAS", "127.0.0.1");
    // Found servers are listed with two leading spaces, so the texts must match them exactly.
    home.await(() -> home.texts().contains("  NAS"));
    // Changing an unrelated preference must not clear the servers already found.
    prefs.edit().putBoolean("gen_thumbnails", false).commit();
    home.run(300);
    assertTrue(home.texts().contains("  NAS"));
  }

  @Test
  public void openUrlPlaysTheTypedAddress() throws Exception {
    home = new HomeScreen();
    openLookup();
    home.click("Open URL");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    editText(dialog.getWindow().getDecorView()).setText("http://127.0.0.1:8080/live.ts");
    // The positive button plays the typed address; the app starts PlayerActivity with ACTION_VIEW
    // on it.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    home.run(100);
    Intent play = shadowOf(home.activity).getNextStartedActivity();
    assertEquals("net.dramezo.videoplayer.PlayerActivity", play.getComponent().getClassName());
    assertEquals(Intent.ACTION_VIEW, play.getAction());
    assertEquals("http://127.0.0.1:8080/live.ts", play.getDataString());
  }

  @Test
  public void smbNfsWebDavAndUpnpBookmarksListTheirFolders() throws Exception {
    // Port 0 takes a free port, read back below when the Web bookmark is built.
    HttpServer dav = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Every request under /dav/ gets the same 207 multistatus answer listing one file, web.mkv.
    dav.createContext("/dav/", ex -> {
      byte[] body = ("<?xml version=\"1.0\"?><d:multistatus xmlns:d=\"DAV:\">"
          + "<d:response><d:href>/dav/web.mkv</d:href><d:propstat><d:prop><d:resourcetype/>"
          + "<d:getcontentlength>10</d:getcontentlength></d:prop></d:propstat></d:response>"
          + "</d:multistatus>").getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(207, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    dav.start();
    UpnpService network = network();
    // Both servers are closed by try-with-resources; the UPnP stack and the HTTP server are
    // stopped in finally.
    try (SambaServer smbd = new SambaServer("s3cret"); NfsServer nfs = new NfsServer()) {
      network.getRegistry().addDevice(new TestMediaServer().device);
      // Ten zero bytes, which are not a playable video, so smb.mkv gets no frame.
      Files.write(new File(smbd.shareDir, "smb.mkv").toPath(), new byte[10]);
      for (String clip : new String[] {"clip.mp4", "clip2.mp4"}) {
        Files.copy(new File(System.getProperty("test.media"), clip).toPath(), new File(smbd.shareDir, clip).toPath());
      }
      new File(smbd.shareDir, "sub").mkdir();
      // A photo named folder.jpg, which is what gives the sub folder its cover.
      Files.copy(new File(System.getProperty("test.media"), "photo.jpg").toPath(), new File(smbd.shareDir, "sub/folder.jpg").toPath());
      Files.write(new File(nfs.exportDir, "nfs.mkv").toPath(), new byte[10]);
      // addresses as the bookmark dialogs save them, without the scheme
      prefs.edit().putString("smb_shares", new JSONArray(List.of(
          new JSONArray(List.of("Windows", smbd.url("").substring("smb://".length()), "$", smbd.user, smbd.password, 1)),
          new JSONArray(List.of("Unix", nfs.url("").substring("nfs://".length()), "", "", "", 5)),
          new JSONArray(List.of("Web", "127.0.0.1:" + dav.getAddress().getPort() + "/dav", "", "", "", 3)),
          new JSONArray(List.of("Music", TestMediaServer.UDN_ID + "/2", "", "", "", 4, -1)))).toString()).commit();
      home = new HomeScreen();
      // the UPnP bookmark lists once the app has found its server on the network
      openLookup();
      // The UPnP bookmark can list only after its server has been discovered, so the test waits
      // for it on the lookup page.
      home.await(() -> home.texts().contains("Test Media Server"));
      for (String[] folder : new String[][] {{"Windows", "smb.mkv"}, {"Unix", "nfs.mkv"}, {"Web", "web.mkv"}, {"Music", "Song A"}}) {
        home.open(folder[0]);
        home.await(() -> home.texts().contains(folder[1]));
        if (folder[0].equals("Windows")) {
          // the SMB2 share's video cards get frames of their videos, its folder its cover
          home.await(() -> frames(lookup()) == 3);
          home.click("sub");
          // Entering sub replaces the share's root listing, so smb.mkv must be gone.
          home.await(() -> home.texts().contains("folder.jpg") && !home.texts().contains("smb.mkv"));
          home.press(KeyEvent.KEYCODE_BACK);
          // Back returns to the share's root listing.
          home.await(() -> home.texts().contains("clip2.mp4"));
        }
      }
      // By now Music's listing is shown, so the SMB files are no longer on screen.
      assertFalse(home.texts().contains("smb.mkv"));
    } finally {
      network.shutdown();
      dav.stop(0);
    }
  }
}
