/*
 * Shows one switch that mirrors the device's daylight setting and writes it back when toggled.
 * Each onResume starts a background GetDaylight read through MainActivity._Tunnel. On the UI
 * thread, it then sets the switch on for a result above 0 or off for a result of 0. Any change of
 * the switch, whether by the user or by that refresh, starts a plain thread that sends 1 or 0 with
 * a 3000 wait and then closes the waiting dialog.
 */
package tw.com.synerix.eyeskyview;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torsavio.cloud.Tools;

public class SetDaylightAcvitity extends AppCompatActivity {
    private ListView _ListView = null;
    private Spinner _chSpinner = null;
    private int _origValue = -1;
    private int _CurrentValue = -1;
    /**
     * The only view this screen's code reads or changes; the listener set on it in onCreate is the
     * write path.
     */
    private Switch switchButton = null;

    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_set_daylight);

            Toolbar toolbar = (Toolbar) findViewById(R.id.daylightToolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(getString(R.string.DaylightSetting));
            actionBar.setDisplayHomeAsUpEnabled(true);

            switchButton = (Switch) findViewById(R.id.daylightswitch);
            switchButton.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    try {
                        Tools.ShowWaitingDialog(SetDaylightAcvitity.this, "", SetDaylightAcvitity.this.getString(R.string.camera_settings));
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if(MainActivity._Tunnel != null)
                                if(isChecked){
                                    MainActivity._Tunnel.SetDaylight(isChecked? 1:0, 3000);
                                }else{
                                    MainActivity._Tunnel.SetDaylight(isChecked? 1:0, 3000);
                                }

                                Tools.CloseWaitingDialog();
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
            // Runs on every return to the foreground, so the switch is re-read from the device
            // each time rather than kept from the previous visit.
            super.onResume();
            //刷新最新狀態
            RefresValue(0);
        }catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void RefresValue(int _ch){
        try {
            Tools.ShowWaitingDialog(SetDaylightAcvitity.this, "", getString(R.string.loading));
            Tools.SafeThread GetValueThread = new Tools.SafeThread(SetDaylightAcvitity.this, Object.class.getName()) {
                @Override
                public void Processor() {
                    // -1 stands for no tunnel; otherwise the device's result is stored as it is,
                    // so PostProcessorUI treats a negative read the same as no tunnel. The waiting
                    // dialog is closed here rather than in PostProcessorUI.
                    _origValue = MainActivity._Tunnel == null ? -1 : MainActivity._Tunnel.GetDaylight(3000);
                    Tools.CloseWaitingDialog();
                }
                @Override
                public void PostProcessorUI() {
                    // Any value above 0 counts as on and 0 as off; a negative result (a failed read
                    // or no tunnel) leaves the switch as it is. setChecked fires the listener above
                    // when the state actually changes, so a refresh that flips the switch also
                    // writes that same value back to the device.
                    if(_origValue > 0){
                        switchButton.setChecked(true);
                    }else if(_origValue == 0){
                        switchButton.setChecked(false);
                    }
                }
            };
            GetValueThread.start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, Object.class);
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
}
