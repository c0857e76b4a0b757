/*
 * Full-screen dialog that adds or replaces an NFS-style entry in the share list, which is kept as
 * one JSON array string under the "smb_shares" preference. onCreate inflates the layout and wires
 * OK to saveShare and Cancel to cancel. It then loads the stored array into shares and fills the
 * fields from presetName or from the entry at editIndex. saveShare builds a fresh entry from the
 * two fields, puts it into shares and writes the whole array back, so it relies on shares having
 * been loaded in onCreate.
 */
package app.share;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.dramezo.vimuhd.R;

import org.json.JSONArray;
import org.json.JSONException;

public class NfsEditDialog extends Dialog {

    /**
     * Position in the stored array to overwrite; -1 means a new entry is appended. Only the index
     * constructor sets it.
     */
    private int editIndex = -1;

    /**
     * Read only in onCreate, so it must be assigned before the dialog is first shown; when set it
     * fills both the name and the address field.
     */
    String presetName = null;

    Button okButton;
    Button cancelButton;
    TextView nameView;
    TextView addressView;
    SharedPreferences preferences;
    JSONArray shares;

    public NfsEditDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
    }

    public NfsEditDialog(Context context, int index) {
        super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        this.editIndex = index;
    }

    private void saveShare(){
        String name = nameView.getText().toString();
        String address = addressView.getText().toString();


        // Both fields must be non-empty; otherwise nothing is stored and the dialog stays open.
        if (!name.equals("") && !address.equals(""))
        {

            // A trailing slash is added only to addresses that already contain one, e.g.
            // "host/export" becomes "host/export/", while "host" is kept unchanged.
            if (address.contains("/"))
                if (address.charAt(address.length() - 1) != '/')
                    address += "/";

            // Six-slot layout shared by the share dialogs: name, address, domain, username,
            // password, kind. The three credential slots stay empty here, and 5 is the kind value
            // this dialog writes.
            JSONArray s = new JSONArray();
            s.put(name);
            s.put(address);
            s.put("");
            s.put("");
            s.put("");
            s.put(5);

            // put(index, value) replaces the element at that position; the exception is only
            // printed, so the preference write below still runs.
            if (editIndex == -1)
                shares.put(s);
            else try {shares.put(editIndex, s);} catch (JSONException e) {e.printStackTrace();}

            this.cancel();

            // The whole array is serialized and written synchronously with commit, replacing the
            // previous string.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("smb_shares", shares.toString());
            editor.commit();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.nfs_edit_dialog);
        this.setTitle(R.string.context_add_nfs);

        okButton = (Button) this.findViewById(R.id.nfs_edit_ok_btn);
        cancelButton = (Button) this.findViewById(R.id.nfs_edit_cancel_btn);
        nameView = (TextView) this.findViewById(R.id.editNFSShareName);
        addressView = (TextView) this.findViewById(R.id.editNFSShareAddress);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveShare();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NfsEditDialog.this.cancel();
            }
        });

        preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        shares = new JSONArray();

        // A missing or empty preference keeps the fresh empty array; if parsing fails, that empty
        // array is kept too.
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

        // Runs after the preset block, so stored values replace any preset text; an index outside
        // the array makes getJSONArray throw, leaving the fields as they were.
        if (editIndex != -1)
        {
            try {
                JSONArray s = shares.getJSONArray(editIndex);

                nameView.setText(s.getString(0));
                addressView.setText(s.getString(1));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


}
