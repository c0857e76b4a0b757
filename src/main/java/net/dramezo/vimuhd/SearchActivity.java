package net.dramezo.vimuhd;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

public class SearchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        // Devices whose manufacturer is "Amazon" get the older search layout.
        setContentView(android.os.Build.MANUFACTURER.equals("Amazon")?R.layout.activity_vimuhd_search_old:R.layout.activity_vimuhd_search);
    }

}
