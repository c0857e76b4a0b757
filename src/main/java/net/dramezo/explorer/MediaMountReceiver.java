/*
 * Handles media broadcasts by turning the intent's data URI into a bare path and checking for the
 * mounted action, for which nothing further happens.
 */
package net.dramezo.explorer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MediaMountReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String wPath = intent.getData().toString().replace("file://", "");
		final String iAction = intent.getAction();
		if (iAction.equals("android.intent.action.MEDIA_MOUNTED")) {
			// Nothing is done for mounted media.
		}


	}

}
