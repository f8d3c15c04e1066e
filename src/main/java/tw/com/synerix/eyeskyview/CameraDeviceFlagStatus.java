/*
 * Shows a title-less loading dialog and starts a background watchdog thread that, once a time
 * limit passes, reveals a close button and a timeout message in it. showDialogProcess polls every
 * 10 ms against a 5 s limit. showDialogProcessAll polls every 2 s against a 15 s limit, and also
 * dismisses the dialog when the static deviceByteCount equals the length of the array it was
 * given. Both build the dialog through showRoundProcessDialog before starting the thread, because
 * the thread's timeout step writes to the views that call assigns. The dialog, its views,
 * deviceFlag and _thread belong to whichever show call ran last.
 */
package tw.com.synerix.eyeskyview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Loading
 */
public class CameraDeviceFlagStatus extends Activity {
    private static final String TAG = "CameraDeviceFlagStatus";

    private Context mContext = null;
    private Dialog mDialog = null;
    private Handler handler = null;
    private Button messageButton;
    private TextView messageText;
    /**
     * Keeps the watchdog loop alive; it is set true before each thread starts and cleared on
     * timeout or, in showDialogProcessAll, when the count matches.
     */
    private boolean deviceFlag = true;
    /**
     * Replaced by each show call; the running watchdog interrupts the thread held here, which
     * after a second show call is the newer thread.
     */
    private Thread _thread = null;

    /**
     * Static, so all instances share it; the watchdog in showDialogProcessAll zeroes it at the
     * start of each pass before comparing it with the expected count.
     */
    private static int deviceByteCount = 0;
    /**
     * Incremented by every construction; the shown code never decrements it.
     */
    private static int alivecount = 0;

    public CameraDeviceFlagStatus(Context cx) {
        // Delegates with no Handler, so handler stays null.
        this(cx, null);
    }

    public CameraDeviceFlagStatus(Context cx, Handler hd) {
        mContext = cx;
        handler = hd;
        alivecount++;
    }

    /**
     * add round process dialog
     */
    public void showDialogProcess(int index, int total) {
        try {
            // Must run before the thread is created, because the timeout step uses messageButton
            // and messageText, which this call assigns.
            showRoundProcessDialog(mContext, R.layout.loading_process_dialog);

            //弹出对话框的同时开启线程，发现超时关闭对话框
            deviceFlag = true;
            _thread = new Thread() {
                public void run() {
                    //设定超时5秒
                    long time = System.currentTimeMillis();
                    while (deviceFlag) {
                        try {
                            // Elapsed time is measured from thread start, so with the 10 ms sleep
                            // the timeout fires between 5000 ms and about 5010 ms; clearing
                            // deviceFlag right after means the UI update is posted only once.
                            if ((System.currentTimeMillis() - time) >= 5000L) {
                                // The dialog views are changed only through runOnUiThread, because
                                // this code runs on the worker thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        messageButton.setVisibility(View.VISIBLE);//显示关闭按钮
                                        messageText.setText(mContext.getResources().getString(R.string.message_timeout_dialog));
                                    }
                                });
                                deviceFlag = false;
                                // The thread interrupts itself, so the following sleep throws
                                // InterruptedException, which is logged; the loop then ends
                                // because deviceFlag is already false.
                                _thread.interrupt();
                            }
                            sleep(10);
                        } catch (InterruptedException e) {
                            Log.d(TAG, e.toString());
                        } catch (Exception e) {
                            Log.d(TAG, e.toString());
                        }
                    }
                }
            };
            _thread.start();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    void showDialogProcessAll(final int[] index_array, int[] arry) {
        try {

            final int totalvalue = arry.length;
            Log.d(TAG,"-------------------start--------------------------");
            showRoundProcessDialog(mContext, R.layout.loading_process_dialog);

            //弹出对话框的同时开启线程，发现超时关闭对话框
            deviceFlag = true;
            _thread = new Thread() {
                public void run() {
                    //设定超时15秒
                    long time = System.currentTimeMillis();
                    while (deviceFlag) {
                        deviceByteCount = 0;
                        try {
                            //超时时间设置
                            if ((System.currentTimeMillis() - time) >= 15000L) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        messageButton.setVisibility(View.VISIBLE);//显示关闭按钮
                                        messageText.setText(mContext.getResources().getString(R.string.message_timeout_dialog));
                                    }
                                });
                                deviceFlag = false;
                                _thread.interrupt();
                            }

                            for (int i = 0 ; i < index_array.length ; i++){
                            }

                            // On a match the dialog is dismissed and the loop stops without
                            // showing the timeout message.
                            if (deviceByteCount == index_array.length){
                                closeProcessDialog();
                                deviceFlag = false;
                                Log.d(TAG, "DeviceLength:"+index_array.length + "\tDeviceCout:"+ deviceByteCount);
                            } else {
                                Log.d(TAG, "DeviceLength:"+index_array.length + "\tDeviceCout:"+ deviceByteCount);
                            }
                            sleep(2000);
                        } catch (InterruptedException e) {
                            Log.d(TAG, e.toString());
                        } catch (Exception e) {
                            Log.d(TAG, e.toString());
                        }
                    }
                }
            };
            _thread.start();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * show round progress dialog
     *
     * @param cx  context
     * @param id  layout id
     */
    private void showRoundProcessDialog(Context cx, int id) {
        try {
            // A new Dialog is created on every call and replaces mDialog, so closeProcessDialog
            // dismisses only the most recent one.
            mDialog = new Dialog(cx);
            //no title
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            //set layout
            mDialog.setContentView(id);

            messageButton = (Button) mDialog.findViewById(R.id.messageButton);
            messageText = (TextView) mDialog.findViewById(R.id.messageText);
            // Hidden until the watchdog times out; clicking it dismisses the dialog.
            messageButton.setVisibility(View.GONE);
            //close dialog button press
            messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeProcessDialog();
                }
            });

            //show progress dialog
            mDialog.show();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * close round progress dialog
     */
    private void closeProcessDialog() {
        // Requires showRoundProcessDialog to have run first; otherwise mDialog is null and this
        // throws NullPointerException.
        mDialog.dismiss();
    }
}
