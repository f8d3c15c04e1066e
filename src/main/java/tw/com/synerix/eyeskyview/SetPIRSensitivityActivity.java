/*
 * Shows the sensitivity levels from the device_pir array, highlights the level the device reports
 * for the channel in _CurrentChannel, and after a confirmation dialog sends the tapped row index
 * to the device through MainActivity._Tunnel. onResume calls RefreshValueStatus, which reads the
 * level on the calling UI thread into _CurrentValue. ValueAdapter.getView reads that same field to
 * draw the matching row black and the others light gray. Because _CurrentChannel is static, it
 * must be set before this activity resumes; at -1 no read is made and row 0 is highlighted.
 */
package tw.com.synerix.eyeskyview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torsavio.cloud.Tools;

import java.util.ArrayList;
import java.util.Collections;

public class SetPIRSensitivityActivity extends AppCompatActivity {
    /**
     * Channel used for both the read in onResume and the write on confirm; it is shared by every
     * instance of this activity, and a negative value skips the read.
     */
    public static int _CurrentChannel = -1;
    private ListView listView = null;
    /**
     * Last level read from the device, used directly as the highlighted row index; -1 means
     * nothing has been read yet.
     */
    private int _CurrentValue = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_set_pir_sensitivity);
            Toolbar toolbar = findViewById(R.id.setPIRToolbar);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.title_activity_setPIR));
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            final ArrayList<String> customSettings = new ArrayList<>();
            // The array order defines the level numbers, because the tapped row position is what
            // SetPIRStatus receives; reordering device_pir changes the value sent.
            Collections.addAll(customSettings, getResources().getStringArray(R.array.device_pir));

            final ValueAdapter adapter = new ValueAdapter(this, R.layout.view_list_item, customSettings);
            listView = findViewById(R.id.setMD_ValueListView);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    try {
                        String msg = "";
                        // Only rows 0 to 2 get a warning text; any further row in device_pir shows
                        // the dialog with an empty message and still sends its position on OK.
                        switch (position) {
                            case 0:
                                msg = getString(R.string.tips_ChangePIR_Low_Msg);
                                break;
                            case 1:
                                msg = getString(R.string.tips_ChangePIR_Mid_Msg);
                                break;
                            case 2:
                                msg = getString(R.string.tips_ChangePIR_High_Msg);
                                break;
                        }

                        new AlertDialog.Builder(
                                new ContextThemeWrapper(SetPIRSensitivityActivity.this,
                                        R.style.HoloAlertDialog))
                                .setTitle(R.string.tips_warning)
                                .setMessage(msg)
                                .setCancelable(true)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The tunnel is checked when OK is pressed, not when the
                                        // row was tapped, so a disconnect while the dialog is open
                                        // is caught here.
                                        if (MainActivity._Tunnel != null) {
                                            // On success the screen closes; on failure it stays
                                            // open with a toast so the user can pick again.
                                            if (MainActivity._Tunnel.SetPIRStatus(_CurrentChannel, position, 3000)) {
                                                finish();
                                            } else {
                                                Toast.makeText(SetPIRSensitivityActivity.this, getString(R.string.tips_Not_Received_Command), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            // Without a tunnel nothing can be sent, so the user is
                                            // told and the screen closes.
                                            Toast.makeText(SetPIRSensitivityActivity.this, getString(R.string.tips_Device_Disconnect), Toast.LENGTH_SHORT).show();
                                            finish();
                                        }
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } catch (Exception ex) {
                        // An empty anonymous class is created only so its Class object, which
                        // records the enclosing method, travels with the exception.
                        Tools.ExceptionMsgPrintOut(ex, new Object() {
                        }.getClass());
                    }
                }
            });
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Rereads on every resume, so the highlight reflects the device after returning from
            // another screen.
            RefreshValueStatus(_CurrentChannel);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Row views for the level list, colored by comparing each position with the activity's
     * _CurrentValue.
     */
    private class ValueAdapter extends ArrayAdapter<String> {
        private ValueAdapter(Context context, int viewId, ArrayList<String> items) {
            super(context, viewId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                String item = getItem(position);
                // A new view is inflated for every row and convertView is ignored, so a recycled
                // row never keeps another row's color.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_item, parent, false);
                TextView itemTextView = convertView.findViewById(R.id.text1);
                // This clamp writes the activity field itself. For example, with no tunnel the
                // refresh leaves -1, the first row drawn turns it into 0, and row 0 shows black.
                if (_CurrentValue < 0) _CurrentValue = 0;
                itemTextView.setText(item);
                itemTextView.setTextColor(position == _CurrentValue ? Color.BLACK : Color.LTGRAY);
                return convertView;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            // Reached only after an exception was caught and logged.
            return null;
        }
    }

    /**
     * Reads the device level into _CurrentValue. With a negative channel or no tunnel it stays -1,
     * and the rows are rebound only for a non-negative result.
     */
    private void RefreshValueStatus(int channel) {
        try {
            // Reset first so a skipped read cannot leave the level from an earlier resume.
            _CurrentValue = -1;
            if (channel >= 0) {
                if (MainActivity._Tunnel != null)
                    _CurrentValue = MainActivity._Tunnel.GetPIRStatus(channel, 3000);
            }
            if (_CurrentValue >= 0)
                ((ValueAdapter) listView.getAdapter()).notifyDataSetChanged();

            // Called after every refresh that does not throw, whatever value the read returned.
            Tools.CloseWaitingDialog();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Only the toolbar Up arrow is handled, by closing the screen; the super call still
            // runs for every item.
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
