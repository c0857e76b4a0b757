/*
 * Drives the app's UPnP renderer service, bound through Robolectric, from a separate jUPnP control
 * point on loopback, the way another device on the network would. Actions called on the
 * AVTransport and RenderingControl services are checked against what reaches Android: started
 * activities, AIRPLAY_CONTROL broadcasts gathered in controls, and the music stream's volume and
 * mute. The browser dialog tests add an in-process TestMediaServer device to the control point's
 * registry and browse it through the service's UpnpBrowser. setUp runs before each test and
 * tearDown after it, so neither the interface property nor a running stack carries into the next
 * test.
 */
package net.dramezo.explorer.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Listings.await;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import app.mediastore.MediaDatabaseHelper;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import net.dramezo.videoplayer.PhotoPlayerActivity;
import net.dramezo.videoplayer.PlayerActivity;
import net.dramezo.vimuhd.R;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.header.UDADeviceTypeHeader;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import testing.TestHttpServer;

/**
 * The UPnP service as the app binds it, on loopback (jUPnP's org.jupnp.network.useInterfaces=lo),
 * and a jUPnP control point of the test's own that plays the other device on the network.
 */
@RunWith(RobolectricTestRunner.class)
public class GTVUPnPServiceTest {

  /**
   * AVTransport and RenderingControl actions all take an InstanceID; every call here targets
   * instance 0.
   */
  private static final UnsignedIntegerFourBytes INSTANCE = new UnsignedIntegerFourBytes(0);

  private Application app;
  private ServiceController<GTVUPnPServiceImpl> service;
  private UpnpService controlPoint;
  /**
   * Every AIRPLAY_CONTROL broadcast the service sends, in order of arrival; tests wait on its size
   * before reading it.
   */
  private final List<Intent> controls = new ArrayList<>();

  @Before
  public void setUp() {
    // Set before either jUPnP stack starts, so both the service and the control point bind only to
    // loopback.
    System.setProperty("org.jupnp.network.useInterfaces", "lo");
    app = RuntimeEnvironment.getApplication();
    service = Robolectric.buildService(GTVUPnPServiceImpl.class).create();
    // Makes bindService for the renderer component hand back this created instance's binder, so
    // code in the app that binds the service reaches it.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, GTVUPnPServiceImpl.class), service.get().onBind(new Intent()));
    // The control point is built with the service's own Configuration class, so both stacks run
    // with the same settings.
    controlPoint = new UpnpServiceImpl(new GTVUPnPServiceImpl.Configuration());
    controlPoint.startup();
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        controls.add(intent);
      }
    }, new IntentFilter("net.dramezo.airplay.action.AIRPLAY_CONTROL"));
  }

  @After
  public void tearDown() {
    // Stacks stop before the property is cleared, so nothing starts again with the property unset.
    controlPoint.shutdown();
    service.destroy();
    System.clearProperty("org.jupnp.network.useInterfaces");
  }

  /** This renderer (by the UDN it keeps), not one that another test run on the machine publishes. */
  private RemoteDevice findRenderer() throws InterruptedException {
    // The renderer's UDN is read from the default preferences under upnp_uuid; the service must
    // have stored it by now, or there is no UDN to look for.
    UDN udn = UDN.valueOf(PreferenceManager.getDefaultSharedPreferences(app).getString("upnp_uuid", null));
    controlPoint.getControlPoint().search(new UDADeviceTypeHeader(new UDADeviceType("MediaRenderer", 1)));
    // Search answers arrive asynchronously; await polls the registry until a device with this UDN
    // is registered.
    await(() -> controlPoint.getRegistry().getRemoteDevice(udn, true) != null);
    return controlPoint.getRegistry().getRemoteDevice(udn, true);
  }

  private RemoteService service(String id) throws InterruptedException {
    return findRenderer().findService(new UDAServiceId(id));
  }

  /** Runs the action on the renderer as the other device does; its output arguments by name. */
  private static Map<String, Object> call(UpnpService cp, RemoteService s, String action,
      Object... inputs) {
    ActionInvocation<RemoteService> invocation = new ActionInvocation<>(s.getAction(action));
    invocation.setInput("InstanceID", INSTANCE);
    // Extra inputs come as name/value pairs: ("Speed", "1") sets Speed to "1"; an odd count would
    // read past the array.
    for (int i = 0; i < inputs.length; i += 2) {
      invocation.setInput((String) inputs[i], inputs[i + 1]);
    }
    // Runs the action on this thread and waits for the answer, so the failure and the outputs are
    // set when the next line reads them.
    new ActionCallback.Default(invocation, cp.getControlPoint()).run();
    // A UPnP error answer fails the test and names the action.
    assertNull(action + " failed", invocation.getFailure());
    Map<String, Object> out = new HashMap<>();
    for (ActionArgumentValue<RemoteService> v : invocation.getOutput()) {
      out.put(v.getArgument().getName(), v.getValue());
    }
    return out;
  }

  private Map<String, Object> call(RemoteService s, String action, Object... inputs) {
    return call(controlPoint, s, action, inputs);
  }

  /**
   * Minimal DIDL-Lite metadata for one item: the title goes into dc:title and the mime into the
   * res protocolInfo, which the tests below use to choose between the player and the photo viewer.
   */
  private static String didl(String title, String mime) {
    return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
        + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
        + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
        + "<item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>" + title + "</dc:title>"
        + "<upnp:class>object.item</upnp:class>"
        + "<res protocolInfo=\"http-get:*:" + mime + ":*\">http://127.0.0.1:9/x</res>"
        + "</item></DIDL-Lite>";
  }

  @Test
  public void rendererIsFoundWithItsServices() throws Exception {
    RemoteDevice renderer = findRenderer();
    assertEquals("Vimu on " + Build.MODEL, renderer.getDetails().getFriendlyName());
    List<String> services = new ArrayList<>();
    for (RemoteService s : renderer.getServices()) {
      services.add(s.getServiceType().getType());
    }
    // Sorted, so the assertion does not depend on the order in which the device lists its
    // services.
    services.sort(null);
    assertEquals(List.of("AVTransport", "ConnectionManager", "RenderingControl"), services);
  }

  @Test
  public void pushedUriStartsThePlayerOrThePhotoViewer() throws Exception {
    RemoteService transport = service("AVTransport");
    call(transport, "SetAVTransportURI", "CurrentURI", "http://127.0.0.1:9/movie.mkv",
        "CurrentURIMetaData", didl("My Movie", "video/x-matroska"));
    // The video's activity is looked for only after Play; for the picture below, the viewer is
    // looked for after SetAVTransportURI alone.
    call(transport, "Play", "Speed", "1");
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("http://127.0.0.1:9/movie.mkv", started.getDataString());
    assertTrue(started.getBooleanExtra("airplay", false));
    assertEquals("My Movie", started.getStringExtra("forcename"));
    // The activity is started from outside any activity, so its intent must carry
    // FLAG_ACTIVITY_NEW_TASK.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    call(transport, "SetAVTransportURI", "CurrentURI", "http://127.0.0.1:9/photo",
        "CurrentURIMetaData", didl("Beach", "image/png"));
    started = shadowOf(app).getNextStartedActivity();
    assertEquals(PhotoPlayerActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("http://127.0.0.1:9/photo", started.getDataString());
  }

  @Test
  public void pushedPictureOverHttpShowsInTheViewer() throws Exception {
    try (TestHttpServer http = new TestHttpServer()) {
      // The test.media system property names the folder of sample media; the photo is served over
      // HTTP on a loopback URL.
      http.serve("/photo.jpg", Files.readAllBytes(new File(System.getProperty("test.media"), "photo.jpg").toPath()), null, null);
      RemoteService transport = service("AVTransport");
      call(transport, "SetAVTransportURI", "CurrentURI", http.url("/photo.jpg"),
          "CurrentURIMetaData", didl("Beach", "image/jpeg"));
      call(transport, "Play", "Speed", "1");
      // The viewer is built from the intent that Play started, so it loads the pushed URL.
      PhotoPlayerActivity viewer = Robolectric.buildActivity(PhotoPlayerActivity.class,
          shadowOf(app).getNextStartedActivity()).setup().get();
      ImageSwitcher switcher = viewer.findViewById(R.id.photoPlayerImgSwitcher);
      // The image arrives asynchronously; the test is done once the switcher's next view holds a
      // drawable.
      await(() -> ((ImageView) switcher.getNextView()).getDrawable() != null);
    }
  }

  @Test
  public void controlsReachThePlayerAndItsReportsComeBack() throws Exception {
    RemoteService transport = service("AVTransport");
    call(transport, "SetAVTransportURI", "CurrentURI", "http://127.0.0.1:9/movie.mkv",
        "CurrentURIMetaData", "");
    call(transport, "Pause");
    call(transport, "Play", "Speed", "1");
    // Target 00:01:30.5 is 90 s plus 0.5 s, i.e. 90500 ms, the position asserted on the seek
    // broadcast below.
    call(transport, "Seek", "Unit", "REL_TIME", "Target", "00:01:30.5");
    // the player reports where it is: ten minutes long, at 2:05, paused
    Intent report = new Intent("net.dramezo.airplay.action.AIRPLAY_REPORT");
    // 600000 ms gives duration 00:10:00 and 125000 ms gives 2 min 5 s, i.e. 00:02:05, as asserted
    // below.
    report.putExtra("dur", 600000).putExtra("pos", 125000).putExtra("paus", true);
    app.sendBroadcast(report);
    // Four controls so far: the stop that SetAVTransportURI sends, then pause, play and seek.
    await(() -> controls.size() == 4);
    Map<String, Object> position = call(transport, "GetPositionInfo");
    assertEquals("00:10:00", position.get("TrackDuration"));
    assertEquals("00:02:05", position.get("RelTime"));
    assertEquals("http://127.0.0.1:9/movie.mkv", position.get("TrackURI"));
    assertEquals("PAUSED_PLAYBACK", call(transport, "GetTransportInfo").get("CurrentTransportState"));
    call(transport, "Stop");
    await(() -> controls.size() == 5);
    // the first stop ends whatever played before the new URI
    assertEquals(List.of("stop", "pause", "play", "seek", "stop"),
        controls.stream().map(i -> i.getStringExtra("action")).collect(Collectors.toList()));
    assertEquals(90500, controls.get(3).getIntExtra("position", -1));
    // the player, closing on the stop, reports once more that it plays
    app.sendBroadcast(report.putExtra("paus", false));
    // Runs the report's receiver on the main looper before the state is queried.
    shadowOf(Looper.getMainLooper()).idle();
    // Once stopped, a later report that playback continues does not bring the transport back from
    // NO_MEDIA_PRESENT.
    assertEquals("NO_MEDIA_PRESENT", call(transport, "GetTransportInfo").get("CurrentTransportState"));
  }

  @Test
  public void volumeAndMuteGoToTheMusicStream() throws Exception {
    RemoteService rendering = service("RenderingControl");
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    call(rendering, "SetVolume", "Channel", "Master", "DesiredVolume", new UnsignedIntegerTwoBytes(40));
    // The 0 to 100 UPnP volume is scaled to the stream's range and rounded: with a maximum of 15,
    // 40 gives round(6.0) = 6.
    assertEquals(Math.round(40 * max / 100f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    assertEquals(new UnsignedIntegerTwoBytes(40), call(rendering, "GetVolume", "Channel", "Master").get("CurrentVolume"));
    call(rendering, "SetMute", "Channel", "Master", "DesiredMute", true);
    assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    assertEquals(true, call(rendering, "GetMute", "Channel", "Master").get("CurrentMute"));
  }

  private UpnpBrowserDialog openDialog() throws Exception {
    TestMediaServer media = new TestMediaServer();
    // Adding the device to the control point's registry publishes it from that stack on loopback,
    // where the service's own browser can find it by searching.
    controlPoint.getRegistry().addDevice(media.device);
    // The binder from onBind gives the UpnpBrowser that the dialog uses.
    UpnpBrowser browser = ((GTVUPnPServiceImpl.UpnpServiceBinder) service.get().onBind(new Intent())).getService();
    List<String> found = new ArrayList<>();
    browser.setDeviceListener(devices -> devices.forEach(d -> found.add(d.udn)));
    browser.searchDevices();
    // The dialog is opened only once the browser knows the device, so it can browse that device's
    // UDN.
    await(() -> found.contains(TestMediaServer.UDN_ID));
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    UpnpBrowserDialog dialog = new UpnpBrowserDialog(activity);
    dialog.setDeviceId(TestMediaServer.UDN_ID);
    dialog.setDialogTitle("Test Media Server");
    dialog.show();
    return dialog;
  }

  private static List<String> rows(UpnpBrowserDialog dialog) {
    ListView list = dialog.findViewById(R.id.upnpFileList);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getCount(); i++) {
      rows.add(((UpnpBrowser.ContainerInfo) list.getItemAtPosition(i)).title);
    }
    return rows;
  }

  private static void awaitListed(UpnpBrowserDialog dialog) throws InterruptedException {
    // The progress bar is hidden once a browse has finished, whether it found rows or not.
    await(() -> dialog.findViewById(R.id.upnpProgressBar).getVisibility() != View.VISIBLE);
  }

  @Test
  public void dialogBrowsesAServerAndBookmarksAFolder() throws Exception {
    UpnpBrowserDialog dialog = openDialog();
    awaitListed(dialog);
    assertEquals(List.of("Movies", "Music"), rows(dialog));

    ListView list = dialog.findViewById(R.id.upnpFileList);
    // Row 0 is Movies; clicking it browses that folder and names the bookmark button after it.
    list.performItemClick(null, 0, 0);
    awaitListed(dialog);
    Button bookmark = dialog.findViewById(R.id.upnp_bookmark_btn);
    assertEquals("Bookmark Movies", bookmark.getText().toString());
    assertEquals(List.of(), rows(dialog));  // videos only: the dialog lists folders

    dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    awaitListed(dialog);
    assertEquals(List.of("Movies", "Music"), rows(dialog));

    // Row 1 is Music; its bookmark button opens the add form with the folder title filled in.
    list.performItemClick(null, 1, 1);
    awaitListed(dialog);
    bookmark.performClick();
    assertEquals("Music", ((EditText) dialog.findViewById(R.id.upnpNameEdit)).getText().toString());
    ((CheckBox) dialog.findViewById(R.id.upnpIndexCheckbox)).setChecked(true);
    dialog.findViewById(R.id.upnp_add_ok_btn).performClick();
    JSONArray shares = new JSONArray(PreferenceManager.getDefaultSharedPreferences(app).getString("smb_shares", ""));
    assertEquals(1, shares.length());
    JSONArray share = shares.getJSONArray(0);
    assertEquals("Music", share.getString(0));
    // The share's location is the server UDN, then "/", then the container id, which is 2 for
    // Music in TestMediaServer.TREE.
    assertEquals(TestMediaServer.UDN_ID + "/2", share.getString(1));
    assertEquals(4, share.getInt(5));
    assertEquals(1, share.getInt(6));
    // Ticking the index box enables one media index, with id 1.
    assertEquals(List.of(1), new MediaDatabaseHelper().getEnabledIndexIds());
    assertTrue(!dialog.isShowing());
  }

  @Test
  public void anAnswerAheadOfTheClearedListStillShowsAndClosingUnbinds() throws Exception {
    UpnpBrowserDialog dialog = openDialog();
    awaitListed(dialog);
    UpnpBrowserDialog.FileListAdapter adapter =
        (UpnpBrowserDialog.FileListAdapter) ((ListView) dialog.findViewById(R.id.upnpFileList)).getAdapter();
    // the server answers a click before the click has cleared the old list
    adapter.onBrowseResult("0", new ArrayList<>(adapter.items), null, 2);
    adapter.clearItems();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("Movies", "Music"), rows(dialog));

    dialog.cancel();
    // Cancelling the dialog also unbinds it from the service.
    assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
  }

  @Test
  public void unreachableServerShowsNoList() throws Exception {
    UpnpBrowserDialog dialog = openDialog();
    awaitListed(dialog);
    // the server goes off the network without saying goodbye
    controlPoint.getRouter().disable();
    ((ListView) dialog.findViewById(R.id.upnpFileList)).performItemClick(null, 0, 0);
    // With the router off, the browse never reaches the server; the listing still ends, with no
    // rows, and the device name stays in the title.
    awaitListed(dialog);
    assertEquals(List.of(), rows(dialog));
    assertEquals("Test Media Server", ((TextView) dialog.findViewById(R.id.upnpDeviceName)).getText().toString());
  }
}
