/*
 * Full-screen dialog that adds or edits a WebDAV entry in the JSON share array stored under the
 * "smb_shares" preference, the same list the SMB and NFS dialogs write. onCreate binds the views,
 * loads the array and fills the form from presetName or from the entry at editIndex. saveShare
 * builds a new six-slot entry from the fields and writes the whole array back. The SSL checkbox is
 * carried only by the kind slot: 7 for secure, 3 otherwise.
 */
package app.share;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import net.dramezo.vimuhd.R;

import org.json.JSONArray;
import org.json.JSONException;

public class WebDavEditDialog extends Dialog {

    /**
     * Position in the stored array to overwrite; -1, the default, makes saveShare append a new
     * entry.
     */
    private int editIndex = -1;

    /**
     * Only read in onCreate, so it must be set before the dialog is first shown; it pre-fills both
     * name and address.
     */
    String presetName = null;


    Button okButton;
    Button cancelButton;
    TextView nameView;
    TextView addressView;
    TextView usernameView;
    TextView passwordView;
    CheckBox sslBox;
    SharedPreferences preferences;
    JSONArray shares;

    public WebDavEditDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
    }

    public WebDavEditDialog(Context context, int index) {
        super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        this.editIndex = index;
    }

    private void saveShare(){
        String name = nameView.getText().toString();
        String address = addressView.getText().toString();
        String username = usernameView.getText().toString();
        String password = passwordView.getText().toString();
        boolean secure = sslBox.isChecked();

        // Name and address must both be non-empty; otherwise nothing is saved and the dialog stays
        // open.
        if (!name.equals("") && !address.equals(""))
        {

            // "host/dav" becomes "host/dav/", while an address with no slash at all is stored
            // unchanged.
            if (address.contains("/"))
                if (address.charAt(address.length() - 1) != '/')
                    address += "/";

            // The domain slot is stored empty because WebDAV entries have no domain; username and
            // password still sit at slots 3 and 4, as in SMB entries.
            JSONArray s = new JSONArray();
            s.put(name);
            s.put(address);
            s.put("");
            s.put(username);
            s.put(password);
            s.put(secure?7:3);

            // Replaces the entry at editIndex, or appends when it is -1; a JSONException is
            // printed and the array is still saved.
            if (editIndex == -1)
                shares.put(s);
            else try {shares.put(editIndex, s);} catch (JSONException e) {e.printStackTrace();}

            this.cancel();

            // Writes the complete serialized array synchronously, replacing whatever string the
            // preference held.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("smb_shares", shares.toString());
            editor.commit();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.webdav_edit_dialog);
        this.setTitle(R.string.context_add_webdav);

        okButton = (Button) this.findViewById(R.id.webdav_edit_ok_btn);
        cancelButton = (Button) this.findViewById(R.id.webdav_edit_cancel_btn);
        nameView = (TextView) this.findViewById(R.id.editWebDAVShareName);
        addressView = (TextView) this.findViewById(R.id.editWebDAVShareAddress);
        usernameView = (TextView) this.findViewById(R.id.editWebDAVShareUsername);
        passwordView = (TextView) this.findViewById(R.id.editWebDAVSharePassword);
        sslBox = (CheckBox) this.findViewById(R.id.editWebDAVSSL);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveShare();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebDavEditDialog.this.cancel();
            }
        });

        preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        shares = new JSONArray();

        // If the preference is empty or cannot be parsed, shares stays the empty array created
        // above.
        if (!preferences.getString("smb_shares", "").equals(""))
            try {
                shares = new JSONArray(preferences.getString("smb_shares", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        if (this.presetName != null) {
            nameView.setText(this.presetName);
            addressView.setText(this.presetName);
        }

        // Runs after the preset block, so stored values override presets; an out-of-range index
        // throws and leaves the fields unchanged.
        if (editIndex != -1)
        {
            try {
                JSONArray s = shares.getJSONArray(editIndex);

                nameView.setText(s.getString(0));
                addressView.setText(s.getString(1));
                // Slot 2, the domain, is skipped because this form has no domain field.
                usernameView.setText(s.getString(3));
                passwordView.setText(s.getString(4));

                // Only a kind of exactly 7 checks the box; 3 or any other number clears it.
                if (s.getInt(5) == 7) sslBox.setChecked(true);
                else sslBox.setChecked(false);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


}
