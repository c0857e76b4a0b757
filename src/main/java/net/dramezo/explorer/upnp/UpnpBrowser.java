/*
 * Discovers UPnP media servers that offer a ContentDirectory service and pages through their
 * folders with Browse and Search requests, turning the DIDL replies into plain DeviceInfo,
 * ContainerInfo and ItemInfo objects. The constructor installs a registry listener. After that,
 * each remote device add, update or removal rebuilds the whole device list, with 120x120 icons
 * fetched through a shared bitmap cache, and hands it to the DeviceListListener set through
 * setDeviceListener. browse and searchContent map a device UDN to its ContentDirectory service,
 * keep that pair as the current service for later calls, and hand a request to the control point;
 * its reply or failure is delivered through the caller's listener. One lock is shared by device
 * listing, service lookup, request start and searchDevices, and searchDevices sends the network
 * search whose answers return as registry events.
 */
package net.dramezo.explorer.upnp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import imagecache.BitmapCache;

import org.jupnp.UpnpService;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.UDAServiceTypeHeader;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.Registry;
import org.jupnp.registry.RegistryListener;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.contentdirectory.callback.Search;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

public class UpnpBrowser {
    /**
     * Checked for null at the start of each entry point; with a null service every public
     * operation returns false or does nothing.
     */
    private UpnpService upnpService;
    /**
     * One entry per remote device that has a ContentDirectory service; udn is the identifier
     * string that browse and searchContent later match against the registry, and icon stays null
     * unless a 120x120 icon was loaded.
     */
    public class DeviceInfo {
    	public String friendlyName;
    	public String udn;
    	public BitmapDrawable icon;
    }    
    
    /**
     * Built from one DIDL item: url and mimeType start from the first resource. Fields whose
     * source property or resource is absent stay null.
     */
    public class ItemInfo {
    	public String title;
    	public String parentId;
    	public String url;
    	public String mimeType;
    	public String albumArtUri;
    	public String description;
    	public String subtitleUrl;
    	public String artist;
    	public String album;
    }
    
    /**
     * id is what a later browse or searchContent takes as containerId, and parentId is the
     * containerId of the request that returned this container.
     */
    public class ContainerInfo {
    	public String title;
    	public String id;
    	public String parentId;
    	public String albumArtUri;
    	public String description;
    }
    
    /**
     * Held while listing devices, while looking up a service and starting a request, and while
     * searching; the received and failure callbacks below do not take it.
     */
    private Object lock       = new Object();
    /**
     * currentService and currentDeviceUdn change together and only after both the device and its
     * service are found, so a failed lookup keeps the previous pair.
     */
    private RemoteService currentService = null;
    private String currentDeviceUdn = "";
    /**
     * Null until setDeviceListener is called; registry events that arrive while it is null are
     * only logged, not queued.
     */
    private DeviceListListener deviceListener = null;
        
    /**
     * The listener is registered at once, so device events can be handled before setDeviceListener
     * is called; those are dropped.
     */
    public UpnpBrowser(UpnpService upnpSer) {
    	upnpService = upnpSer;
    	upnpService.getRegistry().addListener(
                createRegistryListener()
        );
    }
    
    /**
     * Every remote add, update and removal rebuilds the full filtered list instead of reporting
     * only the device that changed, so the listener always receives a complete snapshot.
     */
    private RegistryListener createRegistryListener() {
        return new RegistryListener() {


            public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
                Log.d("DrameZoUPnP","Discovery started: " + device.getDisplayString());
            }

            public void remoteDeviceDiscoveryFailed(Registry registry, final RemoteDevice device, final Exception ex) {
                Log.d("DrameZoUPnP",
                    "Discovery failed: " + device.getDisplayString() + " => " + ex
                );
            }

            public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
                Log.d("DrameZoUPnP","Remote device available: " + device.getDisplayString());
                if (deviceListener!=null) {
                	deviceListener.onDevicesChanged(collectRemoteDevices());
                }
            }

            public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
            	if (deviceListener!=null)
            		deviceListener.onDevicesChanged(collectRemoteDevices());
            }

            public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
                Log.d("DrameZoUPnP","Remote device removed: " + device.getDisplayString());
                if (deviceListener!=null) {
                	// The registry tells of the removal before it drops the device, so it is left
                	// out here.
                	ArrayList<DeviceInfo> devices = collectRemoteDevices();
                	// collectRemoteDevices returns null only when upnpService is null; the
                	// listener is then still called, with null.
                	if (devices != null)
                		devices.removeIf(d -> d.udn.equals(device.getIdentity().getUdn().getIdentifierString()));
                	deviceListener.onDevicesChanged(devices);
                }
            }

            // Local devices are only logged, because collectRemoteDevices reads remote devices
            // alone.
            public void localDeviceAdded(Registry registry, LocalDevice device) {
                Log.d("DrameZoUPnP","Local device added: " + device.getDisplayString());
            }

            public void localDeviceRemoved(Registry registry, LocalDevice device) {
                Log.d("DrameZoUPnP","Local device removed: " + device.getDisplayString());
            }

            public void beforeShutdown(Registry registry) {
                System.out.println(
                    "Before shutdown, the registry has devices: " + registry.getDevices().size()
                );
            }

            public void afterShutdown() {
                Log.d("DrameZoUPnP","Shutdown of registry complete!");
                
            }
        };
    }    
    
    /**
     * Builds a DeviceInfo for each remote device in the registry that has a ContentDirectory
     * service, in the order the registry returns them. Icons are downloaded here, inside the lock,
     * so a slow icon server delays the listing and any browse or search waiting on the lock.
     */
    private ArrayList<DeviceInfo> collectRemoteDevices() {
    	if (upnpService == null)
    		return null;    	
    	synchronized(lock) {
    		if (upnpService == null)
    			return null;
    		BitmapCache iconCache = BitmapCache.getInstance();
    		
    		Collection<RemoteDevice> devices = upnpService.getRegistry().getRemoteDevices();
    		ArrayList<DeviceInfo> deviceInfos = new ArrayList<DeviceInfo>();
    		for (RemoteDevice device: devices) {
    			// findService matches by service id; the loop below falls back to matching the
    			// service type name. An exception during that scan leaves service null, and the
    			// device is then skipped.
    			Service service = device.findService(
    	                new UDAServiceId("ContentDirectory")
    	        );
    			
    			if (service==null) {
    				try {
	    				for (Service service1 : device.getServices()) {
	    					if (service1.getServiceType().getType().equals("ContentDirectory")) {
	    						service = service1;
	    						break;
	    					}
	    				}
    	    		}catch (Exception e) {
    	    			
    	    		}
    			}
    			if (service!=null) {
    				DeviceInfo deviceInfo = new DeviceInfo();
    				deviceInfo.friendlyName = device.getDetails().getFriendlyName();
    				deviceInfo.udn = device.getIdentity().getUdn().getIdentifierString();
    				Icon[] icons = device.getIcons();
    				deviceInfo.icon = null;
    				if (icons!=null) {
    					// only the first 120x120 icon is tried, cached by its URL
    					for (Icon i: icons) {
    						// Only an exact 120x120 icon is accepted; a device with icons of other
    						// sizes only gets a null icon.
    						if (i.getWidth()==120 && i.getHeight()==120) {
    							try {
    								// The icon URI is normalised against the device, so a relative
    								// path becomes a full URL; that URL is also the cache key.
    								String url = device.normalizeURI(i.getUri()).toString();
    								Bitmap bmp = iconCache.get(url);
    								// On a cache hit no network request is made; on a miss the
    								// decoded bitmap is stored under the URL for later listings.
    								if (bmp==null) {
	    							    URLConnection urlConnection;
	
	    							    urlConnection = new URL(url).openConnection();
	    							    // Connecting and each read are bounded, as the lock is held.
	    							    urlConnection.setConnectTimeout(2*1000);
	    							    urlConnection.setReadTimeout(2*1000);
	    							    bmp = BitmapFactory.decodeStream(
	                                            urlConnection.getInputStream());
	    								iconCache.put(url,bmp);
    								}
	
    								deviceInfo.icon = new BitmapDrawable(bmp);
    								break;
    							} catch (Exception e) {
    								// A failure on the chosen icon ends the icon search with icon
    								// still null; the device itself is still added to the list.
    								e.printStackTrace();
    								break;
    							}
    						}
    					}
    				}
    				// Devices without a ContentDirectory service never reach this line, so the
    				// list can be shorter than the registry's device count.
    				deviceInfos.add(deviceInfo);
    			}
    		}
    		return deviceInfos;
    	}
    }
    
    public interface BrowseListener {
    	public void onBrowseResult(String id, ArrayList<ContainerInfo> containers, ArrayList<ItemInfo> items, long last_index);
    }
    
    public interface SearchListener {
    	public void onSearchResult(
    			String deviceId,String containerId,
    			long start_index,
    			ArrayList<ContainerInfo> containers, ArrayList<ItemInfo> items, long last_index);
    }
    
    public interface DeviceListListener {
    	public void onDevicesChanged(ArrayList<DeviceInfo> devices);
    }
    
    /**
     * Returns false when there is no service, when the UDN is not in the registry, when that
     * device has no ContentDirectory service, or when starting the request throws. True only means
     * the request was handed to the control point. The page comes later through
     * listener.onBrowseResult, and with needContent false the items argument is null.
     */
    public boolean browse(final String deviceUdn, final String containerId, final boolean needContent, final long startIndex, final long reqCount, final BrowseListener listener) {
    	if (upnpService == null)
    		return false;
    	try {
    		synchronized(lock) {
		    	// The lookup is skipped when the UDN matches the cached one, so a device that has
		    	// left the registry is only noticed through a failed request.
		    	if (!currentDeviceUdn.equals(deviceUdn)) {
		    		RemoteDevice device = null;
			    	Collection<RemoteDevice> devices = upnpService.getRegistry().getRemoteDevices();
			    	for (RemoteDevice d1: devices) {
			    		if (d1.getIdentity().getUdn().getIdentifierString().equals(deviceUdn)) {
			    			device = d1;
			    			break;
			    		}
			    	}
			    	if (device == null) {
			    		Log.d("DrameZoUPnP","Dev not in registry! " + deviceUdn);
			    		return false;
			    	}
			    	RemoteService service = device.findService(
			                new UDAServiceId("ContentDirectory")
			        );
			    	if (service==null) {
			    		try {
			    			for (RemoteService service1 : device.getServices()) {
			    				if (service1.getServiceType().getType().equals("ContentDirectory")) {
			    					service = service1;
			    					break;
			    				}
			    			}
			    		}catch (Exception e) {
			    			
			    		}
			    	}
			    	if (service == null) {
			    		Log.d("DrameZoUPnP","Dev not CD! " + deviceUdn);
			    		return false;
			    	}
			    	currentService = service;
			    	currentDeviceUdn = deviceUdn;
		    	}
		    	
		    	
		    	Log.d("DrameZoUPnP","Browse dir:" + containerId + "at " +
		    			startIndex +"/"+ reqCount);
		    	
			    // Asks for the direct children of containerId with all properties ("*"), from
			    // startIndex, up to reqCount entries, sorted ascending by dc:title.
			    Browse browseCallback = new Browse(currentService, containerId,
			    		BrowseFlag.DIRECT_CHILDREN, "*", startIndex, reqCount,
			    		new SortCriterion(true, "dc:title")) {
			    	
			    	public void received(ActionInvocation invocation, DIDLContent didl) {
			    		try {
			    			// last_index is the index of the next page. Example: startIndex 20
			    			// with 15 containers and 10 items gives 45, while an empty page gives
			    			// -1, which marks the end. Items are counted even when needContent is
			    			// false or an item is dropped below.
			    			long last_index = didl.getContainers().size() +
			    					didl.getItems().size();
			    			Log.d("DrameZoUPnP","received " + last_index);
		    				if (last_index > 0) {
		    					last_index =  startIndex + last_index;
		    				} else {
		    					last_index = -1;
		    				}
		    				ArrayList<ContainerInfo> containers = new ArrayList<ContainerInfo>();
		    				
		    				for (Container c : didl.getContainers()) {
		    					ContainerInfo ci = new ContainerInfo();
		    					ci.id = c.getId();
		    					ci.title = c.getTitle();
		    					// parentId is set to the requested containerId, not to the parent
		    					// id carried in the DIDL container.
		    					ci.parentId = containerId;
		    					ci.albumArtUri = null;
		    					ci.description = null;
		    					// An icon property overwrites any earlier value, while albumArtURI
		    					// only fills an empty one, so icon wins whatever the property
		    					// order. Among several icon properties the last wins, and among
		    					// albumArtURI properties the first. The last longDescription is
		    					// kept.
		    					for (DIDLObject.Property p: c.getProperties()) {
		    						if (p.getDescriptorName().equals("icon")) {
		    							
		    							ci.albumArtUri = p.getValue().toString();
		    							
		    						}
		    						if (p.getDescriptorName().equals("albumArtURI") && ci.albumArtUri==null) {
		    							ci.albumArtUri = p.getValue().toString();
		    							
		    						}
		    						if (p.getDescriptorName().equals("longDescription")) {
		    							
		    							ci.description = p.getValue().toString();
		    							
		    						}
		    					}
		    					containers.add(ci);
		    				}
		    				
		    				ArrayList<ItemInfo> items = null;
		    				if (needContent) {
			    				items = new ArrayList<ItemInfo>();
			    				for (Item i : didl.getItems()) {
			    					ItemInfo ii = new ItemInfo();
			    					ii.title = i.getTitle();
			    					ii.parentId = containerId;
		    						// An item whose first resource cannot be read is left out of
		    						// the list but was still counted in last_index.
		    						try {
		    							ii.url = i.getFirstResource().getValue();
		    							Log.e("DrameZoUPnP","Url: "+ii.url);
		    						} catch (Exception e) {
		    							Log.d("DrameZoUPnP","First resource get failed!");
		    							continue;
		    						}			    						
			    					ProtocolInfo proto = i.getFirstResource().getProtocolInfo();
			    					try {
			    						// When the protocol info gives no usable content format,
			    						// the item falls back to application/octet-stream.
			    						ii.mimeType= proto.getContentFormatMimeType().toString();
			    					} catch (Exception e) {
			    						ii.mimeType = "application/octet-stream";
			    					}			    					
			    					ii.albumArtUri = null;
			    					ii.subtitleUrl = null;
			    					List<Res> resources = i.getResources();
			    					// Resources are scanned only for items with more than one. The
			    					// first jpeg or png resource becomes albumArtUri, a text/srt
			    					// resource sets subtitleUrl (the last one wins), and a
			    					// protocol info containing REAL_M3U8 turns mimeType into
			    					// application/fakehls. A resource whose protocol info throws
			    					// is skipped.
			    					if (resources.size()>1) {
			    						// for image items the widest image resource becomes the url
			    						int max_width = 0;
			    						for (Res r: resources) {
			    							try {
				    							String typeS = r.getProtocolInfo().getContentFormatMimeType().toString();
				    							if (typeS.equals("image/jpeg") || typeS.equals("image/jpg") ||
				    									typeS.equals("image/png")) {
				    								
				    								if (ii.albumArtUri==null)
				    									ii.albumArtUri = r.getValue();
				    								// Example: an image/jpeg item with image resources
				    								// 640 and 1920 wide ends with url set to the 1920
				    								// one. A mimeType shorter than five characters
				    								// throws here, and the catch below skips that
				    								// resource after albumArtUri has already been set.
				    								if (ii.mimeType.substring(0,5).equals("image")) {
				    									int w = r.getResolutionX();
				    									if (w > max_width) {
				    										ii.url = r.getValue();
				    										max_width = w;
				    									}
				    								}
				    							} else if (typeS.equals("text/srt")) {
				    								ii.subtitleUrl = r.getValue();
				    							} else if (r.getProtocolInfo().toString().contains("REAL_M3U8")) {
				    								ii.mimeType = "application/fakehls";
				    							}
			    							}catch (Exception e) {}
			    						}			    						
			    					}
			    					
			    					// icon and albumArtURI properties are used only when the
			    					// resource scan found no image. For longDescription, artist
			    					// and album the last matching property wins.
			    					for (DIDLObject.Property p: i.getProperties()) {
			    						if (ii.albumArtUri==null) {
				    						if (p.getDescriptorName().equals("icon")) {
				    							ii.albumArtUri = p.getValue().toString();
				    						}
				    						if (p.getDescriptorName().equals("albumArtURI") && ii.albumArtUri==null) {
				    							ii.albumArtUri = p.getValue().toString();
				    						}
			    						}
			    						if (p.getDescriptorName().equals("longDescription")) {
			    							ii.description = p.getValue().toString();
			    						}
			    						if (p.getDescriptorName().equals("artist")) {
			    							ii.artist = p.getValue().toString();
			    						}
			    						if (p.getDescriptorName().equals("album")) {
			    							ii.album = p.getValue().toString();
			    						}
			    					}
			    					items.add(ii);
			    				}		    				
		    				}
		    				
		    				// An exception while converting, or one thrown by the listener, is
		    				// caught and printed below, and no result is reported for this page.
		    				listener.onBrowseResult(containerId, containers, items, last_index);
		    				
			    		} catch (Exception e) {
			    			e.printStackTrace();
			    		}
		    		}
		    		// Progress updates are ignored; only received and failure reach the listener.
		    		public void updateStatus(Status status) {
		    		}
		    		// A failed request ends the listing: null lists and -1, so no caller waits for ever.
		    		public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
		    			listener.onBrowseResult(containerId, null, null, -1);
		    		}
			    };
			    // The callback is given to the control point, and received or failure then reports
			    // this page to the listener.
			    upnpService.getControlPoint().execute(browseCallback);
		    	
    		}
    	} catch (Exception e) {
    		// Errors while looking up the device or starting the request are printed and turned
    		// into a false return.
    		e.printStackTrace();
    		return false;
    	}
    	return true;
    }  
    /**
     * Sends a network search for ContentDirectory services and does nothing when the service is
     * null. Answering devices arrive as remoteDeviceAdded events, which are forwarded only if a
     * device listener is set.
     */
    public void searchDevices() {
    	synchronized(lock) {
	    	if (upnpService!=null) {
	    		upnpService.getControlPoint().search(
	                new UDAServiceTypeHeader(
	                        new UDAServiceType("ContentDirectory")
	                )
	            );
	
	    		Log.d("DrameZoUPnP","Searching UPnP resources");
	    	}
    	}
    }
    /**
     * Same device resolution and paging as browse, but it sends a Search with searchStr under
     * containerId. Items are always converted here. The same true/false meaning applies, and a
     * failure likewise reports null lists and -1.
     */
    public boolean searchContent(final String deviceUdn, final String containerId, String searchStr, final long startIndex, final long reqCount, final SearchListener listener) {
    	if (upnpService == null)
    		return false;
    	try {
    		synchronized(lock) {
		    	if (!currentDeviceUdn.equals(deviceUdn)) {
		    		RemoteDevice device = null;
			    	Collection<RemoteDevice> devices = upnpService.getRegistry().getRemoteDevices();
			    	for (RemoteDevice d1: devices) {
			    		if (d1.getIdentity().getUdn().getIdentifierString().equals(deviceUdn)) {
			    			device = d1;
			    			break;
			    		}
			    	}
			    	if (device == null) {
			    		Log.d("DrameZoUPnP","Dev not in registry! " + deviceUdn);
			    		return false;
			    	}
			    	RemoteService service = device.findService(
			                new UDAServiceId("ContentDirectory")
			        );
			    	if (service==null) {
			    		try {
			    			for (RemoteService service1 : device.getServices()) {
			    				if (service1.getServiceType().getType().equals("ContentDirectory")) {
			    					service = service1;
			    					break;
			    				}
			    			}
			    		}catch (Exception e) {
			    			
			    		}
			    	}
			    	if (service == null) {
			    		Log.d("DrameZoUPnP","Dev not CD! " + deviceUdn);
			    		return false;
			    	}
			    	currentService = service;
			    	currentDeviceUdn = deviceUdn;
		    	}
		    	
		    	
		    	Log.d("DrameZoUPnP","Search dir:" + containerId + "at " +
		    			startIndex +"/"+ reqCount);
		    	
			    // searchStr is passed unchanged as the search criteria; the property filter,
			    // paging and title sort match browse.
			    Search searchCallback = new Search(currentService, containerId, searchStr,
			    		"*", startIndex, reqCount,
			    		new SortCriterion(true, "dc:title")) {
			    	
			    	public void received(ActionInvocation invocation, DIDLContent didl) {
			    		try {
			    			// last_index is worked out as in browse: startIndex plus the number of
			    			// entries returned, or -1 for an empty page.
			    			long last_index = didl.getContainers().size() +
			    					didl.getItems().size();
			    			Log.d("DrameZoUPnP","received " + last_index);
		    				if (last_index > 0) {
		    					last_index =  startIndex + last_index;
		    				} else {
		    					last_index = -1;
		    				}
		    				ArrayList<ContainerInfo> containers = new ArrayList<ContainerInfo>();
		    				
		    				for (Container c : didl.getContainers()) {
		    					ContainerInfo ci = new ContainerInfo();
		    					ci.id = c.getId();
		    					ci.title = c.getTitle();
		    					ci.parentId = containerId;
		    					ci.albumArtUri = null;
		    					ci.description = null;
		    					for (DIDLObject.Property p: c.getProperties()) {
		    						if (p.getDescriptorName().equals("icon")) {
		    							
		    							ci.albumArtUri = p.getValue().toString();
		    							
		    						}
		    						if (p.getDescriptorName().equals("albumArtURI") && ci.albumArtUri==null) {
		    							ci.albumArtUri = p.getValue().toString();
		    							
		    						}
		    						if (p.getDescriptorName().equals("longDescription")) {
		    							
		    							ci.description = p.getValue().toString();
		    							
		    						}
		    					}
		    					containers.add(ci);
		    				}
		    				
		    				ArrayList<ItemInfo> items = null;
			    			items = new ArrayList<ItemInfo>();
			    			for (Item i : didl.getItems()) {
			    					ItemInfo ii = new ItemInfo();
			    					ii.title = i.getTitle();
			    					ii.parentId = containerId;
		    						try {
		    							ii.url = i.getFirstResource().getValue();
		    						} catch (Exception e) {
		    							Log.d("DrameZoUPnP","First resource get failed!");
		    							continue;
		    						}			    						
			    					ProtocolInfo proto = i.getFirstResource().getProtocolInfo();
			    					try {
			    						ii.mimeType= proto.getContentFormatMimeType().toString();
			    					} catch (Exception e) {
			    						ii.mimeType = "application/octet-stream";
			    					}			    					
			    					ii.albumArtUri = null;
			    					ii.subtitleUrl = null;
			    					List<Res> resources = i.getResources();
			    					// Unlike browse, the scan stops at the first jpeg or png
			    					// resource. url then stays on the first resource, and srt or
			    					// REAL_M3U8 resources listed after that image are not looked
			    					// at.
			    					if (resources.size()>1) {
			    						for (Res r: resources) {
			    							try {
				    							String typeS = r.getProtocolInfo().getContentFormatMimeType().toString();
				    							if (typeS.equals("image/jpeg") || typeS.equals("image/jpg") ||
				    									typeS.equals("image/png")) {
				    								
				    								ii.albumArtUri = r.getValue();
				    								break;
				    							} else if (typeS.equals("text/srt")) {
				    								ii.subtitleUrl = r.getValue();
				    							} else if (r.getProtocolInfo().toString().contains("REAL_M3U8")) {
				    								ii.mimeType = "application/fakehls";
				    							}
			    							}catch (Exception e) {}
			    						}			    						
			    					}
			    					
			    					for (DIDLObject.Property p: i.getProperties()) {
			    						if (ii.albumArtUri==null) {
				    						if (p.getDescriptorName().equals("icon")) {
				    							ii.albumArtUri = p.getValue().toString();
				    						}
				    						if (p.getDescriptorName().equals("albumArtURI") && ii.albumArtUri==null) {
				    							ii.albumArtUri = p.getValue().toString();
				    						}
			    						}
			    						if (p.getDescriptorName().equals("longDescription")) {
			    							ii.description = p.getValue().toString();
			    							Log.d("DrameZoUPnP","Desc:" + ii.description);
			    						}
			    						if (p.getDescriptorName().equals("artist")) {
			    							ii.artist = p.getValue().toString();
			    						}
			    						if (p.getDescriptorName().equals("album")) {
			    							ii.album = p.getValue().toString();
			    						}
			    					}
			    					items.add(ii);
			    				}		    				
		    				
		    				// The success path skips the report when listener is null.
		    				if (listener!=null)
		    					listener.onSearchResult(deviceUdn, containerId, startIndex, 
		    							containers, items, last_index);
		    				
			    		} catch (Exception e) {
			    			e.printStackTrace();
			    		}
		    		}
		    		public void updateStatus(Status status) {
		    		}
		    		public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
		    			listener.onSearchResult(deviceUdn, containerId, startIndex, null, null, -1);
		    		}
			    };
			    // Starting the request happens inside the lock, and the result arrives later
			    // through onSearchResult.
			    upnpService.getControlPoint().execute(searchCallback);
			    Log.d("DrameZoUPnP","Executed Search");
		    	
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    	return true;
    }
    /**
     * Passing null stops device reports. A new listener is not sent the current list; it hears
     * only from the next remote add, update or removal.
     */
    public void setDeviceListener(DeviceListListener listener) {
    	deviceListener = listener;
    }
}
