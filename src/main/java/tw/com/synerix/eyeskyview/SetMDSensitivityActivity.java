/*
 * Lets the user change the MD status of the channel held in the static _CurrentChannel, after a
 * confirmation dialog. onResume starts a background GetMDStatus read through MainActivity._Tunnel.
 * When a status of 0 or more comes back, the list is rebound so ValueAdapter draws that row black
 * and the others light gray. Tapping a row shows a warning whose text depends on the row. OK sends
 * that row position with SetMDStatus on a worker thread, then closes the screen on success or
 * shows a toast on failure. With no tunnel, OK shows a disconnect toast and closes the screen at
 * once.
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torsavio.cloud.Tools;

import java.util.ArrayList;
import java.util.Collections;

public class SetMDSensitivityActivity extends AppCompatActivity {
    /**
     * Channel used both for the read in onResume and for the write on OK. Nothing in this class
     * assigns it, so at its initial -1 the read is skipped and -1 is what SetMDStatus receives.
     */
    public static int _CurrentChannel = -1;
    private ListView listView = null;
    /**
     * Status last read. It is reset to -1 before each read, written on the worker thread, and read
     * on the UI thread by PostProcessorUI and getView.
     */
    private int _CurrentValue = -1;


    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_set_md_sensitivity);

            Toolbar toolbar = (Toolbar) findViewById(R.id.setMDToolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar can return null when no action bar is set, so the title and up
            // button are applied only when one exists.
            if(actionBar != null)
            {
                actionBar.setTitle(getString(R.string.title_activity_setMD));
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // MD option listview
            ArrayList<String> mStringlist = new ArrayList<>();
            // Rows come from the device_md array in order, so a row's position is the status value
            // sent to the device and compared with the value read back.
            Collections.addAll(mStringlist, getResources().getStringArray(R.array.device_md));

            ValueAdapter valueAdapter = new ValueAdapter(SetMDSensitivityActivity.this, R.layout.view_list_item, mStringlist);
            listView = (ListView) findViewById(R.id.setMD_ValueListView);
            listView.setAdapter(valueAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    try {
                        String msg = "";
                        // Rows 0 and 1 pick the off and on warning texts; any further row leaves
                        // msg empty, and the dialog opens with no message.
                        switch (position){
                            case 0: // close
                                msg = SetMDSensitivityActivity.this.getString(R.string.tips_ChangeMD_Off_Msg);
                                break;

                            case 1: // open
                                msg = SetMDSensitivityActivity.this.getString(R.string.tips_ChangeMD_On_Msg );
                                break;
                        }

                        // The dialog is cancelable and has only a positive button, so dismissing
                        // it with back sends nothing and leaves the screen open.
                        AlertDialog.Builder tDialog = new AlertDialog.Builder(new ContextThemeWrapper(SetMDSensitivityActivity.this, R.style.HoloAlertDialog));
                        tDialog.setTitle(R.string.tips_warning)
                                .setMessage(msg)
                                .setCancelable(true)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(MainActivity._Tunnel != null)
                                        {   //call direct mode change
                                            // The row position is sent as the new status off the
                                            // UI thread. On true the screen closes; on false it
                                            // stays open with a toast so the user can try again.
                                            new Tools.SafeThread(SetMDSensitivityActivity.this, new Object(){}.getClass().getName()) {
                                                // Written by Processor on the worker thread and read
                                                // afterwards by PostProcessorUI on the UI thread;
                                                // its value decides between finishing and the toast.
                                                boolean _chk;
                                                @Override
                                                public void Processor() {
                                                    _chk = MainActivity._Tunnel.SetMDStatus(_CurrentChannel, position, 3000);
                                                }
                                                @Override
                                                public void PostProcessorUI() {
                                                    if(_chk){
                                                        finish();
                                                    }else{
                                                        //toast tips
                                                        Toast.makeText(SetMDSensitivityActivity.this,SetMDSensitivityActivity.this.getString(R.string.tips_Not_Received_Command), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }.start();
                                        }
                                        else
                                        {
                                            Toast.makeText(SetMDSensitivityActivity.this, SetMDSensitivityActivity.this.getString(R.string.tips_Device_Disconnect), Toast.LENGTH_SHORT).show();
                                            finish();
                                        }
                                    }
                                }) // positive button
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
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
            //刷新最新狀態
            RefreshValueStatus(_CurrentChannel);

        }catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void RefreshValueStatus(final int _ch) {
        // This read runs off the UI thread, so onResume does not wait for GetMDStatus or its 3000
        // wait; the rows are rebound on the UI thread afterwards.
        try {
            new Tools.SafeThread(SetMDSensitivityActivity.this, new Object(){}.getClass().getName()) {
                @Override
                public void Processor() {
                    // Reset first so that a missing tunnel, a negative channel or a failed read
                    // leaves -1, which PostProcessorUI treats as nothing to show.
                    _CurrentValue = -1;
                    if(_ch >= 0 && MainActivity._Tunnel != null)
                        _CurrentValue = MainActivity._Tunnel.GetMDStatus(_ch, 3000);
                }
                @Override
                public void PostProcessorUI() {
                    // The rows are rebound only when the read returned a non-negative status.
                    if(_CurrentValue >= 0) ((ValueAdapter) listView.getAdapter()).notifyDataSetChanged();
                    Tools.CloseWaitingDialog();
                }
            }.start();
        }catch(Exception e) {
            Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
        }
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Home finishes the screen, and the item is still handed to the superclass afterwards.
            if(item.getItemId() == android.R.id.home)
                finish();
        }catch(Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return super.onOptionsItemSelected(item);
    }

    // ---------------------------------------------------------------------------------------------
    private class ValueAdapter extends ArrayAdapter<String> {
        private ValueAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            try {
                String item = getItem(position);
                View _view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_item, parent, false);

                TextView _TextView = (TextView) _view.findViewById(R.id.text1);
                // A value still below 0 when rows are drawn, as on the first bind before any read
                // ends, is stored as 0, so row 0 shows as current. For example, a status of 1
                // makes row 1 black and row 0 gray.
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
