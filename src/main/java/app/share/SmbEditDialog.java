/*
 * Full-screen dialog that adds or edits an SMB entry in the share list stored as a JSON array
 * string under the "smb_shares" preference. onCreate binds the views, loads the array, and then
 * fills the form from the name and address presets and, when editing, from the stored entry.
 * saveShare reads all five fields, encodes the v2 checkbox into the domain and writes the complete
 * array back. The domain round-trips: saveShare prefixes it with '$', and onCreate strips that
 * mark and restores the checkbox.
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

public class SmbEditDialog extends Dialog {

    /**
     * Index into the stored array of the entry being edited; -1, the default for the other
     * constructors, makes saveShare append instead.
     */
    private int editIndex = -1;

    String presetName = null;
    String presetAddress = null;



    Button okButton;
    Button cancelButton;
    TextView nameView;
    TextView addressView;
    TextView domainView;
    TextView usernameView;
    TextView passwordView;
    CheckBox enableV2Box;
    SharedPreferences preferences;
    JSONArray shares;

    public SmbEditDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
    }

    public SmbEditDialog(Context context, int index) {
        super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        this.editIndex = index;
    }

    /**
     * Opens the form pre-filled; the presets take effect only in onCreate and are overridden if an
     * edit index is also in effect.
     */
    public SmbEditDialog(Context context, String name, String address) {
        super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        this.presetAddress = address;
        this.presetName = name;
    }

    private void saveShare(){
        String name = nameView.getText().toString();
        String address = addressView.getText().toString();
        String domain = domainView.getText().toString();
        String username = usernameView.getText().toString();
        String password = passwordView.getText().toString();

        // Name and address are required; if either is empty nothing is stored and the dialog stays
        // open.
        if (!name.equals("") && !address.equals(""))
        {

            // A slash is appended only when the address already contains one, e.g. "server/media"
            // becomes "server/media/", while "server" is left alone.
            if (address.contains("/"))
                if (address.charAt(address.length() - 1) != '/')
                    address += "/";

            // A leading '$' in the domain marks SMB v2 as enabled
            if (enableV2Box.isChecked())
                domain = "$" + domain;

            // With v2 checked and domain "WORKGROUP", slot 2 holds "$WORKGROUP". Kind 1 goes in
            // slot 5 of the layout name, address, domain, username, password, kind, and the
            // password is stored as entered.
            JSONArray s = new JSONArray();
            s.put(name);
            s.put(address);
            s.put(domain);
            s.put(username);
            s.put(password);
            s.put(1);

            // put(index, value) replaces the entry at that position; a JSONException is only
            // printed, and the array is still written below.
            if (editIndex == -1)
                shares.put(s);
            else try {shares.put(editIndex, s);} catch (JSONException e) {e.printStackTrace();}

            this.cancel();

            // Serializes the entire array and writes it synchronously with commit, replacing the
            // previous string.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("smb_shares", shares.toString());
            editor.commit();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.smb_edit_dialog);
        this.setTitle(R.string.context_add_smb);

        okButton = (Button) this.findViewById(R.id.smb_edit_ok_btn);
        cancelButton = (Button) this.findViewById(R.id.smb_edit_cancel_btn);
        nameView = (TextView) this.findViewById(R.id.editSMBShareName);
        addressView = (TextView) this.findViewById(R.id.editSMBShareAddress);
        domainView = (TextView) this.findViewById(R.id.editSMBShareDomain);
        usernameView = (TextView) this.findViewById(R.id.editSMBShareUsername);
        passwordView = (TextView) this.findViewById(R.id.editSMBSharePassword);
        enableV2Box = (CheckBox) this.findViewById(R.id.editSMBShareEnableV2);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveShare();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SmbEditDialog.this.cancel();
            }
        });

        preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        shares = new JSONArray();

        // An absent or empty preference leaves shares as the new empty array; a parse failure also
        // leaves it empty.
        if (!preferences.getString("smb_shares", "").equals(""))
            try {
                shares = new JSONArray(preferences.getString("smb_shares", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        if (this.presetName != null) {
            nameView.setText(this.presetName);
        }

        // Presets are applied before the edit block, so values loaded for an existing entry take
        // precedence.
        if (this.presetAddress != null) addressView.setText(this.presetAddress);

        if (editIndex != -1)
        {
            try {
                JSONArray s = shares.getJSONArray(editIndex);

                nameView.setText(s.getString(0));
                addressView.setText(s.getString(1));

                // "$WORKGROUP" shows "WORKGROUP" with the box checked; the length check keeps an
                // empty domain from reaching charAt and clears the box.
                String domain = s.getString(2);
                if (domain.length() > 0 && domain.charAt(0) == '$') {
                    domainView.setText(domain.substring(1));
                    enableV2Box.setChecked(true);
                }
                else {
                    domainView.setText(domain);
                    enableV2Box.setChecked(false);
                }

                // A missing slot throws JSONException, which stops the remaining fields from being
                // filled and leaves them as they were.
                usernameView.setText(s.getString(3));
                passwordView.setText(s.getString(4));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


}
