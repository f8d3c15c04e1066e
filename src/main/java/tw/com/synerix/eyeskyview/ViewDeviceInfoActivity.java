/*
 * Shows details about the currently selected device. onCreate fills in the UID from
 * MainActivity._Device and the app's own version name. onResume shows a waiting dialog and starts
 * a Tools.SafeThread: its Processor fetches device info and extended info through
 * MainActivity._Tunnel, and its PostProcessorUI closes the dialog and writes network, storage, SD
 * card and camera version fields into the layout. The two JSON results are kept in fields, so each
 * is fetched at most once per activity instance and then reused on later resumes.
 */
package tw.com.synerix.eyeskyview;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torsavio.cloud.Tools;

import org.json.JSONObject;

public class ViewDeviceInfoActivity extends AppCompatActivity {
    /**
     * Result of _Tunnel.GetDeviceInfo; while it stays null, each resume tries the fetch again.
     */
    private JSONObject _DeviceData = null;
    /**
     * Result of _Tunnel.GetDeviceInfoEx, cached the same way and read only for the SD card and
     * camera version fields.
     */
    private JSONObject _DeviceDataEx = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup, such as getSupportActionBar returning null or a failed
        // package lookup, goes to Tools.ExceptionMsgPrintOut instead of propagating.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_view_device_info);

            Toolbar toolbar = (Toolbar) findViewById(R.id.deviceInfoToolbar);
            setSupportActionBar(toolbar);

            ActionBar ab = getSupportActionBar();
            ab.setTitle(getString(R.string.basicSetting_device_info));
            ab.setDisplayHomeAsUpEnabled(true);

            // With no selected device the UID view keeps its layout default.
            if (MainActivity._Device != null)
                ((TextView) findViewById(R.id.txtDeviceUID)).setText(MainActivity._Device.UID);

            // The app's own versionName from its package info is shown in the view with id
            // txtBattery_Version.
            String version = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.txtBattery_Version)).setText(version);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();

            // The dialog is opened before the thread starts, and the first step of PostProcessorUI
            // closes it.
            Tools.ShowWaitingDialog(ViewDeviceInfoActivity.this, "", getString(R.string.loading));
            (new Tools.SafeThread(this, (new Object() {
            }.getClass()).getName()) {
                @Override
                public void Processor() {
                    // Without a tunnel both fields keep what they held, so a first visit with no
                    // tunnel leaves the device views unfilled.
                    if (MainActivity._Tunnel != null) {
                        // Each call runs only while its field is null, so a null result is retried
                        // on the next resume and a non-null one is never fetched again; both calls
                        // pass 3000 as given.
                        if (_DeviceData == null)
                            _DeviceData = MainActivity._Tunnel.GetDeviceInfo(0, 3000);

                        if (_DeviceDataEx == null)
                            _DeviceDataEx = MainActivity._Tunnel.GetDeviceInfoEx(3000);
                    }
                }

                @Override
                public void PostProcessorUI() {
                    Tools.CloseWaitingDialog();

                    if (_DeviceData != null) {

                        // A missing storage_total falls back to -1. Any total of 0 or less shows
                        // "No SD Card" for total and " - " for free, whatever storage_free holds.
                        long storageTotalKB = _DeviceData.optLong("storage_total", -1);
                        long storageFreeKB = _DeviceData.optLong("storage_free", 0);

                        // The raw value is divided by 1024 and printed with two decimals;
                        // storage_total 3072 gives "3.00GB" and storage_free 512 gives "0.50GB".
                        String storageTotal = (storageTotalKB > 0) ? String.format("%.02fGB", storageTotalKB / 1024.0f) : "No SD Card";
                        String storageFree = (storageTotalKB > 0) ? String.format("%.02fGB", storageFreeKB / 1024.0f) : " - ";

                        TextView txtModel = (TextView) findViewById(R.id.txtDeviceModel);
                        TextView txtIP = (TextView) findViewById(R.id.txtIpAddress);
                        TextView txtMac = (TextView) findViewById(R.id.txtMACAddress);
                        TextView txtGateway = (TextView) findViewById(R.id.txtGatewayAddress);
                        TextView txtMask = (TextView) findViewById(R.id.txtNetMask);
                        TextView txtSdFree = (TextView) findViewById(R.id.txtSD_Free);
                        TextView txtSdTotal = (TextView) findViewById(R.id.txtSD_Total);

                        // Missing keys show as empty text.
                        txtModel.setText(_DeviceData.optString("model", ""));
                        txtIP.setText(_DeviceData.optString("device_ipaddr", ""));
                        txtMac.setText(_DeviceData.optString("device_MACaddr", ""));
                        txtGateway.setText(_DeviceData.optString("gateway_ipaddr", ""));
                        txtMask.setText(_DeviceData.optString("netmask", ""));

                        txtSdFree.setText(storageFree + " / Free");
                        txtSdTotal.setText(storageTotal + " / Total");
                    }

                    if (_DeviceDataEx != null) {

                        TextView txtCam1 = (TextView) findViewById(R.id.txtCamVserion1);
                        TextView txtCam2 = (TextView) findViewById(R.id.txtCamVserion2);
                        TextView txtCam3 = (TextView) findViewById(R.id.txtCamVserion3);
                        TextView txtCam4 = (TextView) findViewById(R.id.txtCamVserion4);
                        TextView txtSdVersion = (TextView) findViewById(R.id.txtSD_Version);
                        String temp = "";

                        // A missing sdcard_version shows as empty text.
                        temp = _DeviceDataEx.optString("sdcard_version", "");
                        txtSdVersion.setText(temp != "" ? temp : "");

                        // Skip the 10-character prefix of each camera version string
                        temp = _DeviceDataEx.optString("cam1_version", "");
                        // An empty or missing version becomes the marker "V", which is displayed
                        // as " - ". A string whose text after its first 10 characters is exactly
                        // "V" also displays as " - ".
                        temp = !temp.isEmpty() ? temp.substring(10) : "V";
                        txtCam1.setText(temp.equals("V") ? " - " : temp);

                        // Cameras 2 to 4 repeat the same steps with their own keys and views.
                        temp = _DeviceDataEx.optString("cam2_version", "");
                        temp = !temp.isEmpty() ? temp.substring(10) : "V";
                        txtCam2.setText(temp.equals("V") ? " - " : temp);

                        temp = _DeviceDataEx.optString("cam3_version", "");
                        temp = !temp.isEmpty() ? temp.substring(10) : "V";
                        txtCam3.setText(temp.equals("V") ? " - " : temp);

                        temp = _DeviceDataEx.optString("cam4_version", "");
                        temp = !temp.isEmpty() ? temp.substring(10) : "V";
                        txtCam4.setText(temp.equals("V") ? " - " : temp);
                    }
                }
            }).start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The Up arrow closes this screen, and the item is still passed to the superclass
            // afterwards, whose result is returned.
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    break;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        return super.onOptionsItemSelected(item);
    }
}
