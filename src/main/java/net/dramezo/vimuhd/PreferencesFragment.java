/*
 * Hosts the leanback settings UI over the single prefs XML resource and opens each nested screen
 * as a new PrefsScreenFragment rooted at that screen's key. The fragment reads its resource and
 * root from its arguments. With no root it loads the whole resource and fills the audio and
 * subtitle language lists. With a root it loads only that screen; on the video screen it disables
 * force_dv when no decoder reports Dolby Vision, and on the subtitles screen it fills the charset
 * and language lists.
 */
package net.dramezo.vimuhd;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceFragment;

import androidx.leanback.preference.LeanbackPreferenceFragment;
import androidx.leanback.preference.LeanbackSettingsFragment;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.SortedMap;

public class PreferencesFragment extends LeanbackSettingsFragment {

	@Override
	public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
		// Returning false leaves fragment-type preferences to the default handling.
		return false;
	}

	@Override
	public boolean onPreferenceStartScreen(PreferenceFragment caller, PreferenceScreen pref) {
		// Sub-screens reuse R.xml.prefs, rooted at the clicked screen's key.
		PreferenceFragment f = newScreenFragment(R.xml.prefs, pref.getKey());
		startPreferenceFragment(f);
		
		return true;
	}
	
	/**
	 * The argument keys "preferenceResource" and "root" are read back in
	 * PrefsScreenFragment.onCreatePreferences.
	 */
	private PreferenceFragment newScreenFragment(int prefsRes, String screen){
		PreferenceFragment d = new PrefsScreenFragment();
		Bundle args = new Bundle();
        args.putInt("preferenceResource", prefsRes);
        args.putString("root", screen);
    	d.setArguments(args);
    	return d;
	}

	@Override
	public void onPreferenceStartInitialScreen() {
		// A null root makes onCreatePreferences load the top level and fill the language lists
		// there.
		PreferenceFragment f = newScreenFragment(R.xml.prefs, null);
		startPreferenceFragment(f);
		
	}

	public static class PrefsScreenFragment extends LeanbackPreferenceFragment {
		
		    @Override
		    public boolean onPreferenceTreeClick(Preference preference) {

		        return super.onPreferenceTreeClick(preference);
		    }
		
		public PrefsScreenFragment() {
            super();
        }
		
		@Override
	    public void onAttach(Context activity) {
	        super.onAttach(activity);
	    }
	    @Override
	    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	    	// Root and resource come from the arguments set in newScreenFragment, not from
	    	// rootKey; root defaults to null.
	    	String root = getArguments().getString("root",null);
	    	int prefsRes = getArguments().getInt("preferenceResource");
	    	
	    	if(root==null){
	    		addPreferencesFromResource(prefsRes);
        		// Index 0 is Auto with an empty value, 1 the device language, 2 English, then
        		// every ISO 639 code Locale knows, so the arrays are three longer than the code
        		// list. Values are three-letter codes. Any exception, such as a code without a
        		// three-letter form or a missing preference, is printed and leaves both lists as
        		// the XML defines them.
        		try{
        			String[] languages = Locale.getISOLanguages();
        			String[] langName = new String[languages.length+3];
        			String[] lang = new String[languages.length+3];
        			//AUTO
        			langName[0] = "Auto";
    				lang[0] = "";
    				//CURBLOC
    				Locale myLocale = getResources().getConfiguration().locale;        			
        			langName[1] = myLocale.getDisplayLanguage();
    				lang[1] = myLocale.getISO3Language();
        			//ENG
    				Locale en = new Locale("eng");
        			langName[2] = en.getDisplayLanguage();
    				lang[2] = en.getISO3Language();
        			
        			int j=3;
        			for(String l : languages){
        				Locale loc = new Locale(l);
        				String iso3 = loc.getISO3Language();
        				langName[j] = loc.getDisplayLanguage();
        				lang[j] = iso3;
        				j++;
        			}
        			
        			// A missing or non-list preference throws here, and the catch below handles
        			// it.
        			ListPreference audioLanguagePref = (ListPreference)findPreference("prefAudioLanguage");
        			ListPreference subtitleLanguagePref = (ListPreference)findPreference("prefSubLanguage");
        			
        			audioLanguagePref.setEntries(langName);
        			audioLanguagePref.setEntryValues(lang);
        			subtitleLanguagePref.setEntries(langName);
        			subtitleLanguagePref.setEntryValues(lang);
        			
        			
        		}catch(Exception e){
        			e.printStackTrace();
        		}
	    	}else{
	    		setPreferencesFromResource(prefsRes, root);
	    		if(root.equals("video_prefscreen")){
	    			// Only decoders count. Any decoder listing video/dolby-vision keeps force_dv
	    			// enabled, and an error while querying leaves the flag false, so the option
	    			// gets disabled.
	    			boolean dolbyVision=false;
	    			try{
	    				int codecCount = MediaCodecList.getCodecCount();
	    				MediaCodecInfo info = null;
	    				for(int i=0;i<codecCount;i++){
	    					info =  MediaCodecList.getCodecInfoAt(i);
	    					if(!info.isEncoder())
	    						for(String typ : info.getSupportedTypes())
	    							if(typ.equals("video/dolby-vision"))
	    								dolbyVision=true;
	    				}
	    			}catch(Exception e){}
	    	    	if(!dolbyVision){
	    	    		try{
	    	    			// A screen without force_dv is ignored by the empty catch.
	    	    			Preference sp = this.findPreference("force_dv");
	    	    			sp.setEnabled(false);
	    	    		} catch (Exception e) {
	    					
	    				}
	
	    	    	}
	    		}
	    		
	    		
	    		if(root.equals("subtitles_prefscreen")){
	    			// Auto/UTF-8 comes first, then every available charset name in sorted order,
	    			// each used as both label and value. With N charsets the array holds N+1
	    			// entries.
	    			ListPreference cPref = (ListPreference)findPreference("subtitleCharset");
	    			SortedMap<String, Charset> charsets = Charset.availableCharsets();
	    			Set<String> charsetNames = charsets.keySet();
	    			Iterator<String> itr = charsetNames.iterator();
	    			String[]streams = new String[charsets.size()+1];
	    			streams[0]="Auto/UTF-8";
	    			int i=1;
	    			while(itr.hasNext()){
	    				streams[i]=itr.next();
	    				i++;
	    			}
	    			cPref.setEntries(streams);
	    			cPref.setEntryValues(streams);
	    			
	    			// Fills the same two language keys on this screen, in the same way as the
	    			// top-level branch.
	    			try{
	        			String[] languages = Locale.getISOLanguages();
	        			String[] langName = new String[languages.length+3];
	        			String[] lang = new String[languages.length+3];
	        			//AUTO
	        			langName[0] = "Auto";
	    				lang[0] = "";
	    				//CURBLOC
	    				Locale myLocale = getResources().getConfiguration().locale;        			
	        			langName[1] = myLocale.getDisplayLanguage();
	    				lang[1] = myLocale.getISO3Language();
	        			//ENG
	    				Locale en = new Locale("eng");
	        			langName[2] = en.getDisplayLanguage();
	    				lang[2] = en.getISO3Language();
	        			
	        			int j=3;
	        			for(String l : languages){
	        				Locale loc = new Locale(l);
	        				String iso3 = loc.getISO3Language();
	        				langName[j] = loc.getDisplayLanguage();
	        				lang[j] = iso3;
	        				j++;
	        			}
	        			
	        			ListPreference audioLanguagePref = (ListPreference)findPreference("prefAudioLanguage");
	        			ListPreference subtitleLanguagePref = (ListPreference)findPreference("prefSubLanguage");
	        			
	        			audioLanguagePref.setEntries(langName);
	        			audioLanguagePref.setEntryValues(lang);
	        			subtitleLanguagePref.setEntries(langName);
	        			subtitleLanguagePref.setEntryValues(lang);
	        			
	        			
	        		}catch(Exception e){
	        			e.printStackTrace();
	        		}
	    		}
	    	}
	    }
	    
		@Override
	    public void onDetach() {
	        super.onDetach();
	    }
	}
	
}
