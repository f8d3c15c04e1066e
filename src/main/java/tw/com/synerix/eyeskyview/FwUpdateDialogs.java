/*
 * Runs a firmware update inside a Dialog built on the given context. The starting mode comes from
 * FwUpdateActivity. OK in mode 0 or 1 switches to mode 3, which starts a poll thread and asks
 * MainActivity._Tunnel for update status; the JSON responses then drive the progress bar and
 * messages. A finished response or a raised _rebootFlag starts the reboot phase: a wait, a reboot
 * request and a 9-step countdown, ending in mode 4, whose OK ends the app through
 * FwUpdateActivity. Failure codes lead to mode 5. The progress state is static and shared with
 * FwUpdateActivity.
 */
package tw.com.synerix.eyeskyview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torsavio.cloud.AbstractObject;
import com.torsavio.cloud.Tools;

import org.json.JSONObject;

public class FwUpdateDialogs extends Activity {
    private String TAG = "FwUpdateDialogs";
    private Button btnCancel, btnOK;
    private TextView textTitle, textMessage1, textMessage2;
    private SeekBar seekBar;
    /**
     * Used only for string lookups; the dialog itself is built on the same context.
     */
    private Context _context;
    private Dialog mDialog;

    /**
     * Modes 0 and 1 equal the source index chosen in FwUpdateActivity. Modes -1 and 2 come from
     * its IOTYPE_CHECK_FW_RESP reply checks.
     */
    private static final int FW_UPGRADE_NO_SDCARD = -1;
    private static final int FW_UPGRADE_HAS_NEW_FW_FROM_SDCARD = 0;
    private static final int FW_UPGRADE_HAS_NEW_FW_FROM_SERVER = 1;
    private static final int FW_UPGRADE_IS_NEW_FW = 2;
    /**
     * Modes 3 to 5 are reached only through setDisplayMode calls made inside this class.
     */
    private static final int FW_UPGRADE_GO_UPDATE = 3;
    private static final int FW_UPGRADE_UPDATE_SUCCESS = 4;
    private static final int FW_UPGRADE_UPDATE_FAIL = 5;

    /**
     * The constructor's mode. During progress, a value above 0 shows the reported DownloadSchedule
     * percent, while 0 or below shows the stepped count from _SDCard_count. Of the modes that can
     * start the update, this means mode 1 shows the device's percent and mode 0 shows the count.
     */
    private static int _fromType;
    /**
     * The mode now shown. It is written inside the runnable that setDisplayMode posts, and it is
     * read by the OK handler.
     */
    private static int _displayMode;
    /**
     * Step for the counted progress. Each response shows the value times ten, with the value
     * capped at 10, and then adds 2. Responses one to seven therefore show 0%, 20%, 40%, 60%, 80%,
     * 100% and 100% again.
     */
    private static int _SDCard_count;
    /**
     * Seconds of the reboot countdown. It is reset to 0 in startProcess and raised only on the UI
     * thread.
     */
    private static int _count;
    /**
     * Set true by each new dialog, cleared when the update fails or the reboot phase starts. Once
     * it is cleared, progress responses are ignored and the poll loop ends.
     */
    public static boolean _updateFlag = true;
    /**
     * Set by FwUpdateActivity on an IOTYPE_DEVICE_NOTIFY and read by the poll thread.
     */
    public static boolean _rebootFlag;

    /**
     * type is the starting mode: -1, 0, 1 or 2, as chosen in FwUpdateActivity. Any exception while
     * the dialog is being built is logged, and the dialog is then never shown.
     */
    public FwUpdateDialogs(final Context context,int type) {
        try {
            Tools.Log.Print(2,"FwUpdateDialogs Start!");
            _fromType = type;
            // A new dialog starts a new update, whatever an earlier one in this process left.
            _updateFlag = true;
            _rebootFlag = false;
            _SDCard_count = 0;
            mDialog = new Dialog(context);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(R.layout.activity_fw_update_dialogs);
            // Touches outside the dialog do not close it.
            mDialog.setCanceledOnTouchOutside(false);
            btnCancel = (Button)mDialog.findViewById(R.id.btnCancel);
            btnOK = (Button)mDialog.findViewById(R.id.btnOK);
            textTitle = (TextView)mDialog.findViewById(R.id.textTitle);
            textMessage1 = (TextView)mDialog.findViewById(R.id.textMessage1);
            textMessage2 = (TextView)mDialog.findViewById(R.id.textMessage2);
            seekBar = (SeekBar)mDialog.findViewById(R.id.seekBar);

            textTitle.setText(context.getResources().getString(R.string.fwupdate_Title));
            _context = context;

            _displayMode = type;
            setDisplayMode(_displayMode);

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only dismisses the dialog. The button is hidden in every mode except 0 and
                    // 1, so it can only be used before any update request is sent.
                    mDialog.dismiss();
                }
            });
            // Acts on _displayMode, the mode currently shown. Mode 3 has no case because OK is
            // hidden during the update.
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (_displayMode){
                        case FW_UPGRADE_NO_SDCARD:{
                            mDialog.dismiss();
                        }
                        break;
                        case FW_UPGRADE_HAS_NEW_FW_FROM_SDCARD:
                        case FW_UPGRADE_HAS_NEW_FW_FROM_SERVER:{
                            setDisplayMode(FW_UPGRADE_GO_UPDATE);
                            // Both steps start on the click: the mode switch posts the view
                            // changes and starts the poll thread, and the status request goes out
                            // on its own thread.
                            setFwUpdateProgress();
                        }
                        break;
                        case FW_UPGRADE_IS_NEW_FW:{
                            mDialog.dismiss();
                        }
                        break;
                        case FW_UPGRADE_UPDATE_SUCCESS:{
                            mDialog.dismiss();
                            FwUpdateActivity.FWUpgrade_Success();
                        }
                        break;
                        case FW_UPGRADE_UPDATE_FAIL:{
                            mDialog.dismiss();
                            FwUpdateActivity.FWUpgrade_Fail();
                        }
                        break;
                    }
                }
            });
            mDialog.show();
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }

    }

    /**
     * Posts the change to the UI thread, so it may be called from worker threads. Visibility
     * changes carry over between modes: mode 3 hides OK and Cancel, and modes 4 and 5 show OK
     * again while keeping Cancel gone.
     */
    public void setDisplayMode(final int _value){
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _displayMode = _value;
                    switch (_value){
                        case FW_UPGRADE_NO_SDCARD:{
                            textMessage1.setText(_context.getResources().getString(R.string.sdcard_no));
                            textMessage2.setText("");
                            seekBar.setVisibility(View.INVISIBLE);
                            btnCancel.setVisibility(View.GONE);
                        }
                        break;
                        case FW_UPGRADE_HAS_NEW_FW_FROM_SDCARD:
                        case FW_UPGRADE_HAS_NEW_FW_FROM_SERVER:{
                            textMessage1.setText(_context.getResources().getString(R.string.fwupdate_upgrade_message));
                            textMessage2.setText("");
                            seekBar.setVisibility(View.INVISIBLE);
                        }
                        break;
                        case FW_UPGRADE_IS_NEW_FW:{
                            textMessage1.setText(_context.getResources().getString(R.string.fwupdate_already_message));
                            textMessage2.setText("");
                            seekBar.setVisibility(View.INVISIBLE);
                            btnCancel.setVisibility(View.GONE);
                        }
                        break;
                        case FW_UPGRADE_GO_UPDATE:{
                            textMessage1.setText(_context.getResources().getString(R.string.fwupdate_start_message));
                            textMessage2.setText("0%");
                            seekBar.setVisibility(View.VISIBLE);
                            btnOK.setVisibility(View.INVISIBLE);
                            btnCancel.setVisibility(View.INVISIBLE);
                            seekBar.setMax(100);
                            // Mode 3 is reached only from OK in mode 0 or 1, so each dialog starts
                            // one poll thread.
                            startCheckUpdateFlag();
                        }
                        break;
                        case FW_UPGRADE_UPDATE_SUCCESS:{
                            textMessage1.setText(_context.getResources().getString(R.string.FWUpgrade_Success));
                            textMessage2.setText("");
                            seekBar.setVisibility(View.INVISIBLE);
                            btnOK.setVisibility(View.VISIBLE);
                            btnCancel.setVisibility(View.GONE);
                        }
                        break;
                        case FW_UPGRADE_UPDATE_FAIL:{
                            textMessage1.setText(_context.getResources().getString(R.string.FWUpgrade_Fail));
                            textMessage2.setText("");
                            seekBar.setVisibility(View.INVISIBLE);
                            btnOK.setVisibility(View.VISIBLE);
                            btnCancel.setVisibility(View.GONE);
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
     * Sends the status request on a new thread. The callback's OnResults then runs for each
     * response passed back.
     */
    public void setFwUpdateProgress(){

        new Thread() {
            public void run() {
                MainActivity._Tunnel.setFwUpdateStatus((byte) 1, new AbstractObject.IFwUpdateCallback() {
                    @Override
                    protected void OnResults(JSONObject response) {
                        try {
                            Tools.Log.Print(2, TAG + " -> Receive -> IOTYPE_USER_IPCAM_SEND_FW_UPDATE_RESP !");
                            // After the reboot phase has started or the update has failed, late
                            // progress responses change nothing.
                            if(!_updateFlag){
                                return;
                            }
                            // These values are read only to be dropped. getInt throws
                            // JSONException when a key is missing or not a number; the catch below
                            // then logs it, and the whole response is dropped.
                            response.getInt("ServerDownload");
                            final int DownloadSchedule = response.getInt("DownloadSchedule");
                            final int  MD5Check = response.getInt("MD5Check");
                            response.getInt("UpdateTx");
                            response.getInt("UpdateCam_Number");
                            final int UpdateTxStatus = response.getInt("UpdateTxStatus");
                            final int RxTxUpdateFinish = response.getInt("RxTxUpdateFinish");

                            // JSON parsing stays where the callback runs; only the view updates
                            // are posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @SuppressLint("SetTextI18n")
                                @Override
                                public void run() {
                                    try {
                                        // Progress and messages change only while the response is
                                        // not marked finished. A finished response goes straight
                                        // to the reboot check below.
                                        if(RxTxUpdateFinish != 2) {
                                            if (_fromType > 0) {
                                                seekBar.setProgress(DownloadSchedule);
                                                textMessage2.setText(DownloadSchedule + "%");
                                            } else {
                                                if (_SDCard_count >= 10) {
                                                    _SDCard_count = 10;
                                                }
                                                seekBar.setProgress(_SDCard_count * 10);
                                                textMessage2.setText((_SDCard_count * 10) + "%");
                                            }
                                            _SDCard_count += 2;
                                            // The UpdateTxStatus switch runs after this one, so
                                            // when both match, its text wins. For example,
                                            // MD5Check 0x02 with UpdateTxStatus 0x02 leaves the
                                            // processing message shown.
                                            switch (MD5Check) {
                                                case 0x01: {
                                                    textMessage1.setText(_context.getResources().getString(R.string.fwupdate_flash_message));
                                                }
                                                break;
                                                case 0x02: {
                                                    textMessage1.setText(_context.getResources().getString(R.string.fwupdate_rx_success_message));
                                                }
                                                break;
                                                // 0xef in either field ends the update and moves to
                                                // the fail mode after a 2 s pause.
                                                case 0xef: {
                                                    textMessage1.setText(_context.getResources().getString(R.string.fwupdate_rx_fail_message));
                                                    endUpdateAsFailed();
                                                }
                                                break;
                                            }

                                            switch (UpdateTxStatus) {
                                                case 0x01: {
                                                    textMessage1.setText(_context.getResources().getString(R.string.fwupdate_tx_success_message));

                                                }
                                                break;
                                                case 0x02: {
                                                    textMessage1.setText(_context.getResources().getString(R.string.fwupdate_tx_processing_message));
                                                }
                                                break;
                                                case 0xef: {
                                                    textMessage1.setText(_context.getResources().getString(R.string.fwupdate_tx_fail_message));
                                                    endUpdateAsFailed();
                                                }
                                                break;
                                            }
                                        }

                                        // _updateFlag is tested here on the UI thread, as the poll
                                        // thread's posted check is, so the reboot phase starts
                                        // only once even if both see the finish.
                                        if(RxTxUpdateFinish == 2 && _updateFlag) {
                                            _updateFlag = false;
                                            startRX_Reboot();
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

                }, 30000);
            }
        }.start();
    }

    /**
     * Ends the update, so later responses and the poll loop stop, and moves to the fail mode after
     * a 2 s pause, waited on a worker thread so that the failure text is drawn.
     */
    private void endUpdateAsFailed(){
        _updateFlag = false;
        new Tools.SafeThread() {
            @Override
            public void Processor() {
                Sleep(2000);
                setDisplayMode(FW_UPGRADE_UPDATE_FAIL);
            }
        }.start();
    }

    /**
     * Reached on the UI thread, either from a finished response or from the poll thread's check.
     */
    private void startRX_Reboot(){
        try {
            // Cleared before the post, so that responses and the poll loop stop at once rather
            // than after the UI thread runs.
            _updateFlag = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textMessage1.setText(_context.getResources().getString(R.string.fwupdate_tx_wait_message));
                    // The wait and the reboot request run on a worker thread, so the wait message
                    // is drawn; the reboot message and the countdown follow on the UI thread.
                    new Tools.SafeThread() {
                        @Override
                        public void Processor() {
                            Sleep(1000);
                            MainActivity._Tunnel.GetFwUpdateReboot(3000);
                        }
                        @Override
                        public void PostProcessorUI() {
                            textMessage1.setText(_context.getResources().getString(R.string.fwupdate_tx_reboot_message));
                            // The bar is reset here; startProcess then sets its maximum to 10 for
                            // the countdown.
                            seekBar.setProgress(0);
                            startProcess();
                        }
                    }.start();
                }
            });
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Counts the reboot wait on a worker thread, sleeping 1 s per step and posting each increment
     * to the UI thread. The loop reads _count, which only those posts raise, so it ends once the
     * UI thread has counted to 9. That takes about 9 s and shows 9s out of 10 before the success
     * mode appears.
     */
    private void startProcess() {
        new Thread() {
            public void run() {
                try {
                    _count = 0;
                    seekBar.setMax(10);
                    while (_count < 9) {
                        try {
                            // An interrupt is only printed; the loop goes on with the next step.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void run() {
                                _count++;
                                seekBar.setProgress(_count);
                                textMessage2.setText(_count + "s");
                            }
                        });
                    }

                    // setDisplayMode posts its work to the UI thread, so it can be called from
                    // this worker thread.
                    setDisplayMode(FW_UPGRADE_UPDATE_SUCCESS);
                }catch (Exception e){
                    Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                }
            }
        }.start();
    }

    /**
     * Polls once a second while _updateFlag is true. When _rebootFlag is raised, the UI thread
     * starts the reboot phase unless a finished response already did; startRX_Reboot clears
     * _updateFlag, so the loop stops.
     */
    private void startCheckUpdateFlag(){
        // The thread ends once _updateFlag is false, whether the reboot phase or endUpdateAsFailed
        // cleared it.
        new Thread() {
            public void run() {
                try {
                    while (_updateFlag) {
                        if(_rebootFlag){
                            // Tested on the UI thread, as a finished response is, so the reboot
                            // phase starts only once.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(_updateFlag)
                                        startRX_Reboot();
                                }
                            });
                        }
                        try {
                            // Each pass waits 1 s whether or not the flag was raised, so a flag
                            // set in the meantime is seen within about a second.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }catch (Exception e){
                    Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                }
            }
        }.start();
    }

}
