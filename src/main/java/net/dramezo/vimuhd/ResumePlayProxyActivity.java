/*
 * Shows resume_play_proxy and finishes as soon as it starts, so it is visible only briefly and
 * sets no result.
 */
package net.dramezo.vimuhd;

import android.app.Activity;
import android.os.Bundle;

public class ResumePlayProxyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.resume_play_proxy);
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		finish();
	}

}
