/*
 * Shows the file details screen by inflating activity_file_details, and passes null instead of the
 * saved state to super.onCreate.
 */
package net.dramezo.vimuhd;

import android.app.Activity;
import android.os.Bundle;

public class FileDetailsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_file_details);
    }
}
