/*
 * Shows the preferences layout and counts remote key presses to flip two hidden boolean
 * preferences. The fifteenth play/pause press toggles sp_ft, and the fifth fast-forward or next
 * press toggles fake_pth. The counters reset only in onCreate, so further presses do nothing until
 * the activity is recreated.
 */
package net.dramezo.vimuhd;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Toast;

public class PreferencesActivity extends Activity {

	 /**
	  * Press counts since onCreate. A toggle fires only when its count equals its threshold
	  * exactly.
	  */
	 int specialKeyCount=0;
	 int fakeKeyCount=0;
	 
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.vimuhd_preferences);
	    	specialKeyCount=0;
	    	fakeKeyCount=0;
	    }

	
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    	SharedPreferences prefs;
	    	String spKey;
	    	boolean sp;
	    	if(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ){
	    		specialKeyCount++;
	    		if(specialKeyCount==15){
	    			Toast.makeText(this,"Special feature active",Toast.LENGTH_LONG).show();
	    			prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    			spKey = "sp_ft";
	    			sp = prefs.getBoolean(spKey, false);
	    			SharedPreferences.Editor editor = prefs.edit();
	    			editor.putBoolean(spKey, !sp);
	    			// commit() writes synchronously, so the new value is stored before the key
	    			// event returns.
	    			editor.commit();
	    		}
	    	}
	    	if(keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT ){
	    		fakeKeyCount++;
	    		if(fakeKeyCount==5){
	    			Toast.makeText(this,"Fake pass-through switched",Toast.LENGTH_LONG).show();
	    			prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    			spKey = "fake_pth";
	    			sp = prefs.getBoolean(spKey, false);
	    			SharedPreferences.Editor editor = prefs.edit();
	    			editor.putBoolean(spKey, !sp);
	    			editor.commit();
	    		}
	    	}	    	
	    	// Every key still goes to the default handling, so counting never consumes a press.
	    	return super.onKeyDown(keyCode, event);
	    }
	
}
