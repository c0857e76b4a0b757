/*
 * Shows a dialog that reports the device's playback capabilities and the app's settings as plain
 * text. onCreate inflates the layout and fills the version line, then puts the string from
 * buildTxt into the diagnostics text view. buildTxt queries the media profile, audio capabilities,
 * display modes, HDR capabilities, memory class and shared preferences in a fixed order, appending
 * one labelled section per source. Failures in the HDR and settings sections are caught so the
 * rest of the report still appears.
 */
package diagnostics;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import net.dramezo.vimuhd.R;

import com.google.android.exoplayer2.audio.AudioCapabilities;
import app.display.DisplayModeProvider;
import app.display.DisplayModes;
import app.mediaengine.DeviceMediaProfile;
import app.mediaengine.MediaProfileFactory;

public class DiagnosticsDialog extends Dialog  {
	
	
	private String buildTxt()
	{
		String txt = "";
		String s;
		
		DeviceMediaProfile dmp = MediaProfileFactory.create(false);
		txt += "Device profile: ";
		txt += dmp.getName() + "\n\n";
		
		txt += "App status: ";
		txt += AppInfo.getAppStatus() + "\n\n";
		
		
		// Everything below depends on this version-code check, which always passes with the
		// AppInfo shown; otherwise only the profile and status lines would appear.
		if(AppInfo.getVersionCode()==1312531)
		{
			s = "";
		
			// Hardware decoder names are joined with a trailing comma and space that is kept, and
			// unknown mime types are listed raw.
			HashMap<String, DeviceMediaProfile.VideoProfile> vp = dmp.getVideoProfiles();
			Iterator<String> it = vp.keySet().iterator();
		
			while(it.hasNext())
			{
				String mime = it.next();
				DeviceMediaProfile.VideoProfile v = vp.get(mime);
				
				// only hardware decoders (levels 1 and 2) are listed
				if(v.level==1||v.level==2)
				{
					if(DeviceMediaProfile.MIME_NAMES.containsKey(mime)) s += DeviceMediaProfile.MIME_NAMES.get(mime);
					else
					{
						s += mime;
					}
					s += ", ";
				}
			}
		
			txt += "HW Video decoders: ";
			txt += s + "\n\n";
		
			s = "";
			// Audio decoders are reported only for these six fixed mime types, always in this
			// order, whatever order the set iterates in.
			Set<String> ats = dmp.getSupportedTypes();
			if(ats.contains(MediaFormat.MIMETYPE_AUDIO_AAC)) s += "AAC decoder, ";
			if(ats.contains("audio/ac3")) s += "AC3 decoder, ";
			if(ats.contains("audio/eac3")) s += "EAC3 decoder, ";
			if(ats.contains("audio/true-hd")) s += "TrueHD decoder, ";
			if(ats.contains("audio/vnd.dts")) s += "DTS decoder, ";
			if(ats.contains("audio/vnd.dts.hd")) s += "DTS-HD decoder, ";
		
			txt += "Audio: ";
			txt += s + "\n\n";
		
			txt += "Audio pass capabilities: ";
			txt += AudioCapabilities.getCapabilities(getContext()).toString() + "\n\n";

			DisplayModes.DisplayMode[] dms = new DisplayModeProvider(getContext().getApplicationContext()).getDisplayModes();
		
			s = "";
			// A null or empty mode list prints N/A; otherwise each mode is written as width x
			// height @ refresh rate, followed by a comma that is not trimmed.
			if(dms!=null&&dms.length!=0)
			{
				for(DisplayModes.DisplayMode dm:dms)
				 s += ( dm.getWidth() + "x" + dm.getHeight() + "@" + dm.getRefreshRate() + ", ");
			}
			else s += "N/A";
		
			txt += "Switch modes: ";
			txt += s + "\n";
		
			// Any exception while reading HDR capabilities is swallowed, and the HDR line is
			// simply left out.
			try
			{
					if(Build.VERSION.SDK_INT>=24)
					{
						WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
						
						if(wm!=null)
						{
							Display.HdrCapabilities hc = wm.getDefaultDisplay().getHdrCapabilities();
							
							if(hc!=null)
							{
								boolean hlg = false;
								boolean dv = false;
								boolean hdr = false;
								boolean hdrPlus = false;
								
								
								// Each supported HDR type sets one flag, so duplicates in the
								// array have no effect and unlisted types are ignored.
								int[] hdrt = hc.getSupportedHdrTypes();
								
								if(hdrt!=null)
								{
									for(int type : hdrt)
									{
										switch(type)
										{
											case Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION: dv = true; break;
											case Display.HdrCapabilities.HDR_TYPE_HDR10: hdr = true; break;
											case Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS: hdrPlus = true; break;
											case Display.HdrCapabilities.HDR_TYPE_HLG: hlg = true; break;
										}
									}
								}
								
								s = "";
								if(hdr||hdrPlus||dv||hlg)
								{
									if(hdr) s += "HDR10, ";
									if(hdrPlus) s += "HDR10+, ";
									if(dv) s += "Dolby Vision, ";
									if(hlg) s += "HLG, ";
								}
								else s +="None, ";
								
								txt += "HDR Display: ";
								// Both branches above leave s ending in a comma and space, so
								// dropping two characters is always valid: HDR10 and HLG give
								// "HDR10, HLG, ", which prints as "HDR10, HLG".
								txt += s.substring(0, s.length()-2) + "\n";
							}
						}
					}
			}
			catch(Exception e)
			{
			}
			
			txt += "\n";
			
			txt += "Memory class: ";
			txt += memoryClassLimit()+"\n";
			
			// Settings are encoded as short key:value pairs, each ending in a slash; if reading
			// fails, the pairs built before the failure are still shown.
			String summary = "";
			try
			{
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
				
				summary = "a:"+Build.VERSION.SDK_INT+"/";
				
				// When the new media engine flag is on, which is its default, e: shows the
				// media_engine_mode string (default 1); otherwise it shows 0.
				summary += "e:"+(sp.getBoolean("use_new_mediaengine", true) ? sp.getString("media_engine_mode", "1") : "0")+"/";
				summary += "x2:"+(sp.getBoolean("use_exo2_adaptive", false) ? "1" : "0")+"/";
				summary += "tx:" + (sp.getBoolean("video_texture", false) ? "1" : "0") + "/";
				
				summary += "sw:"+(sp.getBoolean("force_softvideo", false) ? "1" : "0")+"/";
				
				// ps: is 1 followed by the prefere_spdif_mode string when enabled, and no
				// otherwise.
				summary += "ps:"+(sp.getBoolean("prefere_spdif", false) ? "1"+sp.getString("prefere_spdif_mode", "") : "no")+"/";
				summary += "mp:"+(sp.getBoolean("mpcm", false) ? "1" : "0")+"/";
				summary += "dc:"+(sp.getBoolean("prefere_dca_core", false) ? "1" : "0")+"/";
				
				summary += "ar:"+(sp.getBoolean("display_rate_switch", false) ? "1" : "0")+"/";
				summary += "am:"+(sp.getBoolean("switch_to_uhd", false) ? "1" : "0")+"/";
				
				summary += "fr:"+(sp.getBoolean("resume_by_filename", false) ? "1" : "0")+"/";
				
				summary += "bs:"+(sp.getString("native_prebuffer", "0"))+"/";
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			txt += "Conf: ";
			txt += summary;
		}
		
		return txt;
	}
	
	
	/**
	 * Returns the large memory class when the manifest's large-heap flag is set, else the normal
	 * memory class, both in megabytes.
	 */
	private int memoryClassLimit()
	{
		final ActivityManager am = (ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);
		final int memoryClass = am.getMemoryClass();
		final boolean largeHeap = (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
		if(largeHeap) return am.getLargeMemoryClass();
		return memoryClass;
	}
	
	
	public DiagnosticsDialog(Context context) {
		super(context);
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.diagnostics);
		
		setTitle(R.string.app_name);
		
		TextView tvAppName = (TextView)findViewById(R.id.app_version_name);
		// If the package lookup fails, the version label keeps whatever text the layout gave it.
		try
		{
			tvAppName.setText("Version: "+getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName+" ("+AppInfo.getDeviceName()+")");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		TextView tv = (TextView)this.findViewById(R.id.dramezo_dianostics);
		
		// The report is built on the calling thread when the dialog is created, so it reflects the
		// settings at that moment.
		tv.setText(buildTxt());
	}
}
