/*
 * Lets the user pick one brightness level for one of four channels and sends it to the device
 * through MainActivity._Tunnel. Choosing a channel in the spinner checks that channel's connection
 * and enables or disables the level list to match. It also starts a background read of the
 * channel's current level; when the read ends, the list is rebound so BrightnessAdapter paints
 * that level's row black and the rest light gray. Tapping a level starts a background write for
 * the selected channel, after which the waiting dialog closes and the screen finishes. The spinner
 * position, 0 to 3, is the channel index passed to every tunnel call.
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

public class SetBrightnessActivity extends AppCompatActivity {
    private ListView brightnessListView = null;
    /**
     * Its selected position is read again on the worker thread when a level is tapped, so a write
     * goes to whichever channel the spinner shows at that moment.
     */
    private Spinner channelSpinner = null;
    /**
     * Level read for the current channel. It is set to -1 before each read and written on the
     * worker thread, then read by getView on the UI thread once the read's PostProcessorUI runs;
     * getView turns a negative value into 0.
     */
    private int _CurrentChBightness = -1;

    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_set_brightness);

            Toolbar toolbar = (Toolbar) findViewById(R.id.brightnessToolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(getString(R.string.basicSetting_brightness));
            actionBar.setDisplayHomeAsUpEnabled(true);

            // 1. channel spinner
            String []str = {"1", "2", "3", "4"};
            // The labels "1" to "4" are for display only: the tunnel gets the position, so label
            // "1" is channel 0.
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(SetBrightnessActivity.this, R.layout.view_list_item, str);
            channelSpinner = (Spinner) findViewById(R.id.channelSpinner);
            channelSpinner.setAdapter(arrayAdapter);
            channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The list stays disabled when there is no tunnel or the channel reports not
                    // connected, but the level read below still starts either way; without a
                    // tunnel it simply leaves the value at -1.
                    boolean is_connected = false;
                    try {
                        if(MainActivity._Tunnel != null)
                            is_connected = MainActivity._Tunnel.IsConnected(position);
                        // The list field is assigned further down in onCreate, after this listener
                        // is installed, hence the null check here and in onNothingSelected.
                        if(brightnessListView != null)
                            brightnessListView.setEnabled(is_connected);
                        RefreshBrightnessStatus(position);
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    if(brightnessListView != null)
                        brightnessListView.setEnabled(false);
                }
            });

            // 2. brightness listview
            String []levels = getResources().getStringArray(R.array.brightness);
            // The rows are the brightness string array in order, so a row's position is the level
            // value sent to the device and compared with the value read back.
            ArrayList<String> mStringlist = new ArrayList<String>();
            for(String str1 : levels)
                mStringlist.add(str1);

            BrightnessAdapter brightnessAdapter = new BrightnessAdapter(SetBrightnessActivity.this, R.layout.view_list_item, mStringlist);
            brightnessListView = (ListView) findViewById(R.id.brightnessListView);
            brightnessListView.setAdapter(brightnessAdapter);
            brightnessListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    try {
                        Tools.ShowWaitingDialog(SetBrightnessActivity.this, "", SetBrightnessActivity.this.getString(R.string.camera_settings));

                        Tools.SafeThread SetBrightnessThread = new Tools.SafeThread(SetBrightnessActivity.this, new Object(){}.getClass().getName()) {
                            @Override
                            public void Processor() {
                                int iret;
                                // The counter starts at 1 and is raised after each call, and the
                                // loop repeats only while the call returns -1 and the counter is
                                // at most 11. After the tenth failed call the counter is 11, so an
                                // eleventh call runs and the counter reaches 12. That gives at
                                // most 11 attempts, each waiting up to 3000, and any other return
                                // value ends the loop at once.
                                int _TimeoutCount = 1;
                                if(MainActivity._Tunnel != null)
                                {
                                    do
                                    {
                                        //設定亮度
                                        iret = MainActivity._Tunnel.SetVideoBrighness(channelSpinner.getSelectedItemPosition(), position, 3000);
                                        _TimeoutCount++;
                                    }
                                    while(iret == -1 && _TimeoutCount <= 11);
                                }
                            }

                            @Override
                            public void PostProcessorUI() {
                                // The dialog closes and the screen finishes whatever the last call
                                // returned, including when there was no tunnel and no call was
                                // made.
                                Tools.CloseWaitingDialog();
                                finish();
                            }
                        };
                        SetBrightnessThread.start();
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                    }
                }
            });

        }catch(Exception e) {
            Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
        }catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void RefreshBrightnessStatus(final int _ch) {
        try {
            Tools.ShowWaitingDialog(SetBrightnessActivity.this, "", getString(R.string.loading));
            Tools.SafeThread GetBrightnessThread = new Tools.SafeThread(SetBrightnessActivity.this, new Object(){}.getClass().getName()) {
                @Override
                public void Processor() {
                    // Reset first so that a failed read or a missing tunnel leaves -1 rather than
                    // the previous channel's level.
                    _CurrentChBightness = -1;
                    if(_ch >= 0 && MainActivity._Tunnel != null)
                        _CurrentChBightness = MainActivity._Tunnel.GetVideoBrighness(_ch, 0, 3000);
                }
                @Override
                public void PostProcessorUI() {
                    Tools.CloseWaitingDialog();
                    //update listview
                    if(brightnessListView != null)
                    {
                        // notifyDataSetChanged makes the list call getView again for each visible
                        // row, which is how the newly read level becomes the black row.
                        BrightnessAdapter brightnessAdapter = (BrightnessAdapter) brightnessListView.getAdapter();
                        if (brightnessAdapter != null)
                            brightnessAdapter.notifyDataSetChanged();
                    }
                }
            };
            GetBrightnessThread.start();
        }catch(Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // After the home button finishes the screen, the item is still passed to the
            // superclass, and its result is returned.
            if(item.getItemId() == android.R.id.home)
                finish();
        }catch(Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return super.onOptionsItemSelected(item);
    }

    // ---------------------------------------------------------------------------------------------
    private class BrightnessAdapter extends ArrayAdapter<String> {
        public BrightnessAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                String item = getItem(position);
                // A fresh row is inflated on every call, and convertView is not reused; the text
                // comes from the array entry at this position.
                View _view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_item, parent, false);

                TextView _TextView = (TextView) _view.findViewById(R.id.text1);
                // A negative level, meaning unread or failed, is stored back as 0, so row 0 is
                // drawn as current. For example, a read returning 2 makes row 2 black and every
                // other row light gray.
                if (_CurrentChBightness < 0)
                    _CurrentChBightness = 0;
                _TextView.setText(item);
                _TextView.setTextColor(position ==_CurrentChBightness ? Color.BLACK : Color.LTGRAY);
                return _view;
            }
            catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
            return null;
        }
    }
    // ---------------------------------------------------------------------------------------------

}
