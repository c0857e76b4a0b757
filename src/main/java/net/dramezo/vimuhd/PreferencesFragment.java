package net.dramezo.vimuhd;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.c_2;

import d0.d_2;
import d0.f_2;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.SortedMap;

/**
 * Each screen, root or nested, is shown as a new PrefsScreenFragment built by newScreenFragment.
 */
public class PreferencesFragment extends f_2 {

	@Override
	public boolean a(c_2 caller, Preference pref) {
		return false;
	}

	@Override
	public boolean b(c_2 caller, PreferenceScreen pref) {
		c_2 f = newScreenFragment(R.xml.prefs, pref.r());
		e(f);
		
		return true;
	}
	
	/**
	 * The argument keys "preferenceResource" and "root" are read back in PrefsScreenFragment.l().
	 */
	private c_2 newScreenFragment(int prefsRes, String screen){
		c_2 d = new PrefsScreenFragment();
		Bundle args = new Bundle();
        args.putInt("preferenceResource", prefsRes);
        args.putString("root", screen);
    	d.setArguments(args);
    	return d;
	}

	@Override
	public void d() {
		// A null root selects the top-level screen.
		c_2 f = newScreenFragment(R.xml.prefs, null);
		e(f);
		
	}

	public static class PrefsScreenFragment extends d_2 {
		
		    @Override
		    public boolean d(Preference preference) {

		        return super.d(preference);
		    }
		
		public PrefsScreenFragment() {
            super();
        }
		
		@Override
	    public void onAttach(Context activity) {
	        super.onAttach(activity);
	    }
	    @Override
	    public void l(Bundle savedInstanceState, String rootKey) {
	    	String root = getArguments().getString("root",null);
	    	int prefsRes = getArguments().getInt("preferenceResource");
	    	
	    	// A null root loads the whole resource. The language lists are filled here and again
	    	// for the subtitles screen; keep both in step.
	    	if(root==null){
	    		e(prefsRes);
        		try{
        			String[] languages = Locale.getISOLanguages();
        			// Three fixed entries come before the ISO list: Auto with an empty value, the
        			// current locale, then English. Values are three-letter codes.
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
        				// getISO3Language throws when no three-letter code exists. Any exception
        				// leaves both lists as defined in the XML.
        				String iso3 = loc.getISO3Language();
        				langName[j] = loc.getDisplayLanguage();
        				lang[j] = iso3;
        				j++;
        			}
        			
        			ListPreference aLandPref = (ListPreference)a("prefAudioLanguage");
        			ListPreference sLandPref = (ListPreference)a("prefSubLanguage");
        			
        			aLandPref.S0(langName);
        			aLandPref.T0(lang);
        			sLandPref.S0(langName);
        			sLandPref.T0(lang);
        			
        			
        		}catch(Exception e){
        			e.printStackTrace();
        		}
	    	}else{
	    		t(prefsRes, root);
	    		if(root.equals("video_prefscreen")){
	    			boolean dolbyVision=false;
	    			try{
	    				// Scans decoders only for video/dolby-vision. A failure counts as
	    				// unsupported.
	    				int types = MediaCodecList.getCodecCount();
	    				MediaCodecInfo info = null;
	    				for(int i=0;i<types;i++){
	    					info =  MediaCodecList.getCodecInfoAt(i);
	    					if(!info.isEncoder())
	    						for(String typ : info.getSupportedTypes())
	    							if(typ.equals("video/dolby-vision"))
	    								dolbyVision=true;
	    				}
	    			}catch(Exception e){}
	    	    	if(!dolbyVision){
	    	    		try{
	    	    			// Reached only when no decoder reports Dolby Vision.
	    	    			Preference sp = this.a("force_dv");
	    	    			sp.A0(false);
	    	    		} catch (Exception e) {
	    					
	    				}
	
	    	    	}
	    		}
	    		
	    		
	    		if(root.equals("subtitles_prefscreen")){
	    			ListPreference cPref = (ListPreference)a("subtitleCharset");
	    			SortedMap<String, Charset> charsets = Charset.availableCharsets();
	    			Set<String> charsetNames = charsets.keySet();
	    			Iterator<String> itr = charsetNames.iterator();
	    			// One slot more for the leading "Auto/UTF-8" entry. The remaining names follow
	    			// the sorted map's order.
	    			String[]streams = new String[charsets.size()+1];
	    			streams[0]="Auto/UTF-8";
	    			int i=1;
	    			while(itr.hasNext()){
	    				streams[i]=itr.next();
	    				i++;
	    			}
	    			cPref.S0(streams);
	    			// Entries and values are identical, so the stored value is the displayed name.
	    			cPref.T0(streams);
	    			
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
	        			
	        			ListPreference aLandPref = (ListPreference)a("prefAudioLanguage");
	        			ListPreference sLandPref = (ListPreference)a("prefSubLanguage");
	        			
	        			aLandPref.S0(langName);
	        			aLandPref.T0(lang);
	        			sLandPref.S0(langName);
	        			sLandPref.T0(lang);
	        			
	        			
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
