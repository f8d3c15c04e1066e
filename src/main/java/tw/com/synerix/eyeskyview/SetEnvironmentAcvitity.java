/*
 * Lets the user choose one of two environment modes for spinner positions 0 to 3, or for the fifth
 * entry labelled "All", and sends it through MainActivity._Tunnel. Selecting a spinner entry
 * enables the mode list only if that index reports connected, and it starts a background
 * GetVideoEnvironmentMode read. onResume starts the same read for the current selection. When a
 * read ends, the list is rebound so ValueAdapter draws the stored mode's row black and the other
 * row light gray. Tapping a row sends that mode for the selected index on a plain thread, then
 * closes the dialog and finishes the screen.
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

/**
 * Screen for choosing the environment mode of the channel the spinner shows.
 */
public class SetEnvironmentAcvitity extends AppCompatActivity {
    private ListView _ListView = null;
    private Spinner _chSpinner = null;
    /**
     * Mode last read, -1 before a read and after a failed one. It is written on the worker thread
     * in RefresValue and read by getView on the UI thread.
     */
    private int _CurrentValue = -1;

    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_set_environment);

            Toolbar toolbar = (Toolbar) findViewById(R.id.environmentToolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(getString(R.string.basicSetting_environment));
            actionBar.setDisplayHomeAsUpEnabled(true);

            // 1. channel spinner
            String []str = {"1", "2", "3", "4", "All"};
            // The labels are for display only: the spinner position, 0 to 4, is what IsConnected,
            // GetVideoEnvironmentMode and SetVideoEnviromentMode receive, so "All" is sent as 4.
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(SetEnvironmentAcvitity.this, R.layout.view_list_item, str);
            _chSpinner = (Spinner) findViewById(R.id.channelSpinner);
            _chSpinner.setAdapter(arrayAdapter);
            _chSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A missing tunnel or an unconnected index disables the list, yet the read
                    // still starts; without a tunnel it just leaves the value at -1.
                    boolean is_connected = false;
                    try {
                        if(MainActivity._Tunnel != null)
                            is_connected = MainActivity._Tunnel.IsConnected(position);
                        // _ListView is assigned further down in onCreate, after this listener is
                        // set, so it may still be null here.
                        if(_ListView != null)
                            _ListView.setEnabled(is_connected);
                        RefresValue(position);
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    if(_ListView != null)
                        _ListView.setEnabled(false);
                }
            });

            String []modes = getResources().getStringArray(R.array.device_video_out);
            // Only the first two entries of the video-out array become rows, so positions 0 and 1
            // are the only modes this screen can send. The array needs at least two entries;
            // otherwise indexing throws, the catch at the end of onCreate logs it, and the list is
            // never set up.
            String []vgaList = {modes[0],modes[1]};

            ArrayList<String> mStringlist = new ArrayList<String>();
            for(String str1 : vgaList)
                mStringlist.add(str1);

            // 2. environment mode listview
            ValueAdapter valueAdapter = new ValueAdapter(SetEnvironmentAcvitity.this, R.layout.view_list_item, mStringlist);
            _ListView = (ListView) findViewById(R.id.environmentListView);
            _ListView.setAdapter(valueAdapter);
            _ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    try {
                        // Logs the tapped row position through Tools.Log before the write starts.
                        Tools.Log.Print(2, Tools.GetFunctionName(new Object().getClass()) + " : " + position);

                        Tools.ShowWaitingDialog(SetEnvironmentAcvitity.this, "", SetEnvironmentAcvitity.this.getString(R.string.camera_settings));
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if(MainActivity._Tunnel != null)
                                {
                                    // The row index (0 or 1 here) is sent as a byte with the
                                    // channel the spinner shows. This write is given 8000
                                    // rather than the 3000 used for reads.
                                    MainActivity._Tunnel.SetVideoEnviromentMode(_chSpinner.getSelectedItemPosition(), (byte) position, 8000);
                                }
                                // The dialog closes and the screen finishes whether or not a
                                // tunnel existed; the write's result is not looked at.
                                Tools.CloseWaitingDialog();

                                finish();
                            }
                        }).start();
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
            // With no selection, getSelectedItemPosition returns AdapterView.INVALID_POSITION,
            // which is -1, and RefresValue's _ch >= 0 check then skips the read.
            super.onResume();
            //刷新最新狀態
            RefresValue(_chSpinner.getSelectedItemPosition());
        }catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void RefresValue(final int _ch){
        try {
            Tools.ShowWaitingDialog(SetEnvironmentAcvitity.this, "", getString(R.string.loading));
            Tools.SafeThread GetValueThread = new Tools.SafeThread(SetEnvironmentAcvitity.this, new Object().getClass().getName()) {
                @Override
                public void Processor() {
                    // Reset first so that a failed read or a missing tunnel leaves -1 instead of
                    // the previous index's mode.
                    _CurrentValue = -1;
                    if(_ch >= 0 && MainActivity._Tunnel != null)
                        _CurrentValue = MainActivity._Tunnel.GetVideoEnvironmentMode(_ch, 3000);
                    Tools.CloseWaitingDialog();
                }
                @Override
                public void PostProcessorUI() {
                    // The list is looked up again and its adapter cast to ValueAdapter, the type
                    // set in onCreate; notifyDataSetChanged makes it call getView for each row.
                    _ListView = (ListView) findViewById(R.id.environmentListView);
                    if(_ListView != null)
                    {
                        ValueAdapter valueAdapter = (ValueAdapter) _ListView.getAdapter();
                        valueAdapter.notifyDataSetChanged();
                    }
                }
            };
            GetValueThread.start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if(item.getItemId() == android.R.id.home)
                finish();
        }catch(Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return super.onOptionsItemSelected(item);
    }

    // ---------------------------------------------------------------------------------------------
    private class ValueAdapter extends ArrayAdapter<String> {
        public ValueAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                String item = getItem(position);
                View _view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_item, parent, false);

                TextView _TextView = (TextView) _view.findViewById(R.id.text1);
                // A negative value, meaning unread or failed, is stored back as 0, so row 0 shows
                // as current. For example, a read of 1 makes row 1 black and row 0 light gray,
                // while a read of 3 matches neither row, so both are gray.
                if (_CurrentValue < 0)
                    _CurrentValue = 0;
                _TextView.setText(item);
                _TextView.setTextColor(position ==_CurrentValue ? Color.BLACK : Color.LTGRAY);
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
