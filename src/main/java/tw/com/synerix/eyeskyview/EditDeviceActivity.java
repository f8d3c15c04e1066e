/*
 * Loads the device once in onCreate into _Info, which every handler afterwards edits in place and
 * hands to MainActivity, whose static UpdateDevice, CheckPasswordValid and RemoveDevice do the
 * storing, checking and removal. The buttons are wired only after the lookup has found a device,
 * so no handler runs with a null _Info. Each entry point catches and logs its own exceptions
 * through Tools, so a failed step leaves the screen open.
 */
package tw.com.synerix.eyeskyview;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torsavio.cloud.Tools;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

/**
 * Edits one stored device, the one whose UID the device list puts in UID: its name, its security
 * code (through ModifySecurityCodeDialog) and its removal.
 */
public class EditDeviceActivity extends AppCompatActivity {
    /** UID of the device to edit; set before the activity is started. */
    public static String UID = "";

    /**
     * The record on screen; the name and code handlers change its fields directly before storing
     * them, so a refused save has to put the old value back here.
     */
    private DeviceInfo _Info = null;
    private EditText edtName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_edit_device);

            Toolbar toolbar = (Toolbar) findViewById(R.id.editDeviceToolbar);
            setSupportActionBar(toolbar);
            ActionBar actionbar = getSupportActionBar();
            // Html.fromHtml turns the font tag into a colour span, which gives the toolbar a light
            // grey title.
            actionbar.setTitle(Html.fromHtml("<font color='#DDDDDD'>" + getString(R.string.edit_device_title) + " </font>"));
            actionbar.setDisplayHomeAsUpEnabled(true);

            // The lookup uses the static UID as it stands when the screen is created; a null
            // result closes the screen just below.
            _Info = DatabaseManager.Get(UID, 0);
            // The device may have gone meanwhile; there is then nothing to edit.
            if (_Info == null) {
                finish();
                return;
            }

            ((TextView) findViewById(R.id.txtEditDeviceUID)).setText(_Info.UID);
            edtName = (EditText) findViewById(R.id.edtEditDeviceName);
            edtName.setText(_Info.NickName);

            ((Button) findViewById(R.id.btnEditDeviceSave)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaveName();
                }
            });
            ((Button) findViewById(R.id.btnEditDeviceCode)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowSecurityCodeDialog();
                }
            });
            ((Button) findViewById(R.id.btnEditDeviceRemove)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowRemoveDialog();
                }
            });
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass()); }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled above arrives as android.R.id.home and only closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty name is refused with an alert on this screen, as UpdateDevice would alert on the
     * main screen behind it; the stored name then stays as it was.
     */
    private void SaveName() {
        try {
            if (edtName.getText().length() == 0) {
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.tips_warning)
                        .setMessage(R.string.tips_camera_name).setPositiveButton(R.string.ok, null).show();
                return;
            }
            // The old name is saved first because _Info is shared with the other handlers and must
            // match the stored record again when UpdateDevice refuses the change.
            String oldName = _Info.NickName;
            _Info.NickName = edtName.getText().toString();
            if (!MainActivity.UpdateDevice(_Info, true)) {
                _Info.NickName = oldName;
                return;
            }
            Toast.makeText(this, getText(R.string.tips_setting_success).toString(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass()); }
    }

    /**
     * The old, new and confirmed code go through MainActivity.CheckPasswordValid; the new code is
     * then stored through MainActivity.UpdateDevice.
     */
    private void ShowSecurityCodeDialog() {
        try {
            final ModifySecurityCodeDialog dlg = new ModifySecurityCodeDialog(this, getString(R.string.dialog_ModifySecurityCode));
            dlg.show();
            // The fields are looked up after show(), once the dialog has built its views.
            final EditText edtOld = (EditText) dlg.findViewById(R.id.edtOldPassword);
            final EditText edtNew = (EditText) dlg.findViewById(R.id.edtNewPassword);
            final EditText edtConfirm = (EditText) dlg.findViewById(R.id.edtConfirmPassword);
            ((Button) dlg.findViewById(R.id.btnOK)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String oldCode = edtOld.getText().toString();
                        String newCode = edtNew.getText().toString();
                        // When CheckPasswordValid returns false the dialog stays open with the
                        // entered text, so the user can correct it.
                        if (!MainActivity.CheckPasswordValid(_Info, oldCode, newCode, edtConfirm.getText().toString()))
                            return;
                        // The new code goes into _Info before UpdateDevice stores it; the dialog
                        // then closes and the success toast shows, whatever UpdateDevice returns.
                        _Info.View_Password = newCode;
                        MainActivity.UpdateDevice(_Info, true);
                        dlg.dismiss();
                        Toast.makeText(EditDeviceActivity.this, getText(R.string.tips_setting_success).toString(), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass()); }
                }
            });
            ((Button) dlg.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass()); }
    }

    private void ShowRemoveDialog() {
        try {
            // RemoveDevice runs only from the confirm button; the screen then closes without
            // checking its result.
            CustomDialogView.showConfirm(this, getString(R.string.tips_warning), getString(R.string.add_camera_warning_message), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.RemoveDevice(_Info);
                    finish();
                }
            });
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass()); }
    }
}
