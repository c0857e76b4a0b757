/*
 * Opens each bookmark dialog on a Robolectric activity, fills its fields and clicks OK. The
 * dialogs append to or replace entries in the smb_shares preference, a JSON array of arrays whose
 * last element is a type code: 1 for SMB, 5 for NFS, 3 for WebDAV and 7 for WebDAV with SSL. A
 * dialog built with an index edits that entry in place instead of appending.
 */
package app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;
import net.dramezo.vimuhd.R;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The add and edit dialogs of the network lookup page, writing the smb_shares bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class ShareEditDialogsTest {

  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /**
   * View lookups work on dialogs already shown, which shown() guarantees at construction.
   */
  private static void type(Dialog dialog, int id, String text) {
    ((TextView) dialog.findViewById(id)).setText(text);
  }

  private static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  private static void check(Dialog dialog, int id, boolean on) {
    ((CheckBox) dialog.findViewById(id)).setChecked(on);
  }

  private String shares() {
    // Gives an empty string when no bookmark has been saved.
    return PreferenceManager.getDefaultSharedPreferences(activity).getString("smb_shares", "");
  }

  private static <D extends Dialog> D shown(D dialog) {
    dialog.show();
    return dialog;
  }

  @Test
  public void smbAddsWithTypeOneAndSmb2DomainThenEditsInPlace() throws Exception {
    // The name and address passed in prefill the form.
    SmbEditDialog add = shown(new SmbEditDialog(activity, "NAS", "192.168.1.5/films"));
    assertEquals("NAS", text(add, R.id.editSMBShareName));
    type(add, R.id.editSMBShareDomain, "WORKGROUP");
    type(add, R.id.editSMBShareUsername, "ann");
    type(add, R.id.editSMBSharePassword, "secret");
    check(add, R.id.editSMBShareEnableV2, true);
    add.findViewById(R.id.smb_edit_ok_btn).performClick();
    // The saved address gains a trailing slash, and with SMB2 checked the domain is stored with a
    // leading "$"; JSONArray writes "/" as "\/".
    assertEquals("[[\"NAS\",\"192.168.1.5\\/films\\/\",\"$WORKGROUP\",\"ann\",\"secret\",1]]", shares());

    // Index 0 opens the entry just saved: the "$" is removed for display and ticks the SMB2 box
    // again.
    SmbEditDialog edit = shown(new SmbEditDialog(activity, 0));
    assertEquals("WORKGROUP", text(edit, R.id.editSMBShareDomain));
    assertTrue(((CheckBox) edit.findViewById(R.id.editSMBShareEnableV2)).isChecked());
    check(edit, R.id.editSMBShareEnableV2, false);
    type(edit, R.id.editSMBShareName, "Films");
    edit.findViewById(R.id.smb_edit_ok_btn).performClick();
    // With SMB2 unticked, the domain is written without "$", and the entry is replaced so the list
    // still holds one bookmark.
    assertEquals("[[\"Films\",\"192.168.1.5\\/films\\/\",\"WORKGROUP\",\"ann\",\"secret\",1]]", shares());
  }

  @Test
  public void nfsAndWebDavAddWithTheirTypesAndEmptyAddressAddsNothing() throws Exception {
    NfsEditDialog nfs = shown(new NfsEditDialog(activity));
    type(nfs, R.id.editNFSShareName, "Export");
    type(nfs, R.id.editNFSShareAddress, "10.0.0.2:/srv");
    nfs.findViewById(R.id.nfs_edit_ok_btn).performClick();

    WebDavEditDialog plain = shown(new WebDavEditDialog(activity));
    type(plain, R.id.editWebDAVShareName, "Dav");
    type(plain, R.id.editWebDAVShareAddress, "host:8080");
    plain.findViewById(R.id.webdav_edit_ok_btn).performClick();

    WebDavEditDialog secure = shown(new WebDavEditDialog(activity));
    type(secure, R.id.editWebDAVShareName, "Cloud");
    type(secure, R.id.editWebDAVShareAddress, "cloud.example/remote.php/dav");
    check(secure, R.id.editWebDAVSSL, true);
    secure.findViewById(R.id.webdav_edit_ok_btn).performClick();

    // With no address, OK leaves the dialog open and writes nothing, so the list ends with three
    // entries, not four.
    WebDavEditDialog empty = shown(new WebDavEditDialog(activity));
    type(empty, R.id.editWebDAVShareName, "Nothing");
    empty.findViewById(R.id.webdav_edit_ok_btn).performClick();
    assertTrue(empty.isShowing());

    JSONArray list = new JSONArray(shares());
    assertEquals(3, list.length());
    // The NFS entry keeps empty domain, user and password strings and gets a trailing slash on its
    // address.
    assertEquals("[\"Export\",\"10.0.0.2:\\/srv\\/\",\"\",\"\",\"\",5]", list.getJSONArray(0).toString());
    assertEquals(3, list.getJSONArray(1).getInt(5));
    assertEquals(7, list.getJSONArray(2).getInt(5));

    // Index 2 loads the SSL entry: its box is ticked from type 7, and the address shows the slash
    // added on save.
    WebDavEditDialog edit = shown(new WebDavEditDialog(activity, 2));
    assertTrue(((CheckBox) edit.findViewById(R.id.editWebDAVSSL)).isChecked());
    assertEquals("cloud.example/remote.php/dav/", text(edit, R.id.editWebDAVShareAddress));
  }
}
