/*
 * Returns fixed app details: a status label, a version code and a device name, while init does
 * nothing.
 */
package diagnostics;

import android.content.Context;

public class AppInfo
{
	
	public static String getAppStatus()
	{
		return "Free";
	}
	
	public static int getVersionCode()
	{
		return 1312531;
	}

	public static void init(Context context)
	{
	}
	
	
	public static String getDeviceName()
	{
		return "AndroidTV";
	}
}
