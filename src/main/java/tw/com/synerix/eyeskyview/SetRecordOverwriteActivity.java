/*
 * Lists the options from the device_buzzer array and highlights the overwrite mode the device
 * reports for channel 0. Tapping a row sends that row index to the device through
 * SetOverWritingMode and closes the screen. onResume starts a Tools.SafeThread that reads the mode
 * into _CurrentValue in Processor, then rebinds the list in PostProcessorUI. ValueAdapter.getView
 * compares each row position with that field to choose its color.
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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torsavio.cloud.Tools;

import java.util.ArrayList;

public class SetRecordOverwriteActivity extends AppCompatActivity {
    private ListView _ListView = null;
    private Spinner _ChannelSpinner = null;
    /**
     * Row index of the mode last read from the device; -1 marks that no value has been read.
     */
    private int _CurrentValue = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_set_record_overwrite);
            Toolbar toolbar = findViewById(R.id.Toolbar);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(getString(R.string.record_overwrite));
            actionBar.setDisplayHomeAsUpEnabled(true);

            ArrayList<String> items = new ArrayList<>();
            // The position of each entry in this array is the byte sent as the mode, so the array
            // order must match the device's numbering.
            String[] values = getResources().getStringArray(R.array.device_buzzer);
            for (String s : values)
                items.add(s);
            final ValueAdapter adapter = new ValueAdapter(this, R.layout.view_list_item, items);
            _ListView = findViewById(R.id.ValueListView);
            _ListView.setAdapter(adapter);
            _ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (MainActivity._Tunnel != null) {
                            // Sent for channel 0, the same channel read on resume; whether the
                            // write succeeded is not checked.
                            MainActivity._Tunnel.SetOverWritingMode(0, (byte) position, 3000);
                        }
                        // The screen closes after the attempt in every case, including when no
                        // tunnel exists.
                        finish();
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
            // Channel 0 here matches the channel used by the write in the click handler.
            RefreshValueStatus(0);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    private class ValueAdapter extends ArrayAdapter<String> {
        public ValueAdapter(Context context, int viewId, ArrayList items) {
            super(context, viewId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                String item = getItem(position);
                // Every call inflates a new row and ignores convertView, so a recycled row cannot
                // carry a stale color.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_item, parent, false);
                TextView itemTextView = convertView.findViewById(R.id.text1);
                // Changes the activity field itself: after a refresh that left -1, the first row
                // drawn sets it to 0, and row 0 is drawn black.
                if (_CurrentValue < 0) _CurrentValue = 0;
                itemTextView.setText(item);
                itemTextView.setTextColor(position == _CurrentValue ? Color.BLACK : Color.LTGRAY);
                return convertView;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * The value the device returns is used directly as the row index. Without a tunnel it stays -1
     * and the rows are not rebound. The read runs off the UI thread.
     */
    private void RefreshValueStatus(final int channel) {
        try {
            // The two overrides share _CurrentValue: Processor stores the read, and
            // PostProcessorUI checks it before rebinding.
            new Tools.SafeThread(SetRecordOverwriteActivity.this, new Object() {
            }.getClass().getName()) {
                @Override
                public void Processor() {
                    // Cleared before reading so a skipped read cannot show the mode from an
                    // earlier refresh.
                    _CurrentValue = -1;
                    if (channel >= 0) {
                        if (MainActivity._Tunnel != null)
                            _CurrentValue = MainActivity._Tunnel.GetOverWritingMode(channel, 3000);
                    }
                }

                @Override
                public void PostProcessorUI() {
                    if (_CurrentValue >= 0)
                        ((ValueAdapter) _ListView.getAdapter()).notifyDataSetChanged();

                    // Called after each read, whether or not the list was rebound.
                    Tools.CloseWaitingDialog();
                }
            }.start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Only the toolbar Up arrow is handled, by finishing; the super call still runs for
            // every item.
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
