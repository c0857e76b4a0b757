/*
 * Sets up analytics and app info, shows the activity_vimuhd layout and starts MediaProxyService on
 * API 26 and later. It forwards Back presses to the fragment tagged "vimu_hd_fragment". Destroying
 * it also destroys the shared ContentPagingManager that searches use.
 */
package net.dramezo.vimuhd;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.google.firebase.analytics.FirebaseAnalytics;

import content.paging.ContentPagingManager;

import diagnostics.AppInfo;

import net.dramezo.videoproxy.MediaProxyService;

public class VimuHDActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null, together with the empty onSaveInstanceState, means no saved state is ever
        // restored.
        super.onCreate(null);
        System.out.println("Native eabi:"+ Build.SUPPORTED_ABIS[0]);
        analytics = FirebaseAnalytics.getInstance(this);
        AppInfo.init(getApplicationContext());
        setContentView(R.layout.activity_vimuhd);
        try {
            // Any exception from starting the service is ignored, so startup goes on without it.
            if (Build.VERSION.SDK_INT >= 26)
                startService(new Intent(this, MediaProxyService.class));
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ContentPagingManager.destroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    private FirebaseAnalytics analytics;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of Back is handled, and it is always consumed so the default
        // back action is not run. Held-key repeats fall through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            try {
                VimuHDFragment fragment = (VimuHDFragment) getFragmentManager().findFragmentByTag("vimu_hd_fragment");
                fragment.onBackPressedExit();
            } catch (Exception e) {
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }
}
