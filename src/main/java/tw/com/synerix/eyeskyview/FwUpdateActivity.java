/*
 * Lets the user pick one of two choices, index 0 or 1, each offered by an image button and a text
 * view, and asks the device over the P2P tunnel taken from MainActivity whether new firmware is
 * there. A tap sends IOTYPE_CHECK_FW_REQ with the chosen index, shows a waiting dialog and arms a
 * 30 s timeout. The reply reaches OnCommand through CommandCallBack, closes the wait, cancels the
 * timer and opens FwUpdateDialogs in a mode derived from it. The static _this and _Tunnel live
 * from onCreate or onStart until onStop, and the command callback is registered in onResume and
 * removed in onStop.
 */
package tw.com.synerix.eyeskyview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;

import java.util.Timer;
import java.util.TimerTask;

public class FwUpdateActivity extends AppCompatActivity {

    private String TAG = "FwUpdateActivity";

    /**
     * Set in onCreate and onStart, cleared in onStop. The static upgrade callbacks and the
     * timeout task reach the activity only through it, so once it is null their calls throw and
     * are only logged.
     */
    public static FwUpdateActivity _this = null;
    /**
     * Copied from MainActivity._Tunnel in onCreate and onStart when that is non-null, and set to
     * null in onStop. While it is null, a tap still shows the waiting dialog and arms the timer
     * but sends nothing, and no command callback is registered.
     */
    public static P2PTunnel _Tunnel = null;
    /**
     * One forwarder per screen. Its target is set in onStart, and it reaches OnCommand only while
     * it is registered on the tunnel, between onResume and onStop.
     */
    private CommandCallBack _CommandCallback = new CommandCallBack();
    /**
     * One-byte buffer allocated in onCreate. It holds the index of the last tap and is sent as the
     * request payload. When the reply is not one of the special cases, that index becomes the
     * FwUpdateDialogs mode.
     */
    private byte[] _Is_SDcard_Server = null;
    private Timer checkTimeOut_timer = null;
    /**
     * Lets only the first IOTYPE_CHECK_FW_RESP reply after a tap open a dialog. OnCommand clears
     * it and SendGetCheckFWCommand sets it again.
     */
    private boolean first = true;
    /**
     * Read from the intent extra in onCreate. While it is true, OnCommand drops every command,
     * device notifications included, so nothing is handled until the first tap clears it.
     */
    private boolean fromMainAct = false;

    /**
     * Each position in this array is the index given to ImageButtonInit and stored as the view's
     * tag. The click handler, however, picks the index from the view id.
     */
    private static final int[] imageButtonID = new int[]{
            R.id.channel_Button1,
            R.id.channel_Button2
    };

    private static final int[] textViewID = new int[]{
            R.id.fwupdate_textView1,
            R.id.fwupdate_textView2
    };

    /**
     * The flag travels as the "fromMainAct" extra, which onCreate reads with false as the default.
     */
    public static void startAct(Activity activity,boolean fromMainAct){
        Intent intent = new Intent(activity, FwUpdateActivity.class);
        intent.putExtra("fromMainAct",fromMainAct);
        activity.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            Tools.Log.Print(2, TAG + " -> onCreate");
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_fwupdate);
            Intent intent = getIntent();
            fromMainAct = intent.getBooleanExtra("fromMainAct",false);

            // _this is set before the views are wired, since the tap handler reaches the activity
            // through it.
            _this = this;
            _Is_SDcard_Server = new byte[1];


            Toolbar toolbar = (Toolbar)findViewById(R.id.armedToolbar);
            setSupportActionBar(toolbar);

            // Get a support ActionBar corresponding to this toolbar
            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null){
                actionBar.setTitle(Html.fromHtml("<font color='#DDDDDD'>"+ getResources().getString(R.string.basicSetting_fwupdate) +" </font>"));
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            for (int i = 0; i < imageButtonID.length; i++)
            {
                ImageButtonInit(i);
            }

            for (int i = 0; i < textViewID.length; i++) {
                TextViewInit(i);
            }

            // _Tunnel is assigned here and again in onStart, after onStop has cleared it.
            if (MainActivity._Tunnel != null)
                _Tunnel = MainActivity._Tunnel;

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

    }

    protected void onStart() {
        Tools.Log.Print(0, TAG + " -> FwUpdateActivity -> onStart");
        // The forwarder's target is set only here and is never cleared. Commands stop reaching it
        // because onStop unregisters the callback on the tunnel instead.
        _CommandCallback._FwUpdateActivity = this;
        // Set again after onStop cleared them, so a screen come back to still sends and hears.
        _this = this;
        if (MainActivity._Tunnel != null)
            _Tunnel = MainActivity._Tunnel;
        super.onStart();
    }

    protected void onResume() {
        Tools.Log.Print(2, TAG + " -> FwUpdateActivity -> onResume");
        // Registered on every resume, paired with the removal in onStop. When MainActivity has no
        // tunnel, no reply can arrive, and only the timeout ends a request.
        if(_Tunnel != null) {
            _Tunnel.SetGetCommandCallback(_CommandCallback);
            _Tunnel.StartAllCommandCallback();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        Tools.Log.Print(2, TAG + " -> FwUpdateActivity -> onStop");
        // The callback is removed before _Tunnel is cleared, because after that the tunnel can no
        // longer be reached from here.
        if(_Tunnel != null) {
            _Tunnel.SetGetCommandCallback(null);
            _Tunnel.StopAllCommandCallback();
        }
        _Tunnel=null;
        _this = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A screen that is gone leaves no timeout timer to fire later.
        if(checkTimeOut_timer != null)
            checkTimeOut_timer.cancel();
        super.onDestroy();
    }

    // Menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            if (id ==  android.R.id.home) {
                // The up arrow closes only this screen. The item is still passed to the superclass
                // afterwards.
                finish();
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return super.onOptionsItemSelected(item);
    }

    private void ImageButtonInit(int pIndex)
    {
        try {
            ImageButton button = (ImageButton)findViewById(imageButtonID[pIndex]);
            button.setTag(pIndex);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Both tap handlers map the first id to index 0 and the second to index 1;
                        // any other id does nothing.
                        switch (view.getId()){
                            case R.id.channel_Button1:{
                                SendGetCheckFWCommand(0);
                            }
                            break;
                            case R.id.channel_Button2:{
                                SendGetCheckFWCommand(1);
                            }
                            break;
                        }

                    }catch (Exception e){
                        Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                    }
                }
            });
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    private void TextViewInit(int pIndex) {
        try {
            TextView button = (TextView) findViewById(textViewID[pIndex]);
            button.setTag(pIndex);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.fwupdate_textView1: {
                            SendGetCheckFWCommand(0);
                        }
                        break;
                        case R.id.fwupdate_textView2: {
                            SendGetCheckFWCommand(1);
                        }
                        break;
                    }
                }
            });
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * pIndex is 0 or 1, coming from the tap handlers.
     */
    private void SendGetCheckFWCommand(int pIndex) {
        try {
            // Both reset so the reply to this request is handled, and only its first
            // IOTYPE_CHECK_FW_RESP reply opens a dialog.
            fromMainAct = false;
            first = true;
            Tools.ShowWaitingDialog(_this, "",  _this.getString(R.string.loading),false);
            // Kept in the shared buffer so that the reply handler, which runs later, knows which
            // index was tapped.
            _Is_SDcard_Server[0] = (byte)pIndex;
            if(_Tunnel != null)
                _Tunnel.SendCommand(0, P2PCommand.IOTYPE_CHECK_FW_REQ, _Is_SDcard_Server, 2);
            // Fires after 30000 ms = 30 s unless an IOTYPE_CHECK_FW_RESP reply cancels the timer
            // first. It then closes the waiting dialog, shows the timeout message and closes the
            // screen.
            final TimerTask checkTimeOutTasker = new TimerTask() {
                public void run() {
                    try {
                        // The timer runs on its own thread, so the dialog, the toast and finish
                        // are posted to the UI thread.
                        _this.runOnUiThread(new Runnable() {
                            public void run() {
                                if (Tools.IsWaitingDialogVisible()) {
                                    Tools.CloseWaitingDialog();
                                }
                                Toast.makeText(_this, _this.getString(R.string.connect_TimeOut_Msg), Toast.LENGTH_LONG).show();
                                finish();
                            }
                        });
                    }catch (Exception e){
                        Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                    }
                }
            };
            // A repeated tap replaces the earlier timer, which the reply would not cancel.
            if(checkTimeOut_timer != null)
                checkTimeOut_timer.cancel();
            checkTimeOut_timer = new Timer();
            // Runs once, not repeatedly. onDestroy cancels it as well.
            checkTimeOut_timer.schedule(checkTimeOutTasker,30000);

        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Called from the dialog's OK button in the success mode. It finishes every activity of the
     * task, removes the task and then ends the process with System.exit(0), so nothing in the app
     * runs after it.
     */
    public static void FWUpgrade_Success()
    {
        try {
            _this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _this.finishAffinity();
                    _this.finishAndRemoveTask();
                    System.exit(0);
                }
            });
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Called from the dialog's OK button in the fail mode. It shows the failure toast and closes
     * only this screen, leaving earlier activities in place.
     */
    public static void FWUpgrade_Fail(){
        try {
            _this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(_this, _this.getString(R.string.FWUpgrade_Fail), Toast.LENGTH_LONG).show();
                    _this.finish();
                }
            });
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }


    /**
     * The body runs on the UI thread and indexes the payload directly. An IOTYPE_DEVICE_NOTIFY on
     * channel 0 reads byte 6; an IOTYPE_CHECK_FW_RESP reply reads bytes 0 to 4.
     */
    private void OnCommand(int _cmd, int _ch, byte[] _payload) {
        try {
            Tools.runOnUiThreadSafe(_this, new Runnable() {
                public void run() {
                    Tools.Log.Print(0,TAG + " -> onCommand : " + _cmd + "/" + _ch);
                    // Tested inside the posted runnable, so the value at run time counts, not the
                    // value when the command arrived.
                    if(fromMainAct){
                        return ;
                    }
                    switch (_cmd) {
                        case P2PCommand.IOTYPE_DEVICE_NOTIFY: {
                            if(_ch == 0){
                                // Byte 6 must equal 0x02 to raise the flag; any other value leaves
                                // it unchanged. The flag is reset only when a new dialog is
                                // created.
                                if(_payload[6] == (byte)0x02){
                                    FwUpdateDialogs._rebootFlag = true;
                                }
                            }

                        }
                        break;
                        case P2PCommand.IOTYPE_CHECK_FW_RESP: {
                            if(Tools.IsWaitingDialogVisible()){
                                Tools.CloseWaitingDialog();
                            }
                            if(checkTimeOut_timer != null){
                                checkTimeOut_timer.cancel();
                                checkTimeOut_timer = null;
                            }
                            // first is set again only by SendGetCheckFWCommand. Further
                            // IOTYPE_CHECK_FW_RESP replies to the same request therefore open
                            // no second dialog.
                            if(first){
                                first = false;
                                // Mode choice: byte 0 equal to 2 gives mode -1. Otherwise, mode 2
                                // is chosen when MainActivity.model is at least 131, byte 0 is not
                                // 0x10 and bytes 1 to 4 are each zero or negative; in every other
                                // case the tapped index is used. Bytes are signed, so 0x80 to 0xFF
                                // count as negative. Example: model 131 with payload {0,0,0,0,0}
                                // gives mode 2, while payload {0,1,0,0,0} after tapping index 1
                                // gives mode 1.
                                if(_payload[0] == 2){
                                    new FwUpdateDialogs(FwUpdateActivity.this,-1);
                                }else {
                                    if((MainActivity.model >= 131) && (_payload[0] != 0x10) && (_payload[1] <= 0 && _payload[2] <= 0 && _payload[3] <= 0 && _payload[4] <= 0)){
                                        new FwUpdateDialogs(FwUpdateActivity.this,2);
                                    }else{
                                        new FwUpdateDialogs(FwUpdateActivity.this,_Is_SDcard_Server[0]);
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            });
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    //region Callback
    private class CommandCallBack extends P2PTunnel.ICommandCallback
    {
        private FwUpdateActivity _FwUpdateActivity = null;
        public void OnData(int _cmd, int _ch, byte[] _payload)
        {
            if(_FwUpdateActivity != null) {
                _FwUpdateActivity.OnCommand(_cmd, _ch, _payload);
            }
        }
    }
    //endregion

}
