/*
 * Shows a fullscreen browser over the containers of one UPnP device and lets the user save the
 * shown container as a bookmark share. The caller sets the title, device id and logo before
 * showing it; onCreate binds to GTVUPnPServiceImpl, and onServiceConnected browses the root
 * container "0". Browse results arrive in FileListAdapter, which posts them to the UI thread.
 * idStack and nameStack track the path from the root, growing on item clicks and shrinking on
 * Back, and the saved bookmark is deviceId plus the id on top of idStack.
 */
package net.dramezo.explorer.upnp;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.mediastore.MediaDatabaseHelper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Stack;

import net.dramezo.vimuhd.R;

import org.jupnp.transport.spi.InitializationException;
import org.json.JSONArray;
import org.json.JSONException;

public class UpnpBrowserDialog extends Dialog implements
		AdapterView.OnItemClickListener {

	/**
	 * Taken from the service binder in onServiceConnected and set to null on disconnect.
	 */
	private UpnpBrowser upnpService;

	private ListView fileList;
	private ProgressBar progressBar;
	private TextView helpHeader;
	private TextView deviceNameView;
	private Button addOkButton;
	private Button addCancelButton;
	private EditText nameEdit;
	private CheckBox indexCheckBox;
	private Button bookmarkButton;

	private FileListAdapter listAdapter;
	/**
	 * UDN of the device being browsed; joined with the top container id to form a bookmark path.
	 */
	private String deviceId = null;
	private String title = null;
	private BitmapDrawable logo = null;
	/**
	 * Container ids from root "0" down to the shown container, kept one-to-one with nameStack,
	 * whose bottom entry is the dialog title.
	 */
	private Stack<String> idStack = null;
	private Stack<String> nameStack = null;
	
	private boolean navigable = true;
	/**
	 * Set while the name form is shown, so Back closes the dialog instead of navigating.
	 */
	private boolean addingBookmark = false;

	public UpnpBrowserDialog(Context context) {
		super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
		
	}
	
	
	   @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        setContentView(R.layout.upnpbrowser);
	        // title is null until setDialogTitle is called, and an empty title is used then.
	        setTitle(title == null ? "" : title);
	        
	        helpHeader = (TextView) findViewById(R.id.upnpHelpHeader);
	        addOkButton = (Button) findViewById(R.id.upnp_add_ok_btn);
	        addCancelButton = (Button) findViewById(R.id.upnp_add_cancel_btn);
	        bookmarkButton = (Button) findViewById(R.id.upnp_bookmark_btn);

	        addOkButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
		            try{
		            	// An empty name leaves the form open and saves nothing.
		            	String bookmarkName = nameEdit.getText().toString();
		            	if (bookmarkName.equals("")){
		            		return;
		            	}
		            	
		            	// The path is the device UDN, a slash and the id of the container now
		            	// shown.
		            	String bookmarkPath = deviceId + "/" + idStack.peek();
		        		Log.d("DrameZoUpnpBrowser", "Saved upnp bookmark: " + bookmarkPath);
		        		
		        		// The share record is a JSON array: name, path, three empty strings, type
		        		// 4 and the new id.
		        		JSONArray share = new JSONArray();
		        		share.put(bookmarkName);
		        		share.put(bookmarkPath);
		        		share.put("");
		        		share.put("");
		        		share.put("");
		        		share.put(4);
		        		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
		        		// New ids are one above the stored maximum, e.g. share_maxid 6 gives 7,
		        		// and the first id is 1.
		        		int lastId = settings.getInt("share_maxid", 0) + 1;
		        		share.put(lastId);

		        		JSONArray shares = new JSONArray();
		                    // Existing shares are parsed from smb_shares; if that text does not
		                    // parse, the new share goes into an empty array.
		                    if (!settings.getString("smb_shares", "").equals("")){
		                    try {
		                            shares = new JSONArray(settings.getString("smb_shares", ""));
		                    } catch (JSONException e) {
		                        e.printStackTrace();
		                    }	
		                }
	                    
	                    shares.put(share);
	                    Log.d("DrameZoUpnpBrowser", "new settings:" + shares.toString());
	                    
		                // The dialog is cancelled before the settings are written, and the rest of
		                // the handler still runs.
		                UpnpBrowserDialog.this.cancel();
		            	
		            	SharedPreferences.Editor editor = settings.edit();
		            	editor.putInt("share_maxid", lastId);
		            	editor.putString("smb_shares", shares.toString());
		            	editor.commit();

		            	// resetIndex gets the new share id, type 4 and the checkbox state.
		            	MediaDatabaseHelper mediaDb = new MediaDatabaseHelper();
		            	mediaDb.resetIndex(lastId, 4, indexCheckBox.isChecked());


		            	if (logo != null){
				    		try {
				    			// The logo is written as a PNG to app-private storage under a name
				    			// tied to the share id, e.g. dlna_logo_id_7.
				    			String fileName = "dlna_logo_id_" + lastId;
				    			FileOutputStream output = getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
								Bitmap bm = logo.getBitmap();
								bm.compress(Bitmap.CompressFormat.PNG, 100, output);
				    		} catch (Exception e) {
				    			e.printStackTrace();
				    		}
		            	} 

		                
		            } catch (Exception e){
		            	e.printStackTrace();
		            }
		        					
				}
			});
	        
	        addCancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					UpnpBrowserDialog.this.cancel();
					
				}
			});
	        
	        bookmarkButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Swaps the list for the name form, prefilled with the current folder's name,
					// or empty when nameStack is empty.
					fileList.setVisibility(View.INVISIBLE);
					helpHeader.setVisibility(View.INVISIBLE);
					bookmarkButton.setVisibility(View.GONE);

					nameEdit.setText(nameStack != null && nameStack.size() > 0 ? nameStack.peek() : "");
					addOkButton.setVisibility(View.VISIBLE);
					findViewById(R.id.upnpAddName).setVisibility(View.VISIBLE);
					addingBookmark = true;
					
				}
			});
	        
	        
	        progressBar = (ProgressBar) this.findViewById(R.id.upnpProgressBar);   
	        nameEdit = (EditText) this.findViewById(R.id.upnpNameEdit);
	        indexCheckBox = (CheckBox) this.findViewById(R.id.upnpIndexCheckbox);
	        deviceNameView = (TextView) this.findViewById(R.id.upnpDeviceName);
	        fileList = (ListView) this.findViewById(R.id.upnpFileList); 
	        
	        fileList.setOnItemClickListener(this);
	        
	        fileList.setItemsCanFocus(true);

	        // Connect to Upnp service:	
	        getContext().bindService(
				new Intent(getContext(), GTVUPnPServiceImpl.class),
				serviceConnection,
				Context.BIND_AUTO_CREATE
			);
	        
	        // onServiceConnected browses into this adapter; it runs later on the main thread,
	        // after onCreate returns.
	        listAdapter = new FileListAdapter();
	        fileList.setAdapter(listAdapter);	        
	        
	    }
	   
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	int i = 0;
	    	String nextId;
	        // With no stack yet, the clicked row is taken as a DeviceInfo: its udn becomes
	        // deviceId and its name starts nameStack before root "0" is browsed.
	        if (idStack == null){
	    		String deviceId = ((UpnpBrowser.DeviceInfo) fileList.getItemAtPosition(position)).udn;
	    		idStack = new Stack<String>();
	    		nameStack = new Stack<String>();
	    		nameStack.add(((UpnpBrowser.DeviceInfo) fileList.getItemAtPosition(position)).friendlyName);
	    		deviceNameView.setText(nameStack.peek());
	    		this.deviceId = deviceId;
	    		
		        fileList.setAdapter(listAdapter);
		        bookmarkButton.setEnabled(false);
		        
		        i = 10;
	    		// browse is evaluated before i > 0, so up to eleven attempts are made with a
	    		// one-second sleep between them, blocking this thread up to ten seconds; ending
	    		// with i at 0 counts as failure.
	    		while (!upnpService.browse(deviceId, "0", false, 0, 1000, listAdapter) && i > 0){
		    		try {
		    			Thread.sleep(1000);
		    		} catch (InterruptedException e) {
		    			e.printStackTrace();
		    		}
		    		Log.d("DrameZoUpnpBrowser", "Device not found! " + i);
		    		i--;
		        }
	    		
	    		if (i <= 0){
	    			return;
	    		}
	    		nextId = "0";
	        } else {
	        	// Otherwise the row is a ContainerInfo: its title is pushed now, and its id only
	        	// after the browse succeeds.
	        	nextId = ((UpnpBrowser.ContainerInfo) fileList.getItemAtPosition(position)).id;
	        	nameStack.add(((UpnpBrowser.ContainerInfo) fileList.getItemAtPosition(position)).title);
		        i = 10;
		        while (!upnpService.browse(this.deviceId, nextId, false, 0, 1000, listAdapter) && i > 0){        	
		    		try {
		    			Thread.sleep(1000);
		    		} catch (InterruptedException e) {
		    			e.printStackTrace();
		    		}
		    		Log.d("DrameZoUpnpBrowser", "Device not found! " + i);
		    		i--;
		        	
		        }
		        // Clearing after browse still empties the list first, because the adapter posts
		        // its results and this handler runs on the main thread.
		        progressBar.setVisibility(View.VISIBLE);
		        listAdapter.clearItems();
	        }

	    		// Failed retries close the dialog without pushing nextId.
	    		if (i == 0){
	    			cancel();
	    			return;
	    		}
	        idStack.add(nextId);
	    }
	    
	    @Override
	    public boolean onKeyDown (int keyCode, KeyEvent event){
	    	boolean result = true;
	    	
			if (keyCode == KeyEvent.KEYCODE_BACK){
		    	// Back closes the dialog when no path exists yet or the name form is open.
		    	if ((nameStack == null)||(addingBookmark)){
		    		cancel();
		    		return true;
		    	}
				try {
					// Both stacks are popped together; e.g. at the root, nameStack [title] and
					// idStack ["0"] become empty and the dialog closes, while one level deeper the
					// parent "0" is browsed again.
					nameStack.pop();
			    	idStack.pop();
			    	if(idStack.size() == 0){
				    	cancel();
				    	return true;
			    	}
			    	int i = 10;
			        bookmarkButton.setEnabled(false);
			        
			        while (!upnpService.browse(deviceId, idStack.peek(), false, 0, 1000, listAdapter) && i > 0){
				    	try {
			    			Thread.sleep(1000);
			    		} catch (InterruptedException e) {
			    			e.printStackTrace();
			    		}
			    		Log.d("DrameZoUpnpBrowser", "Device not found! " + i);
			    		i--;
			        }


		    		// Uses the same retry and clearing as onItemClick, and any exception while
		    		// going back also closes the dialog.
		    		progressBar.setVisibility(View.VISIBLE);
		    		listAdapter.clearItems();
		    		if (i == 0){
		    			cancel();
		    			return true;
		    		}
				} catch (Exception e) {
					e.printStackTrace();
					cancel();
				}
				
			} else {
				// Keys other than Back are reported as not handled.
				result = false;
			}

			return result;
	    	
	    }
	    
	    @Override
	    public void onStart(){
        	// The stacks are rebuilt on each start with the title as root name; deviceNameView is
        	// set in onCreate, which runs before onStart.
        	idStack = new Stack<String>();
    		nameStack = new Stack<String>();
    		nameStack.add(title);        	
    		deviceNameView.setText(title);
	    }
	    
	    @Override
	    public void onStop(){
	    	// Releases the binding made in onCreate.
	    	getContext().unbindService(serviceConnection);
	    }

	    private ServiceConnection serviceConnection = new ServiceConnection() {
	        @Override
	        public void onServiceConnected(ComponentName name, IBinder service) {
	            upnpService = ((GTVUPnPServiceImpl.UpnpServiceBinder) service).getService();
	            try{
		        	int i = 10;

		        	// Browses root "0" of the preset deviceId with the same retry loop; "0" is
		        	// pushed only if an attempt succeeded before i reached 0.
		        	while (!upnpService.browse(UpnpBrowserDialog.this.deviceId, "0", false, 0, 1000, listAdapter) && i > 0){
			    		try {
			    			Thread.sleep(1000);
			    		} catch (InterruptedException e) {
			    			e.printStackTrace();
			    		}
			    		Log.d("DrameZoUpnpBrowser", "Device not found! " + i);
			    		i--;
		        	}
		        	if (i > 0){
		        		idStack.add("0");
		        	}
	            }catch (InitializationException e) {
            		String msg = "UPnP Network failure!";
            		// A failure whose message mentions the network interface is reported as no
            		// network; any other initialisation failure gets a generic toast.
            		if (e.getMessage().contains("network interface")){
            			Toast.makeText(getContext(), "Network unavaliable!", Toast.LENGTH_LONG).show();
            			msg = "UPnP Network unreachable!";
            		} else {
            			Toast.makeText(getContext(), "Can start UPnP/DLNA service!", Toast.LENGTH_LONG).show();
            			msg = "UPnP Network failure!";
            		}
    				Log.d("DrameZoUpnpBrowser", msg);
            	} catch (Exception e){
            		e.printStackTrace();
	            }
	        }

	        @Override
	        public void onServiceDisconnected(ComponentName className) {
	        	upnpService = null;
	        }
	    };	    
	    public void setDialogTitle(String title){
	    	this.title = title;
	    }
	    
	    public void setLogo(BitmapDrawable bm){
	    	logo = bm;
	    }

	    public void setDeviceId(String deviceId){
	    	this.deviceId = deviceId;
	    }

	    
	    public class FileListAdapter extends BaseAdapter implements UpnpBrowser.BrowseListener
	    {
	    	ArrayList<UpnpBrowser.ContainerInfo> items = null;
	    	String currentId = null;
	    	
	    	public FileListAdapter(){
	    		
	    	}
	    	
			@Override
			public void onBrowseResult(String id, ArrayList<UpnpBrowser.ContainerInfo> containers,
				ArrayList<UpnpBrowser.ItemInfo> fileItems, long lastIndex) {
		    	
		    	
		    	// The first result records "0" whatever id arrives, and later results record their
		    	// own id.
		    	currentId = currentId == null ? "0" : id;
				// View changes from server thread, so we need to post into main loop thread:
		    	fileList.post(new Runnable() {
					
					@Override
					public void run() {
						// Only containers are listed. The list returns to its first row, and the
						// bookmark button is labelled with the current folder name, or with the
						// root string when nameStack is empty.
						FileListAdapter.this.items = containers;
						FileListAdapter.this.notifyDataSetChanged();
			    		// Set list view to show first item:
				    	fileList.setSelection(0);
				    	fileList.scrollTo(0, 0);
				    	fileList.requestFocus();
				    	progressBar.setVisibility(View.INVISIBLE);
				    	bookmarkButton.setVisibility(View.VISIBLE);
				    	bookmarkButton.setText( fileList.getContext().getResources().getString(R.string.upnp_bookmark_name) + " " + ((nameStack.size() > 0) ? nameStack.peek() : fileList.getContext().getResources().getString(R.string.upnp_bookmark_root)));
				    	bookmarkButton.setEnabled(true);
				    	bookmarkButton.requestFocus();
			    	}
				});			
			}
			
			public void clearItems(){
				// Empties the list while the next browse is pending.
				items = null;
				notifyDataSetChanged();
			}
			
			@Override
			public int getCount() {
				int result = 0;
				if (items != null){
					result = items.size();
				} 
				
				return result;
			}

			@Override
			public Object getItem(int position) {
				Object result = null;
				if (items != null){
					// Out-of-range positions and a missing list give null.
					if ((position < 0)||(position >= items.size())){
						result = null;
					} else {
						result = items.get(position);
					}
				}
				
				return result;
			}

			@Override
			public long getItemId(int position) {
				long result = 0;
				// Ids are positions, so they change whenever the list is replaced.
				result = position;
				
				return result;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View result = convertView;
				// Rows are plain TextViews 100 px high with 10 px padding, reused when the list
				// passes one back.
				if (result == null){	
					TextView item = new TextView(getContext());
					
					item.setHeight(100);
					item.setPadding(10, 10, 10, 10);
					item.setGravity(Gravity.CENTER_VERTICAL);
					result = item;
				} 
				
				if (items != null){
					// Out-of-range positions leave a reused view's old text.
					if ((position < 0)||(position >= items.size())){
						;
					} else {
						((TextView)result).setText(items.get(position).title);
					}
				}
				
				return result;
			}
	    	
	    }

	
}
