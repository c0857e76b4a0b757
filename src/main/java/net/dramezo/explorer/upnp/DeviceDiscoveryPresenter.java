/*
 * Keeps a Leanback ArrayObjectAdapter in step with the device list reported by a UpnpBrowser,
 * showing each device as its friendly name and icon. startDiscovery registers this object as the
 * browser's listener and then starts the search. Each onDevicesChanged call is posted to the given
 * view, where the adapter is either filled or diffed against the new list by udn. getAdapter hands
 * the adapter to the screen that displays it.
 */
package net.dramezo.explorer.upnp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.Presenter;

import java.util.ArrayList;

import net.dramezo.vimuhd.R;

import org.jupnp.transport.spi.InitializationException;

public class DeviceDiscoveryPresenter implements UpnpBrowser.DeviceListListener {
    
    private Context context;
    private ArrayObjectAdapter adapter;
    private UpnpBrowser browser;
    private View view;
    
    private class DeviceItemPresenter extends Presenter {
    	private ImageView iconView;
        private TextView titleView;

        @Override
        public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
    		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	    View convertView = inflater.inflate(R.layout.discovery_item, null);
    	    titleView = (TextView) convertView.findViewById(R.id.discovery_item_text);
    	    iconView = (ImageView) convertView.findViewById(R.id.discovery_item_img);

    		

            return new Presenter.ViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
            // The views of this holder, not of the last one created.
            titleView = (TextView) viewHolder.view.findViewById(R.id.discovery_item_text);
            iconView = (ImageView) viewHolder.view.findViewById(R.id.discovery_item_img);
            titleView.setText(((UpnpBrowser.DeviceInfo) item).friendlyName);
            // Devices without an icon get a null bitmap, so a recycled view does not keep the
            // previous device's icon.
            if (((UpnpBrowser.DeviceInfo) item).icon != null){
            	iconView.setImageBitmap(((UpnpBrowser.DeviceInfo) item).icon.getBitmap());
            } else {
            	iconView.setImageBitmap(null);
            }
        }

        @Override
        public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        }
    }
    
    public DeviceDiscoveryPresenter(Context context, UpnpBrowser browser, View view){
    	
    	this.context = context;
        adapter = new ArrayObjectAdapter(new DeviceItemPresenter());
        this.browser = browser;
        this.view = view;
    }
	
	
	@Override
	public void onDevicesChanged(final ArrayList<UpnpBrowser.DeviceInfo> devices) {
		// Adapter changes run through the view's post, and the devices list is read only when the
		// runnable runs.
		view.post(new Runnable(){

			@Override
			public void run() {
				if (adapter.size() == 0){
					if ((devices == null)||(devices.size() == 0)){
						return;
					}
					
					for (UpnpBrowser.DeviceInfo device : devices){
						adapter.add(device);
					}

				} else {
					// A null or empty list while items are shown clears the adapter.
					if ((devices == null)||(devices.size() == 0)){
						adapter.clear();
						return;
					}
					// Diff by udn: matched entries are taken out of devices, unmatched adapter
					// items are queued for removal, and whatever is left in devices is appended.
					// E.g. adapter A, B and devices B, C: B is kept and dropped from devices, A is
					// removed, C is added, giving B, C.
					ArrayList<UpnpBrowser.DeviceInfo> rmItems = new ArrayList<UpnpBrowser.DeviceInfo>();
					for (int i = 0; i < adapter.size(); i++){
						UpnpBrowser.DeviceInfo item = (UpnpBrowser.DeviceInfo)adapter.get(i);
						UpnpBrowser.DeviceInfo curDevice = null;
						// search disappeared devices:
						for (UpnpBrowser.DeviceInfo device : devices){
							if (item.udn.equals(device.udn)){
								curDevice = device;
								break;
							}
						}
						if (curDevice != null){
							// This changes the list object passed in by the caller.
							devices.remove(curDevice);
						} else {
							rmItems.add(item);
						}
					}
					
					// Removal waits until the index loop ends, so indices stay valid while
					// scanning.
					for (UpnpBrowser.DeviceInfo item : rmItems){
						adapter.remove(item);
					}

					for (UpnpBrowser.DeviceInfo device : devices){
						adapter.add(device);
					}
				}
			}
		});
	}



	public boolean startDiscovery(){
		
        // The listener is registered before the search is started.
        browser.setDeviceListener(this);

        try {
			// Returns false when the UPnP stack cannot be initialised, and true once the search
			// call returns.
			browser.searchDevices();
		} catch (InitializationException e) {
			return false;
		}
        
        return true;

	}
	
	public ArrayObjectAdapter getAdapter(){
		return adapter;
	}

}
