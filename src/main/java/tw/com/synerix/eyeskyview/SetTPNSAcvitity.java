/*
 * Lets the user choose an interval from the TPNSInterval array for the device held in
 * MainActivity._Device. The device's TpnsInterval field stores the chosen row index, while
 * IOTCGCMService.UpdateDevice receives the mapped interval number. A tap shows a waiting dialog
 * and starts a plain Thread. That thread maps the index, stores it on the device, sends the number
 * with the device UID, calls MainActivity.UpdateDevice, closes the dialog and finishes the screen.
 * onResume rereads TpnsInterval into _CurrentValue through a Tools.SafeThread, and
 * ValueAdapter.getView uses that field to color the matching row.
 */
package tw.com.synerix.eyeskyview;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torsavio.cloud.Tools;

import java.util.ArrayList;

public class SetTPNSAcvitity extends AppCompatActivity {
    private ListView _ListView = null;
    /**
     * Highlighted row index, taken from the device's TpnsInterval, so it is an index and not an
     * interval.
     */
    private int _CurrentValue = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_set_tpns);

            Toolbar toolbar = findViewById(R.id.Toolbar);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.txtTPNSInterval));
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // The order of this array must match the switch below, which maps each row position to
            // the number sent.
            final String[] Values = getResources().getStringArray(R.array.TPNSInterval);

            // Read before the adapter is built so the first layout already highlights the stored
            // row; MainActivity._Device must be set before this activity is created.
            _CurrentValue = MainActivity._Device.TpnsInterval;

            ArrayList<String> itemsList = new ArrayList<>();
            for (String value : Values)
                itemsList.add(value);
            final ValueAdapter adapter = new ValueAdapter(this, R.layout.view_list_item, itemsList);
            _ListView = findViewById(R.id.tpnsListView);
            _ListView.setAdapter(adapter);
            _ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    try {
                        // Shown on the UI thread before the worker starts; the worker closes it
                        // when it finishes.
                        Tools.ShowWaitingDialog(SetTPNSAcvitity.this,
                                "", getString(R.string.camera_settings));
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Map the selected list entry to the interval value sent to the service
                                int newValue = -1;
                                // Example: tapping row 2 sends 300 but stores 2. Row 5 sends 0. A
                                // position past 5 leaves newValue at -1, and that value is sent.
                                switch (position) {
                                    case 0:
                                        newValue = 60;
                                        break;
                                    case 1:
                                        newValue = 180;
                                        break;
                                    case 2:
                                        newValue = 300;
                                        break;
                                    case 3:
                                        newValue = 600;
                                        break;
                                    case 4:
                                        newValue = 1800;
                                        break;
                                    case 5:
                                        newValue = 0;
                                        break;
                                }
                                // The index is stored both here and on the device, so the
                                // highlight and the saved setting agree.
                                _CurrentValue = position;
                                MainActivity._Device.TpnsInterval = position;
                                // Receives the mapped interval, not the row index, together with
                                // the device UID.
                                IOTCGCMService.UpdateDevice(MainActivity._Device.UID, newValue);
                                MainActivity.UpdateDevice(MainActivity._Device, false);
                                // The dialog is closed and the activity finished from this worker
                                // thread, after both updates have been made.
                                Tools.CloseWaitingDialog();
                                finish();
                            }
                        }).start();
                    } catch (Exception ex) {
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
            // Rereads the stored index each time the screen comes back.
            RefreshValueStatus(0);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    private void RefreshValueStatus(final int channel) {
        try {
            Tools.SafeThread thread = new Tools.SafeThread() {
                @Override
                public void Processor() {
                    // Reads the in-memory device field; no call to the device or service is made
                    // here.
                    _CurrentValue = MainActivity._Device.TpnsInterval;
                }

                @Override
                public void PostProcessorUI() {
                    _ListView = findViewById(R.id.environmentListView);
                    if (_ListView != null) {
                        final ValueAdapter adapter = (ValueAdapter) _ListView.getAdapter();
                        _ListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                        _ListView.setSelected(true);
                        _ListView.setAdapter(adapter);
                        _ListView.requestFocusFromTouch();
                        // Scrolls the list to the row index in _CurrentValue.
                        _ListView.setSelection(_CurrentValue);
                        adapter.notifyDataSetChanged();
                    }
                }
            };
            thread.start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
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

    private class ValueAdapter extends ArrayAdapter<String> {
        public ValueAdapter(Context context, int viewId, ArrayList items) {
            super(context, viewId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                String item = getItem(position);
                // A new row view every time, with convertView ignored, so each color is recomputed
                // from _CurrentValue.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_item, parent, false);
                TextView itemTextView = convertView.findViewById(R.id.text1);
                // Writes the shared field: a negative stored index becomes 0 as soon as a row is
                // drawn, so row 0 is then highlighted.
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
}
