/*
 * Builds two in-process jUPnP mock stacks whose routers deliver every message straight to each
 * other, and a LocalDevice serving ContentDirectory over the static TREE. Each stack finds its
 * peer through a Supplier at send time, because the two fields refer to each other while they are
 * being set. start() must run before the client browses: it registers the device on the server and
 * waits until the client's search has found exactly one remote device. The device can also be
 * added to another stack's registry, as GTVUPnPServiceTest does. ContentDirectory answers Browse
 * and Search by cutting lists from TREE into pages.
 */
package net.dramezo.explorer.upnp;

import static testing.Listings.await;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import org.jupnp.UpnpService;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.mock.MockRouter;
import org.jupnp.mock.MockUpnpService;
import org.jupnp.mock.MockUpnpServiceConfiguration;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.message.IncomingDatagramMessage;
import org.jupnp.model.message.OutgoingDatagramMessage;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.model.message.header.HostHeader;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.protocol.ReceivingAsync;
import org.jupnp.protocol.ReceivingSync;
import org.jupnp.protocol.async.ReceivingSearch;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.VideoItem;

/**
 * A DLNA MediaServer and a control point: two jUPnP stacks in this process whose routers hand
 * each message to the other stack, SSDP datagrams through the datagram processor and HTTP requests
 * to the receiving protocols. The server's root holds "Movies" (150 videos, more than one page)
 * and "Music" (2 songs). Nothing goes on the network.
 */
public class TestMediaServer {

  public static final String UDN_ID = "5ee2c0de-0000-4000-8000-00000000f00d";

  /**
   * The lambdas read the fields only when a message is sent; by then both are assigned, although
   * client is still null while server is being built.
   */
  public final MockUpnpService server = stack(() -> this.client);
  public final MockUpnpService client = stack(() -> this.server);
  public final LocalDevice device;

  public TestMediaServer() throws Exception {
    server.startup();
    client.startup();
    LocalService<ContentDirectory> service =
        new AnnotationLocalServiceBinder().read(ContentDirectory.class);
    // The manager creates ContentDirectory instances to run the service's incoming actions.
    service.setManager(new DefaultServiceManager<>(service, ContentDirectory.class));
    device = new LocalDevice(new DeviceIdentity(new UDN(UDN_ID)),
        new UDADeviceType("MediaServer", 1), new DeviceDetails("Test Media Server"), service);
  }

  /** Starts the server and has the control point find it, as UpnpBrowser.searchDevices does. */
  public void start() throws InterruptedException {
    server.getRegistry().addDevice(device);
    client.getControlPoint().search();
    // Exactly one remote device is expected, since the server stack publishes only this device.
    await(() -> client.getRegistry().getRemoteDevices().size() == 1);
  }

  public void shutdown() {
    client.shutdown();
    server.shutdown();
  }

  private static MockUpnpService stack(Supplier<MockUpnpService> peer) {
    return new MockUpnpService(false, new MockUpnpServiceConfiguration(true, true)) {
      // answers a search at once instead of after a random delay of up to MX seconds
      @Override
      protected ProtocolFactory createProtocolFactory(UpnpService service, boolean sendsAlive) {
        return new MockProtocolFactory(service, sendsAlive) {
          @Override
          protected ReceivingAsync createReceivingSearch(IncomingDatagramMessage<UpnpRequest> in) {
            return new ReceivingSearch(getUpnpService(), in) {
              @Override
              protected boolean waitBeforeExecution() {
                // Returning true makes the search answer run without the random MX wait.
                return true;
              }
            };
          }
        };
      }

      @Override
      protected MockRouter createRouter() {
        return new MockRouter(getConfiguration(), getProtocolFactory()) {
          @Override
          public void send(OutgoingDatagramMessage msg) {
            MockUpnpService other = peer.get();
            try {
              // The packet is addressed to loopback, so the peer reads it as coming from
              // 127.0.0.1.
              InetAddress loopback = InetAddress.getByName("127.0.0.1");
              // Writing and then reading through the two datagram processors turns the message
              // into SSDP bytes and back, as it would cross a network.
              DatagramPacket packet = configuration.getDatagramProcessor().write(msg);
              packet.setAddress(loopback);
              IncomingDatagramMessage in =
                  other.getConfiguration().getDatagramProcessor().read(loopback, packet);
              // A message the peer has no protocol for gives null and is dropped.
              ReceivingAsync protocol = other.getProtocolFactory().createReceivingAsync(in);
              if (protocol != null) {
                // Handled on the peer's async executor, so send returns before the peer acts on
                // it; callers await the effect.
                other.getConfiguration().getAsyncProtocolExecutor().execute(protocol);
              }
            } catch (Exception e) {
              throw new IllegalStateException(e);
            }
          }

          @Override
          public StreamResponseMessage send(StreamRequestMessage msg) {
            try {
              // as an HTTP server receives it: the path, with a Host header
              URI uri = msg.getUri();
              StreamRequestMessage request =
                  new StreamRequestMessage(msg.getOperation().getMethod(), URI.create(uri.getRawPath()));
              request.setHeaders(msg.getHeaders());
              request.getHeaders().add(UpnpHeader.Type.HOST, new HostHeader(uri.getHost(), uri.getPort()));
              if (msg.hasBody()) {
                request.setBody(msg.getBodyType(), msg.getBody());
              }
              ReceivingSync protocol = peer.get().getProtocolFactory().createReceivingSync(request);
              // The peer handles the request on the calling thread and its response is returned at
              // once, so no socket is opened.
              protocol.run();
              return protocol.getOutputMessage();
            } catch (Exception e) {
              throw new IllegalStateException(e);
            }
          }
        };
      }
    };
  }

  /** Children of each container id. */
  static final Map<String, List<DIDLObject>> TREE = new LinkedHashMap<>();

  static {
    List<DIDLObject> root = new ArrayList<>();
    // The child counts 150 and 2 match the lists put under ids 1 and 2 below.
    root.add(new StorageFolder("1", "0", "Movies", "", 150, 0L));
    root.add(new StorageFolder("2", "0", "Music", "", 2, 0L));
    TREE.put("0", root);
    List<DIDLObject> movies = new ArrayList<>();
    for (int i = 0; i < 150; i++) {
      // Zero-padded to three digits, so ids and titles run in order from 000 to 149.
      String n = String.format("%03d", i);
      movies.add(new VideoItem("m" + n, "1", "Movie " + n, "",
          new Res("video/x-matroska", 1000L, "0:01:00", 0L, "http://127.0.0.1:9/m" + n + ".mkv")));
    }
    TREE.put("1", movies);
    TREE.put("2", Arrays.asList(
        new AudioItem("a1", "2", "Song A", "", new Res("audio/mpeg", 10L, "0:03:00", 0L, "http://127.0.0.1:9/a.mp3")),
        new AudioItem("a2", "2", "Song B", "", new Res("audio/mpeg", 10L, "0:03:00", 0L, "http://127.0.0.1:9/b.mp3"))));
  }

  public static class ContentDirectory extends AbstractContentDirectoryService {
    public ContentDirectory() {
      // Declares upnp:class as the only search capability and dc:title as the only sort
      // capability; the methods below ignore orderBy.
      super(Arrays.asList("upnp:class"), Arrays.asList("dc:title"));
    }

    @Override
    public BrowseResult browse(String objectId, BrowseFlag flag, String filter, long first,
        long max, SortCriterion[] orderBy) throws ContentDirectoryException {
      // An unknown id fails with NO_SUCH_OBJECT, which a browsing client receives as an error
      // answer.
      List<DIDLObject> children = TREE.get(objectId);
      if (children == null) {
        throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
      }
      // The flag and filter are ignored, so a metadata browse also returns the children.
      return page(children, first, max);
    }

    /** Items under the container whose class derives from the one in the criteria. */
    @Override
    public BrowseResult search(String containerId, String criteria, String filter, long first,
        long max, SortCriterion[] orderBy) throws ContentDirectoryException {
      // From criteria such as upnp:class derivedfrom "object.item.videoItem" this keeps
      // object.item.videoItem; without such a clause the whole string stays and is matched as the
      // class prefix.
      String upnpClass = criteria.replaceAll(".*derivedfrom \"([^\"]+)\".*", "$1");
      List<DIDLObject> found = new ArrayList<>();
      collect(containerId, upnpClass, found);
      return page(found, first, max);
    }

    private static void collect(String id, String upnpClass, List<DIDLObject> found) {
      // An unknown container gives no matches rather than an error.
      for (DIDLObject o : TREE.getOrDefault(id, new ArrayList<>())) {
        // Containers are searched through but never returned; items match by class prefix, so
        // object.item finds both videos and songs.
        if (o instanceof Container) {
          collect(o.getId(), upnpClass, found);
        } else if (o.getClazz().getValue().startsWith(upnpClass)) {
          found.add(o);
        }
      }
    }

    private static BrowseResult page(List<DIDLObject> all, long first, long max)
        throws ContentDirectoryException {
      DIDLContent didl = new DIDLContent();
      // Bounds are clamped to the list: with 150 movies, first 100 and max 100 give items 100 to
      // 149 (50 items); first 200 gives an empty page.
      List<DIDLObject> part = all.subList((int) Math.min(first, all.size()),
          (int) Math.min(first + max, all.size()));
      for (DIDLObject o : part) {
        if (o instanceof Container) {
          didl.addContainer((Container) o);
        } else {
          didl.addItem((Item) o);
        }
      }
      try {
        // Reports the page size as the number returned and the full list size as the total
        // matches.
        return new BrowseResult(new DIDLParser().generate(didl), part.size(), all.size());
      } catch (Exception e) {
        // A DIDL generation failure becomes a CANNOT_PROCESS error for the caller.
        throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
      }
    }
  }
}
