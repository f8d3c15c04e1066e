/*
 * Runs the main screen of the camera viewer. It hosts a three-tab FragmentTabHost (live, event and
 * mode) and keeps the one selected camera's DeviceInfo, MetaClient.Client and P2PTunnel in static
 * fields that other classes and static helpers read through MainActivity. onCreate loads the saved
 * device list from a file under the app's files directory, builds the tabs, starts a 3-second
 * status refresh loop, and after 1.5 s creates a camera for the previously selected device.
 * InitCameraList and SetCurrentDevice pick a device from DatabaseManager and create it through
 * CameraSet. They then start its tunnel on a worker thread and wait up to 30 s, and on success
 * load the channel mapping, the SD card status and a one-time firmware check. Static helpers add,
 * update, remove and validate devices and show the password and name dialogs, and almost every
 * method catches all exceptions and passes them to Tools.ExceptionMsgPrintOut.
 */
package tw.com.synerix.eyeskyview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTabHost;

import com.google.firebase.FirebaseApp;
import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DatabaseManagerV1;
import com.torsavio.partial.DeviceInfo;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Most fields below are static, so one selected device, client, tunnel and set of open dialogs are
 * shared by the activity, its worker threads and any code that reaches them through MainActivity.
 */
@SuppressWarnings("FieldCanBeLocal")
public class MainActivity extends AppCompatActivity {

    /**
     * Both values are passed with the device file path to GCMReceiver.Init on a background thread
     * the first time onCreate resolves that path.
     */
    public static final String _tutkGCMSenderID="YOUR_GCM_SENDER_ID";
    public static final String _tutkGCMPackageName="YOUR_GCM_PACKAGE_NAME";

    public static boolean bShowmsg = true;
    /**
     * Firmware model number parsed in OnCommand from the device's model string; OnCommand compares
     * it with 131 to decide whether the update prompt needs a non-zero reply payload.
     */
    public static int model;
    public static final int _AppDebugVersion=1;

    /**
     * Assigned in onCreate. The static helpers use it as their Context and for getText, and
     * _ClientStatusChecker returns at once while it is null, so they all depend on onCreate having
     * run first.
     */
    public static MainActivity _this=null; //此物件是手機MainActivity
    /**
     * Client and tunnel of the selected device. SetCurrentDevice and Reconnectafterplayback assign
     * them from CameraSet, and DestroyAllConnection sets both to null.
     */
    public static MetaClient.Client _Client=null;
    public static P2PTunnel _Tunnel=null;
    /**
     * Selected device record from DatabaseManager; RefreshDeviceStatus falls back to the record at
     * index 0 when this is null and any device is stored.
     */
    public static DeviceInfo _Device = null; //此物件放Device資訊(攝影機資訊)  ID,帳號,密碼,暱稱
    /**
     * Set to 1 in onCreate and onStart, and to 0 in onStop and onDestroy.
     */
    public static int n_mainActivity_Status;
    /**
     * SetCurrentDevice and the password-reset OK button use this handler to run
     * _ClientStatusChecker 1 s later.
     */
    public static Handler _ClientStatusCheckHandler=new Handler();
    /**
     * Seven rows of eight bytes, zero-filled in onCreate.
     */
    public static byte[][] weeklyarray;
    /**
     * One status pass. When the network is gone while a tunnel exists, it drops every connection
     * and closes any waiting dialog. While the tunnel is still being created it stops there, and
     * otherwise it ends with RefreshDeviceStatus.
     */
    public static Runnable _ClientStatusChecker=new Runnable() {
        @Override
        public void run() {
            try {
            if(_this==null)
                return;

            Tools.IsNetworkAvailable(_this.getApplicationContext());
            boolean bHasNet=_this.IsNetworkEnable();

            // A tunnel without network is torn down, so the next InitCameraList starts from empty
            // client, tunnel and device fields.
            if(bHasNet==false && _Tunnel!=null )
            {
                if(!bHasNet) {
                    _this.DestroyAllConnection();
                    if(Tools.IsWaitingDialogVisible())
                        Tools.CloseWaitingDialog();
                }

                if(bHasNet) {
                    if(_TabHost==null)
                        _this.SetupView();
                    _this.InitCameraList(true);
                }
            }
            // While the tunnel is still being created, this pass does not refresh the title or
            // buttons.
            if(_Tunnel!=null&&_Tunnel.IsCreating())
                return;

            _this.RefreshDeviceStatus();
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    };
    /**
     * Forwards tunnel command replies to OnCommand. Its activity link is set in onStart, so
     * replies that arrive before onStart are dropped.
     */
    private CommandCallBack _CommandCallback=new CommandCallBack();
    /**
     * Holds the first Menu passed to onCreateOptionsMenu; later inflations do not replace it.
     */
    private static Menu _MainMenu=null;
    /**
     * Each dialog field is non-null while that dialog is open. The show methods check these fields
     * and return early, so only one dialog of each kind is open at a time.
     */
    private static AlertDialog _PasswordModifyDlg=null;
    private static AlertDialog _RemoveDeviceDlg=null;
    /**
     * Full-screen render view, hidden in portrait and sized to the whole display in landscape by
     * onConfigurationChanged.
     */
    public static ImageView _renderFullScreen=null;

    // Save Device Information;
    public static String _DeviceInfoFile="DevInfo.dat";
    /**
     * DCIM/EyeSkyView under public external storage; onCreate creates the folder.
     */
    public static String _SaveImageDir= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()+"/EyeSkyView";

    /**
     * Request code for DeviceListActivity; onActivityResult has an empty body, so the result is
     * not processed here.
     */
    private static final int REQUEST_ADD_DEVICE = 0;
    public static final int SET_VIDEO_QUELITY_REQUEST = 110;
    /**
     * Recomputed on the UI thread by RefreshDeviceStatus. It is true only when a tunnel exists,
     * channel 0 of that tunnel is connected and the network is available.
     */
    public static boolean _IsDeviceConnected=false;
    /**
     * Fixed feature switches for the setup pages; being final constants, they cannot change while
     * the app runs.
     */
    public static final boolean _IsEventSetupEnable=true;
    public static final boolean _IsDeviceInfoEnable=true;
    public static final boolean _IsDeviceSetupEnable=false;
    public static final boolean _IsTPSNSetupEnable=true;
    public static final boolean _IsRecordSetupEnable=true;
    public static final boolean _IsCameraSetupEnable=true;
    public static final boolean _IsTimeZoneSetupEnable=true;
    public static final boolean _IsVideoEnvEnable=true;
    public static final boolean _IsVideoFlipSetupEnable=true;
    public static final boolean _IsVideoQulitySetupEnable=true;
    public static final boolean _IsWifiSetupEnable=false;
    public static final boolean _IsRecordingSetupEnable=true;
    /**
     * The connect loops stop waiting once the tunnel reports this many connections, and
     * RefreshDeviceStatus hides the Add button once LiveFragment has this many enabled cameras.
     */
    public static final int CAMERA_MAX_LIMITS=4;

    /**
     * Null until IntitFragmentTab stores it; SetupView treats a non-null value as a sign that the
     * views are already built.
     */
    private static FragmentTabHost _TabHost=null;
    /**
     * Last SD card status JSON handed to SDcardStatusHandler.
     */
    public static JSONObject _CurrSDcardStatus=null;
    public static Handler SDcardStatusHandler=null;
    /**
     * Non-null while an SD card warning is showing; the handler ignores new statuses until the
     * dismiss listener clears this field.
     */
    public AlertDialog SDcardAlertDlg=null;
    public Toolbar _Toolbar=null;
    public int _DebugLoggerEnableTick=0;

    /**
     * One-byte payload for the firmware check request, allocated in onCreate before any check can
     * be sent.
     */
    private byte[] _Is_SDcard_Server=null;
    private Timer checkTimeOut_timer=null;
    /**
     * Starts true and is cleared the first time a connection succeeds, which limits the firmware
     * check to one per activity instance.
     */
    private boolean  isFwVersion=true;
    /**
     * Device info JSON fetched once by getDevicInfo after a successful connect; OnCommand reads
     * its "model" value.
     */
    private JSONObject _DeviceData=null;
    public boolean isReconnectOnce=false;
    /**
     * Prepares the screen and starts the background work in this order: window flags, _this,
     * Firebase, folders, device data, views, the SD card handler, the 3 s status loop, and a
     * one-shot timer that creates the saved camera.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);

        setContentView(R.layout.main2);
        Tools.EnableUncaughtExceptionHandler(this);

        Tools.Log.Print(3, "MainActivity onCreate");

        // The window goes full screen and keeps the display on for as long as this activity is
        // visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // _this must be set before SetupView, because SetupView runs _ClientStatusChecker, which
        // does nothing while _this is null, and because TabInfo builds its titles through _this.
        _this = this;
        n_mainActivity_Status=1;
        _Is_SDcard_Server=new byte[1];
        FirebaseApp.initializeApp(_this);


        // mkdirs also returns false when the folder already exists; the result is not checked.
        File dirs = new File(_SaveImageDir);
        dirs.mkdirs();

        ContextWrapper cw = new ContextWrapper(this);
        String path = cw.getFilesDir().getAbsolutePath();
        // _DeviceInfoFile is static, so the contains check stops the path from being prefixed
        // twice when onCreate runs again in the same process. For example, "DevInfo.dat" becomes
        // "<filesDir>/DevInfo.dat" once, and the load and GCM setup inside this block run only on
        // that first pass.
        if (!_DeviceInfoFile.contains(path)) {
            _DeviceInfoFile = path + "/"+_DeviceInfoFile;
            // Load Data
            if (!DatabaseManager.LoadData(_DeviceInfoFile)) {
                // When the file cannot be loaded, the records are read through DatabaseManagerV1
                // and saved to the file, so the next start can load them from the file.
                DatabaseManagerV1 dbv1 = new DatabaseManagerV1(this);
                DatabaseManager.LoadData(dbv1, false);
                DatabaseManager.SaveData(_DeviceInfoFile);
            }



            // GCM registration runs on its own thread, so onCreate does not wait for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Tools.Log.Print(3,"Try Registry GCM service");
                    GCMReceiver.Init(_this, _tutkGCMSenderID, _tutkGCMPackageName, _DeviceInfoFile);
                }
            }).start();
        }
            // SetupView returns at once if the tab host already exists.
            SetupView();
            weeklyarray =  new byte[7][8];
            for(int i=0;i<7;i++)
                for(int j=0;j<8;j++)
                {
                    weeklyarray[i][j]=0;
                }

        // The handler is created on the main thread, so handleMessage and the dialogs it builds
        // run there. SetCurrentDevice posts GetSDcardStatus results to it from a worker thread.
        SDcardStatusHandler=new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                try
                {
                    // Only one SD card warning is shown at a time; statuses that arrive while it
                    // is open are dropped without being stored.
                    if(SDcardAlertDlg!=null)
                        return;

                    // A status that arrives after the connection was torn down is ignored.
                    if(_Tunnel==null) {
                        return;
                    }
                    // The sender reads the status on a worker thread and hands it over here.
                    _CurrSDcardStatus = (JSONObject)msg.obj;
                    if(_CurrSDcardStatus!=null) {
                        // The live tab is redrawn with the new status before any warning is
                        // chosen.
                        LiveFragment.RefreshUI();

                        ImageView tab1img = (ImageView)_TabHost.getTabWidget().getChildAt(1).findViewById(R.id.ivImg); //錄影檔icon
                        AlertDialog.Builder builder =null;

                        // An Sdcard_status of 1 selects no message. The values 0 (no card), 2
                        // (failure) and 3 (full) each select their own message, and any other
                        // value leaves builder null.
                        if(Integer.parseInt(_CurrSDcardStatus.optString("Sdcard_status",""))!=1)
                        {
                            if(Integer.parseInt(_CurrSDcardStatus.optString("Sdcard_status",""))==0) {
                                builder = new AlertDialog.Builder(new ContextThemeWrapper(_this,R.style.HoloAlertDialog));
                               builder.setMessage(R.string.sdcard_no);
                            }
                            else if(Integer.parseInt(_CurrSDcardStatus.optString("Sdcard_status",""))==2) { //status2
                                builder = new AlertDialog.Builder(new ContextThemeWrapper(_this,R.style.HoloAlertDialog));
                                builder.setMessage(R.string.sdcard_fail);
                            }
                            else if(Integer.parseInt(_CurrSDcardStatus.optString("Sdcard_status",""))==3) { //sdcard full
                                builder = new AlertDialog.Builder(new ContextThemeWrapper(_this,R.style.HoloAlertDialog));
                                builder.setMessage(R.string.sdcard_full);
                            }
                        }

                        // This check runs after the status checks, so a manual-format flag of 1
                        // replaces whatever message was chosen above.
                        if(Integer.parseInt(_CurrSDcardStatus.optString("SdcardNeedManualFormat",""))==1) {
                            builder = new AlertDialog.Builder(new ContextThemeWrapper(_this,R.style.HoloAlertDialog));
                            builder.setMessage(R.string.sdcard_needformat);
                        }

                        if(builder!=null)
                        {
                            builder.setTitle(R.string.tips_warning);
                            builder.setCancelable(true);
                            // Every message uses the same OK action, a SetFormatStorage(0, 1,
                            // 3000) call on the tunnel, followed by dismiss.
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    _Tunnel.SetFormatStorage(0, 1, 3000);
                                    dialog.dismiss();
                                }
                            });
                            // Clearing the field on dismiss lets the next status message open a
                            // new warning.
                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface weatherDialog) {
                                    SDcardAlertDlg = null;
                                }
                            });
                            builder.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            SDcardAlertDlg = builder.create();
                            SDcardAlertDlg.show();
                        }
                    }
                }
                catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
            }
        };
             // RefreshDeviceStatus posts its work to the UI thread, so this thread only sleeps and
             // schedules. The loop ends after the activity is destroyed, when isDestroyed turns
             // true.
             new Thread(new Runnable() {
            @Override
            public void run() {
                // Refreshes status every 3 s until this activity is destroyed.
                while (!MainActivity.this.isDestroyed()) {
                    try {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        RefreshDeviceStatus();
                    }
                    catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
                }
            }
        }).start();


            // After 1.5 s, CreateCamera(info, false) is called for every stored device. That call
            // returns false for any UID other than the previously selected one, so only the saved
            // selection gets a camera. The timer then cancels itself, so the task runs once.
            final Timer timer = new Timer();
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    for(int i=0;i<DatabaseManager.DataCount();i++)
                    {
                        DeviceInfo info=(DeviceInfo)DatabaseManager.Get(i);
                        CreateCamera(info,false);
                    }
                    timer.cancel();
                }
            };
            timer.schedule(tt,1500);
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
    }

	/**
	 * Dismisses a password dialog left from before and, when the network is up, rebuilds the
	 * camera list.
	 */
	@Override
    protected void onResume()
    {
        try {
            super.onResume();
            // Dismissing and clearing the field lets ResetPassword open a new dialog later,
            // because ResetPassword returns early while the field is set.
            if(_PasswordModifyDlg!=null)
                _PasswordModifyDlg.dismiss();
            _PasswordModifyDlg=null;
            // The list is rebuilt only with network, and only when there is no tunnel or
            // LiveFragment reports no enabled camera. The rebuild is delayed 500 ms through a
            // handler on the main thread.
            if(IsNetworkEnable()) {
                Tools.Log.Print(2, "Enable Camera Count : " + LiveFragment._EnableCameraCount);
                if (_Tunnel == null || LiveFragment._EnableCameraCount <= 0)
                {
                    Tools.Log.Print(2, "Enable Camera Count : " + LiveFragment._EnableCameraCount);
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InitCameraList(true);
                        }
                    }, 500);
                }
            }
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
    }

    /**
     * Links the command callback to this instance before any firmware reply can be handled.
     */
    @Override
    protected void onStart() {
        try{
            super.onStart();
            _CommandCallback._MainActivity=this;
            n_mainActivity_Status = 1;
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
    }

    @Override
    protected void onPause() {
        try{
            super.onPause();
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
    }


    @Override
    protected void onStop() {
        try{
            super.onStop();
        n_mainActivity_Status = 0;
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
    }

    /**
     * After super.onDestroy, isDestroyed turns true, which also ends the 3 s status loop thread
     * started in onCreate.
     */
    @Override
    protected void onDestroy() {
        try{
            super.onDestroy();
            n_mainActivity_Status = 0;
            DestroyAllConnection();
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
    }

    /**
     * Results from DeviceListActivity and SET_VIDEO_QUELITY_REQUEST are not handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

	/**
	 * Saves the snapshot on a new thread, because block is false.
	 */
	public void UpdateSnapshot(int iChannelIndex,Bitmap original) {

        try {
            UpdateSnapshot(iChannelIndex, original, false);
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
    }

    /**
     * Uses the given bitmap, or the client's current snapshot for the channel when none is given,
     * and saves a copy of it on the selected device. It returns without effect when there is no
     * client, when the channel is negative, or when no bitmap of positive width is found.
     */
    public void UpdateSnapshot(int iChannelIndex,Bitmap original,boolean block) {
        try {
            if(_Client == null)

			return;
            if(iChannelIndex<0)
			 return;

		if(original == null)
			original =_Client.GetSnapshot(iChannelIndex);

		if(original != null && original.getWidth()>0)
		{
			Tools.Log.Print(2, "UpdateSnapshot : " + _Device.UID+"/"+iChannelIndex+" --> " + original.getWidth() + "x"+original.getHeight());
			// Bitmap.copy makes a new mutable bitmap with the same config, so later changes to the
			// source bitmap do not reach the stored snapshot.
			_Device.Snapshots[iChannelIndex] = original.copy(original.getConfig(), true);
			// UpdateDevice validates the record first. An invalid record shows an alert and is not
			// saved, and block decides whether the save runs on this thread.
			UpdateDevice(_Device, block);
		}
     } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }

    }

    /**
     * Closes the client and resets resources only when a client exists, then clears the device,
     * client and tunnel fields in every case.
     */
    public void DestroyAllConnection() {
        try {

        if(_Client!=null)
		{
            _Client.Close();
            // ResetSystemResources acts only while _Tunnel is non-null, so it has to run before
            // _Tunnel is cleared below.
            ResetSystemResources();
		}
		_Device=null;
		_Client=null;
		_Tunnel=null;
            }catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
    }

    /**
     * Shows a closing dialog, then tears everything down on a Tools.SafeThread and ends the
     * process. The cleanup steps run only when the network is up and a device is connected; finish
     * and System.exit run in every case.
     */
    public void ExitThisPage() {
        try{
        synchronized(this) {
            Tools.Log.Print(3, "Try to exit APP");
            Tools.ShowWaitingDialog(this, "", getString(R.string.close));
            new Tools.SafeThread(this, new Object().getClass().getName()) {
                public void Processor() {
                    // A stream is stopped only when LiveFragment exists and reports a playing
                    // channel, meaning _PlayingCH is 0 or more.
                    if (IsNetworkEnable() && _IsDeviceConnected) {
                        if (LiveFragment._this != null && LiveFragment._this._PlayingCH >= 0) {
                            // block is true here, so the snapshot is written to the device file
                            // before the process exits below.
                            UpdateSnapshot(LiveFragment._this._PlayingCH, null, true);
                            _Client.StopStream(LiveFragment._this._PlayingCH);
                        }

                        P2PTunnel.StopAllConnection();
                        DestroyAllConnection();
                        CameraSet.Finish();
                        Tools.Log.Print(3, "Release all devices");
                    }
                    MainActivity.this.finish();
                    Tools.Log.Print(3, "Exit APP");
                    // System.exit ends the whole process, so none of the static state above
                    // survives to the next launch.
                    System.exit(0);
                }
            }.start();
        } } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object().getClass()); }
    }

    /**
     * Gives code that starts without onCreate the same absolute device file path. The contains
     * check leaves an already prefixed path unchanged, so repeated calls give the same result.
     */
    public static void InitDeviceIfoFileName(Context _context) {
        try {
        // Save Device Information;
        ContextWrapper cw = new ContextWrapper(_context);
        String path = cw.getFilesDir().getAbsolutePath();
        if (!_DeviceInfoFile.contains(path))
            _DeviceInfoFile = path + "/"+_DeviceInfoFile;
          } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object().getClass()); }
    }

    /**
     * Looks up the device for the UID on channel 0 and logs its nickname with the parameters.
     */
    public void onDeviceTrigger(String _UID,String MsgID,String _Params) {
        try {
            DeviceInfo _info=DatabaseManager.Get(_UID,0);
            Tools.Log.Print(2,"DeviceTrigger : "+_info.NickName+" --> "+_Params);

        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object().getClass()); }
    }

    /**
     * Switches between the portrait layout and the full-screen render view. The display is treated
     * as landscape when it is wider than it is tall.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
        super.onConfigurationChanged(newConfig);

        DisplayMetrics metrics = new DisplayMetrics(); //螢幕資訊
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if(metrics.widthPixels<0||metrics.heightPixels<0)
            return;

            boolean bRotate = false;
            // For example, a 1920x1080 display gives bRotate true, and a 1080x1920 display gives
            // false.
            if(metrics.widthPixels>metrics.heightPixels) //判斷是否旋轉螢幕
                bRotate=true;
        if(_TabHost==null)
            return;
        // When LiveFragment reports that the render size was not reset, the current layout is
        // kept.
        if(!LiveFragment.ResetRenderSize(bRotate))
            return;

            if (!bRotate) {
                getSupportActionBar().show();
                _TabHost.setVisibility(View.VISIBLE);
                _Toolbar.setVisibility(View.VISIBLE);
            _renderFullScreen.setVisibility(View.GONE);
            }
            else {// LandScrape Mode
                // In landscape the toolbar, action bar and tabs are hidden, and the render view is
                // cleared to black and sized to the full display, for example 1920x1080.
                getSupportActionBar().hide();
                _TabHost.setVisibility(View.GONE);
                _Toolbar.setVisibility(View.GONE);
                _renderFullScreen.setVisibility(View.VISIBLE);
                _renderFullScreen.setImageBitmap(null);
                _renderFullScreen.setBackgroundColor(Color.BLACK);
                _renderFullScreen.setLayoutParams(new LinearLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels));
            _renderFullScreen.requestLayout();
            }
            Tools.Log.Print(2,"ResetLayout : "+metrics.widthPixels+"x"+metrics.heightPixels);
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
    }

    /**
     * Builds the views once. The _TabHost check makes later calls, including the one from
     * onCreate, return at once.
     */
    private void SetupView(){
        try {
            if (_TabHost != null)
                return;

            _renderFullScreen=(ImageView)findViewById(R.id.renderFullScreen);
            _renderFullScreen.setVisibility(View.GONE);

            _Toolbar=(Toolbar)findViewById(R.id.mainToolbar);
            _Toolbar.setNavigationIcon(R.drawable.ic_launcher);
            // Runs one status pass right away, before the toolbar becomes the action bar; with no
            // tunnel yet, the pass ends in RefreshDeviceStatus.
            _ClientStatusChecker.run();
            setSupportActionBar(_Toolbar);
        IntitFragmentTab(); //一開始啟動App時，需要有三個fragment(live,event,mode)    
       
   } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); } 
   }
    /**
     * Back returns to the first tab from any other tab. On the first tab, or when there is no tab
     * host, it asks before exiting through ExitThisPage.
     */
    @Override
    public void onBackPressed() {
        try {
        if (_TabHost != null && _TabHost.getCurrentTab() != 0)
            SetCurrentTab(0);
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(_this);
            builder.setMessage(_this.getText(R.string.dialog_Exit));
            builder.setPositiveButton(_this.getText(R.string.btnExit), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ExitThisPage();
                }
            });

            builder.setNegativeButton(_this.getText(R.string.btnCancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();

            // For these five locales the dialog button text is set to size 10.
            String lan = Tools.GetLocaleLanguage();
            if (lan.equals("de-DE") || lan.equals("es-ES")
                    || lan.equals("fr-FR") || lan.equals("it-IT")
                    || lan.equals("ja-JP")) {
                Button btn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (btn != null)
                    btn.setTextSize(10);
                btn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (btn != null)
                    btn.setTextSize(10);
            }
        }
            } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
    }

    /**
     * True when Tools.IsNetworkAvailable returns a non-null result for the app context; any
     * exception, including a null _this, gives false.
     */
    public boolean IsNetworkEnable() {
        try {
	    return Tools.IsNetworkAvailable(_this.getApplicationContext())!=null;
    } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); } return false; }

    /**
     * Returns false as soon as any tunnel in CameraSet is connected on channel 0. Null tunnels are
     * skipped, an empty set gives true, and an exception gives false.
     */
    private static  boolean IsAllDeviceDisconnected() {
        try {
        for(int i=0;i<CameraSet.GetClientSize();i++)
        {
            P2PTunnel _tunnel=CameraSet.GetTunnel(i);
            if(_tunnel==null)
                continue;
            if(_tunnel.IsConnected(0))
                return false;
        }
        return true;
            } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); } return false;
    }

    /**
     * Rebuilds the connection to the selected device. It returns without effect when there is no
     * network or the tunnel is still being created. Otherwise it shows the connecting dialog and
     * picks the device, then creates its camera on a worker thread and selects it when any client
     * exists. bForce also switches back to the first tab.
     */
    public void InitCameraList(boolean bForce) {
    try {
        // The lock on _this covers only these checks, so two callers can both pass them before
        // either creates a tunnel.
        synchronized (_this) {
            Tools.Log.Print(2, "Enter InitCameraList");
            if(!IsNetworkEnable()) {
                return;
            }

            if (_Tunnel != null && _Tunnel.IsCreating())
			return;
        }
        Tools.Log.Print(2, "Start InitCameraList");

        Tools.ShowWaitingDialog(_this, "", _this.getString(R.string.connstus_connecting)); //跳出等待畫面，連接中
        RefreshOptionsItems();

        if (DatabaseManager.DataCount() > 0) {
            // A non-empty saved UID is looked up first. An empty one, or a UID that is no longer
            // stored, falls back to the first record.
            if ((DatabaseManager._SystemInfo._PrevSelectedDevice.length() > 0))
                _Device = DatabaseManager.Get(DatabaseManager._SystemInfo._PrevSelectedDevice, 0);
            if (_Device == null) //攝影機資訊(ID,名稱,帳號,密碼)
                _Device = (DeviceInfo) DatabaseManager.Get(0);
            // Any CameraSet entry for this UID is removed before the worker creates the camera
            // again.
            CameraSet.Remove(_Device.UID, -1);
            RefreshDeviceStatus();
            Tools.Log.Print(2, "Init camera : " + _Device.UID + "/" + _Device.View_Account);


            LiveFragment.ClearCameraList();
            // Without bForce, for example when called from AddDevice or the password reset, the
            // current tab is kept.
            if (_TabHost.getCurrentTab() != 0&&bForce)
                SetCurrentTab(0);

            SetCurrentDevice(null);
            // CreateCamera runs with skipParing true, which skips the selected-device check and
            // the push interval update.
            new Tools.SafeThread(_this, (new Object() {
            }.getClass()).getName()) {
                public void Processor() {
                   CreateCamera(_Device,true);
                }

                public void PostProcessor() {
                    Tools.Log.Print(2, "Refresh camera : " + _Device.UID);
                    Tools.ShowWaitingDialog(MainActivity._this, "", _this.getString(R.string.connstus_connecting), false);


                    // SetCurrentDevice runs only when CameraSet now holds at least one client;
                    // otherwise the connecting dialog stays as it was shown just above.
                    if (CameraSet.GetClientSize() > 0)
                        MainActivity.this.SetCurrentDevice(_Device);
                }
            }.start();
        } else {
            // With no stored device, the dialog shown above is closed again.
            Tools.CloseWaitingDialog();
            Tools.Log.Print(2, "InitCameraList : No Device");
        }
            } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
    }
    /**
     * Receives tunnel command replies through CommandCallBack and handles them on the UI thread.
     */
    private void OnCommand(final int _cmd, int _ch, final byte[] _payload) {
        try {
        Log.i("dddddddd",_cmd+"/4139/"+(_DeviceData==null?"":_DeviceData.optString("model","")));

        Tools.runOnUiThreadSafe(_this, new Runnable() {
            @Override
            public void run() {
                // Only IOTYPE_CHECK_FW_RESP is handled. Any other command id passes through
                // without effect.
                if (_cmd == P2PCommand.IOTYPE_CHECK_FW_RESP) {
                    if (Tools.IsWaitingDialogVisible())
                        Tools.CloseWaitingDialog();

                    if(_DeviceData!=null)
                    {
                        String _model=_DeviceData.optString("model","");
                        // For the example model "IPC-H07-V0107-BR" noted in getDevicInfo, this
                        // keeps "V0107-BR". The substring below then takes the four characters
                        // after the V, "0107", for SPUtils.getNum.
                        _model=_model.substring(_model.indexOf("V")); //find device V0127

                        if(_model!=null)
                        {
                             model =Integer.parseInt(SPUtils.getNum(_model.substring(1,5)));//V0107
                        }
                    }
                    Log.i("ddd", model+"");
                    // The prompt appears for any model below 131, and for 131 and above only when
                    // one of payload bytes 1 to 4 is non-zero. For example, model 140 with bytes 1
                    // to 4 all zero gets no prompt, while model 120 always gets it.
                    if((model>=131&&(_payload[1]>0||_payload[2]>0||_payload[3]>0||_payload[4]>0))||model<131){
                    new AlertDialog.Builder(MainActivity.this).setMessage(getString(R.string.fwupdate_upgrade_message))
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                           // OK opens FwUpdateActivity; Cancel only closes the dialog, and the
                           // dialog cannot be cancelled by touching outside it or by back.
                           FwUpdateActivity.startAct(MainActivity.this,true);//轉到韌體判斷判面
                        }
                    }).setCancelable(false).create().show();}
                    // The callback is removed once the reply has been handled, so the prompt does not
                    // repeat in this session.
                    _Tunnel.SetGetCommandCallback(null);
                    _Tunnel.StopAllCommandCallback();
                }
            }
        });
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
    }

    /**
     * Fetches the device info on channel 0 with a 3000 timeout, only while none is stored, so the
     * first successful connect fixes the value for the rest of this activity.
     */
    private void getDevicInfo(){
        if(_DeviceData==null)
        {
            _DeviceData = _Tunnel.GetDeviceInfo(0, 3000);//會有攝影機編號和模組      "model":"IPC-H07-V0107-BR"
        }
    }

    /**
     * Sends IOTYPE_CHECK_FW_REQ on channel 0. The reply reaches OnCommand only if _CommandCallback
     * is registered on the tunnel beforehand.
     */
    private void sendGetCheckFWCommand(){
        try {
            // The single payload byte is set to 1 before the check is sent.
            _Is_SDcard_Server[0] = 1;
            _Tunnel.SendCommand(0, P2PCommand.IOTYPE_CHECK_FW_REQ, _Is_SDcard_Server, 2);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
        }
    }

    /**
     * Creates one tab per title, pairing titles, fragment classes and icons by the same index, and
     * calls UpdateTab on every tab change.
     */
    public void IntitFragmentTab() {
        try {
            // This is the first use of TabInfo, so its static titles are resolved here through
            // _this.
            String tabsTitle[] = TabInfo.getTabsTitle(); //3個fragment
            _TabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
            _TabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
            _TabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    try {
                        UpdateTab();
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }
                }
            });
            for (int i = 0; i < tabsTitle.length; i++) { //設定icon
                TabHost.TabSpec tab = _TabHost.newTabSpec(tabsTitle[i]).setIndicator(GetTabView(i));
                _TabHost.addTab(tab, TabInfo.getTabsFragments()[i], null);
            }
            _TabHost.setEnabled(true);
            // Colors the first tab's icon and title before any tab change has fired.
            UpdateTab(); //設定icon圖裝的顏色
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Posts a UI-thread update of the connection flag, the action bar title and the live tab's Add
     * and Reconnect buttons. The returned value is read right after posting, so it may still hold
     * the result of an earlier refresh.
     */
    private boolean RefreshDeviceStatus()
    {
        try {
            Tools.runOnUiThreadSafe(_this, new Runnable() {
                @Override
                public void run() {
                    try {
                        // The flag is true only when a tunnel exists and channel 0 is connected,
                        // and it is then forced to false when the network is unavailable.
                        _IsDeviceConnected = _Tunnel == null ? false : _Tunnel.IsConnected(0);
                        _IsDeviceConnected = IsNetworkEnable() ? _IsDeviceConnected : false;

                        ActionBar actionBar = _this.getSupportActionBar();
                        if (DatabaseManager.DataCount() > 0) {
                            if (_Device == null)
                                _Device = (DeviceInfo) DatabaseManager.Get(0);
                        }
                        if (_Device != null) {
                            // The status starts as disconnected and is replaced by
                            // GetConnectStatus only when a tunnel exists.
                            _Device.Status = getString(R.string.disconnect);
                            if (_Tunnel != null)
                                _Device.Status = GetConnectStatus(_Tunnel, _Device.ChannelIndex);

                            // A wrong-password status opens ResetPassword, which returns early
                            // while its dialog is already open, so repeated refreshes do not stack
                            // dialogs.
                            if (_Device.Status.equals(_this.getText(R.string.connstus_wrong_password).toString()))
                                ResetPassword();

                            if (actionBar != null) {
                                // Nicknames longer than 12 characters are cut. For example, "Front
                                // Door Camera" shows as "   Front Door C.../" followed by the
                                // status.
                                if (_Device.NickName.length() > 12)
                                    actionBar.setTitle("   " + _Device.NickName.substring(0, 12) + "..." + "/" + _Device.Status);
                                else
                                    actionBar.setTitle("   " + _Device.NickName + "/" + _Device.Status);
                                if (LiveFragment._this!=null){
                                    View v = LiveFragment._this.getActivity().findViewById(R.id.controlButtonLayout);
                                    Button connect=(Button)LiveFragment._this.getActivity().findViewById(R.id.btnReconnect);
                                    Button add =(Button)LiveFragment._this.getActivity().findViewById(R.id.btnAdd);
                                    if(v!=null)
                                    {
                                        LiveFragment.RefreshUI();
                                        boolean IsHideAddButton = true;
                                        // Add is shown only when fewer than four cameras are
                                        // enabled, the device is connected and at least one device
                                        // is stored.
                                        if (LiveFragment._EnableCameraCount < CAMERA_MAX_LIMITS && _IsDeviceConnected && DatabaseManager.DataCount() > 0)
                                            IsHideAddButton = false;
                                        boolean IsLeftConnectButton = true;
                                        // Reconnect is shown only when the device is not connected
                                        // and at least one device is stored.
                                        if (!_IsDeviceConnected && DatabaseManager.DataCount() > 0)
                                            IsLeftConnectButton = false;
                                        add.setVisibility(IsHideAddButton?View.GONE:View.VISIBLE);
                                        connect.setVisibility(IsLeftConnectButton?View.GONE:View.VISIBLE);

                                        // The control row is hidden when both buttons are hidden.
                                        v.setVisibility(add.getVisibility()==View.VISIBLE||connect.getVisibility()==View.VISIBLE?View.VISIBLE:View.GONE);
                                    }
                                    // This runs after the block above. A connected device with no
                                    // enabled camera still shows Reconnect and a disconnected
                                    // title, which overrides the settings above.
                                    if (_IsDeviceConnected&&LiveFragment._EnableCameraCount == 0) {
                                        connect.setVisibility(View.VISIBLE);
                                        add.setVisibility(View.GONE);
                                        actionBar.setTitle("   " + _Device.NickName + "/" + getString(R.string.connstus_disconnect));
                                    }
                                }
                            }
                        } else {
                            if (actionBar != null)
                                actionBar.setTitle("  " + getString(R.string.no_device));
                        }
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }
                }
            });

            return _IsDeviceConnected;
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); } return false;
    }

    /**
     * Validates the record and then saves it through DatabaseManager.Update and SaveData. The save
     * runs on the calling thread when block is true and on a new thread otherwise.
     */
    public static boolean UpdateDevice(final DeviceInfo _info,boolean block) {
        try {
        Tools.Log.Print(2, "Start UpdateDevice : "+_info.UID);
        // Each later failing check overwrites ErrMsg, so only the last failure is shown. For
        // example, an empty UID also fails the length-20 check and shows the character-count
        // message, and an empty password message replaces all the others.
        String ErrMsg = "";
        //Validation or DB Save
        if(_info.UID.length() == 0) {
            ErrMsg = _this.getText(R.string.tips_dev_uid).toString();
        }
        if(_info.UID.length() != 20) {
            ErrMsg = _this.getText(R.string.tips_dev_uid_character).toString();
        }
        if(_info.NickName.length() == 0) {
            ErrMsg = _this.getText(R.string.tips_camera_name).toString();
        }
        if(_info.View_Password.length() == 0) {
            ErrMsg = _this.getText(R.string.tips_dev_security_code).toString();
        }


        // On a validation failure the alert is shown and nothing is saved.
        if(ErrMsg.length()>0) {
            ShowAlert(_this.getText(R.string.tips_warning), ErrMsg, _this.getText(R.string.ok));
            return false;
        }

        Runnable doUpdate=new Runnable() {
            @Override
            public void run() {
                try {
                    if (DatabaseManager.Update(_info)) {
                        DatabaseManager.SaveData(MainActivity._DeviceInfoFile);
                        Tools.Log.Print(2, "UpdateDevice Success : "+_info.UID);
                        return;
                    }
                } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
                Tools.Log.Print(2, "UpdateDevice Fail : "+_info.UID);
            }
        };
        // With block false the caller continues at once, and the result of the save appears only
        // in the log.
        if(block)
            doUpdate.run();
        else {
            Thread t=new Thread(doUpdate);
            t.start();
        }
    } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); return false; }
        // true means the record passed validation and the save was started, not that it succeeded.
        return true;
    }
    /**
     * Shows an alert on _this with a warning icon; its single button only closes it.
     */
    public static void ShowAlert(CharSequence title,CharSequence message,CharSequence okButton) {
        try {
        AlertDialog.Builder builder = new AlertDialog.Builder(_this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(message);

        // add the buttons
        builder.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.show();
            } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
    }
    /**
     * Confirms and then removes the selected device. It closes any password dialog first and does
     * nothing while a remove dialog is already open.
     */
    private void ShowRemoveDeviceAlertDialog()
	{
        try {
        if(_PasswordModifyDlg!=null)
            _PasswordModifyDlg.dismiss();
        if(_RemoveDeviceDlg!=null)
            return;
        AlertDialog.Builder builder=new AlertDialog.Builder(_this);
        builder.setTitle(_this.getResources().getString(R.string.tips_warning));
        builder.setMessage(_this.getResources().getString(R.string.add_camera_warning_message));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Release and ResetSystemResources run while _Tunnel is still set, before
                // DestroyAllConnection clears it.
                try {
                if(MainActivity._Tunnel!=null)
                    _Tunnel.Release();

                ResetSystemResources();
                RemoveDevice(_Device);
                RefreshOptionsItems();
                DestroyAllConnection();
                GetTabHost().setCurrentTab(0);
                LiveFragment.ClearCameraList();

                _RemoveDeviceDlg.dismiss();
                _RemoveDeviceDlg=null;
                            } catch (Exception e1) { Tools.ExceptionMsgPrintOut(e1,new Object(){}.getClass()); }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                _RemoveDeviceDlg.dismiss();
                _RemoveDeviceDlg=null;
            }
        });
        // The dismiss listener clears the field however the dialog closes, so a later call can
        // show it again.
        _RemoveDeviceDlg=builder.create();
        _RemoveDeviceDlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                _RemoveDeviceDlg=null;
            }
        });

        _RemoveDeviceDlg.show();
            } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
	}
    /**
     * Validates and stores a new device. It returns an error message, "True" when the UID is
     * stored after the add, or "false".
     */
    public static String AddDevice(final DeviceInfo _info) {
        try {
        String ErrMsg = "";
        //Validation or DB Save
        if(_info.UID.length() == 0) {
            ErrMsg = _this.getText(R.string.tips_dev_uid).toString();
        }
        if(_info.UID.length() != 20) {
            ErrMsg = _this.getText(R.string.tips_dev_uid_character).toString();
        }
        if(_info.NickName.length() == 0) {
            ErrMsg = _this.getText(R.string.tips_camera_name).toString();
        }
        if(_info.View_Password.length() == 0) {
            ErrMsg = _this.getText(R.string.tips_dev_security_code).toString();
        }

        // The duplicate check runs last, so a UID that already has a tunnel in CameraSet always
        // shows the duplicate message.
        if(CameraSet.GetTunnel(_info.UID) != null) {
            ErrMsg = _this.getText(R.string.tips_add_camera_duplicated).toString();
        }
        if(ErrMsg.length()>0) {
            return ErrMsg;
        }
        //Validation or DB Save
        if(DatabaseManager.Add(_info)) {
            // TpnsInterval maps 0 to 60, 1 to 180, 2 to 300, 3 to 600, 4 to 1800 and 5 to 0. Both
            // 6 and any value outside 0 to 6 give -1, for example 9 gives -1.
            int _iPushInterval = -1;
            switch(_info.TpnsInterval) {
                case 0:
                    _iPushInterval = 60;
                    break;
                case 1:
                    _iPushInterval = 180;
                    break;
                case 2:
                    _iPushInterval = 300;
                    break;
                case 3:
                    _iPushInterval = 600;
                    break;
                case 4:
                    _iPushInterval = 1800;
                    break;
                case 5:
                    _iPushInterval = 0;
                    break;
                case 6:
                    _iPushInterval = -1;
                    break;
            }
            GCMService.UpdateDevice(_info.UID, _iPushInterval);

            DatabaseManager.SaveData(_DeviceInfoFile);
            // Existing connections are dropped so that InitCameraList below connects to the stored
            // selection.
            _this.DestroyAllConnection();
            Toast.makeText(_this, _this.getText(R.string.tips_add_camera_ok).toString(), Toast.LENGTH_SHORT).show();
            Tools.Log.Print(3,"AddDevice/Update : "+_info.UID);
        }

        // Reached once the device is stored, which restarts the camera list.
        if(DatabaseManager.Get(_info.UID,0)!=null) {
            _this.InitCameraList(false);
            return "True";
        }

        return "false";
    } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); ; return "false";}
    }

    /**
     * Removes the device's record, push registration and cameras, and refreshes the menu and live
     * tab. It returns true whether or not a record was removed.
     */
    public static boolean RemoveDevice(final DeviceInfo _info) {
        // When the removed device is the selected one, its connection is torn down before the
        // record goes.
        try {
        //Validation or DB Save
        if(_Device!=null && _Device.UID.equals(_info.UID))
            _this.DestroyAllConnection();

        if(DatabaseManager.Remove(_info.UID, -1) != null) {
            GCMService.RemoveDevice(_info.UID);
            DatabaseManager.SaveData(_DeviceInfoFile);
            // RemoveCamera clears every camera in CameraSet, not only the removed one.
            RemoveCamera(_info);
            _this.RefreshOptionsItems();
            LiveFragment.ClearCameraList(); //重新整理
            LiveFragment.RefreshUI();
            Toast.makeText(_this, _this.getText(R.string.tips_remove_camera_ok).toString(), Toast.LENGTH_SHORT).show();
            Tools.Log.Print(3,"RemoveDevice : "+_info.UID);
		}
        return true;
    } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); } return true;
    }
    /**
     * Creates the camera on channel 0 with the device's view account and password. With skipParing
     * false it first requires a device whose UID is the saved selection, and then updates the push
     * interval.
     */
    public static boolean CreateCamera(DeviceInfo _info,boolean skipParing) {
        try {
        if(!skipParing) {
            if(_info==null)
                return false;

            if(!DatabaseManager._SystemInfo._PrevSelectedDevice.equals(_info.UID))
                return false;

            // Unlike AddDevice, values outside 0 to 6 keep 180 here; for example a TpnsInterval of
            // 9 gives 180 instead of -1.
            int _iPushInterval = 180;
            switch (_info.TpnsInterval) {
                case 0:
                    _iPushInterval = 60;
                    break;
                case 1:
                    _iPushInterval = 180;
                    break;
                case 2:
                    _iPushInterval = 300;
                    break;
                case 3:
                    _iPushInterval = 600;
                    break;
                case 4:
                    _iPushInterval = 1800;
                    break;

                case 5:
                    _iPushInterval = 0;
                    break;
                case 6:
                    _iPushInterval = -1;
                    break;
            }

            IOTCGCMService.UpdateDevice(_info.UID, _iPushInterval);
        }

        // The result is CameraSet's answer; false is also returned for a null device, a
        // non-selected UID or an exception.
        return CameraSet.CreateCamera(_this, _info.UID, 0, _info.View_Account, _info.View_Password); //直連相機創建
    } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); ; return false;}
    }

    /**
     * Clears every camera in CameraSet, drops the current connection and refreshes the status,
     * whatever device is passed. Returns false only when an exception is caught.
     */
    public static boolean RemoveCamera(DeviceInfo _info) {
        try {
	    CameraSet.Clear(); //移除所有相機
        _this.DestroyAllConnection();
        _this.RefreshDeviceStatus();
    } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); ; return false;}
    return true;
    }

    /**
     * Resets the first menu item's icon on the UI thread; it does nothing before
     * onCreateOptionsMenu has stored a menu.
     */
    public void RefreshOptionsItems() {
        try {
        Tools.runOnUiThreadSafe(_this, new Runnable() {
            @Override
            public void run()
            {
                // Throws if the inflated menu has no items, and that exception is not caught
                // inside the runnable.
                if(_MainMenu!=null)
                    _MainMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_menu));
            }
        });
    } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }}

    /**
     * Starts one thread per stored device. Each thread resets that device's tunnel with the stored
     * account and password, only when the tunnel exists and not all of its channels are connected.
     */
    public static void ResetAllCamera() {
        try {
        Tools.Log.Print(3, "Reset All Camera !!");
        for(int i=0;i<DatabaseManager.DataCount();i++) {
            final DeviceInfo _info=(DeviceInfo)DatabaseManager.Get(i);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        P2PTunnel _tunnel = CameraSet.GetTunnel(_info.UID);
                        if (_tunnel != null && !_tunnel.IsAllChannelConnected()) {
                            _tunnel.Reset(_info.UID, _info.View_Account, _info.View_Password);
                        }
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
                    }
                }
            }).start();
        }
    } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }}

    /**
     * Saves _DeviceInfo synchronously through UpdateDevice and returns false. _parent and bForce
     * are not read.
     */
    public static boolean ResetCamera(final Activity _parent, final DeviceInfo _DeviceInfo, Boolean bForce) {
        try {
        Tools.Log.Print(3, "ResetCamera : "+_DeviceInfo.UID);
        UpdateDevice(_DeviceInfo,true);
	} catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
    return false;
    }

    public static TabHost GetTabHost() {
        return _TabHost;
    }

    //--- Get Tab View ---
    private View GetTabView(int i) {
        // Inflates a tab indicator and sets its title to the tab at index i; it returns null if
        // inflation fails or throws.
        try {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View v = layoutInflater.inflate(R.layout.activity_tabs, null);
        if(v!=null) {
            TextView tv = (TextView) v.findViewById(R.id.tvTab);
            tv.setText(TabInfo.getTabsTitle()[i]);

        return v;
    }
    } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); } return null;
    }

    //--- Public Page Control Function ---
    public void SetCurrentTab(final int _index) {
        try {
        // When the field is null, the tab host is looked up from the layout, so the switch still
        // works before IntitFragmentTab has stored it.
        if(_TabHost == null)
            _TabHost =(FragmentTabHost)_this.findViewById(android.R.id.tabhost);

        if(_TabHost == null)
            return;

        // The switch is posted to the UI thread, so worker threads such as the SafeThread in
        // SetCurrentDevice can call this method.
        Tools.runOnUiThreadSafe(_this, new Runnable() {
            @Override
            public void run() {
                _TabHost.setCurrentTab(_index);
            }
        });
    } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
    }

    //--- Private Page Control Function ---
    @SuppressWarnings("deprecation")
    private void UpdateTab() {
        // Runs on every tab change. It closes any waiting dialog, makes the tab content fill its
        // parent, redraws the tab indicators and, after 500 ms, refreshes or resets the fragments
        // that depend on the current tab.
        try {

        // Check TAB
        if(_TabHost == null || _TabHost.getCurrentTabView() == null)
            return;


        // Dismiss Waiting Dialog
        try {
            // Any waiting dialog is closed on every tab change, including one left from
            // connecting.
            if(Tools.IsWaitingDialogVisible())
                Tools.CloseWaitingDialog();
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }

        Tools.Log.Print(2,"UpdateTab : "+ _TabHost.getCurrentTab());

        FrameLayout fl = (FrameLayout)_this.findViewById(R.id.realtabcontent);
        fl.setVisibility(View.VISIBLE);
        fl.getLayoutParams().width=ViewGroup.LayoutParams.MATCH_PARENT;
        fl.getLayoutParams().height=ViewGroup.LayoutParams.MATCH_PARENT;

        Tools.runOnUiThreadSafe(_this, new Runnable() {
            public void run() {
                TabWidget tabWidget = _TabHost.getTabWidget();
                // Every tab is first drawn gray with its dim icon, and the current tab is then
                // redrawn in #33CCFF with its light icon.
                for(int i=0;i<tabWidget.getChildCount();i++) {
                    View tabChild = tabWidget.getChildAt(i);
                    TextView tv = (TextView)tabChild.findViewById(R.id.tvTab);
                    ImageView iv = (ImageView)tabChild.findViewById(R.id.ivImg);
                    tv.setTextColor(Color.GRAY);iv.setImageResource(TabInfo.getTabsImg()[i]);
                    // The menu icon appears only on the first tab and is removed on the others.
                    if(i==_TabHost.getCurrentTab()) {
						if(i==0)
                        {
                            if(_MainMenu!=null)
                                _MainMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_menu));
                        }
                        else {if(_MainMenu!=null)_MainMenu.getItem(0).setIcon(null);
                        }
                       
                        tv.setTextColor(Color.parseColor("#33CCFF"));iv.setImageResource(TabInfo.getTabsImgLight()[i]);}
                    }
                // The 500 ms delay gives the new fragment time to attach before
                // LiveFragment.RefreshUI runs. Leaving the event tab resets its channel and day
                // selection to -1.
                Handler h=new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(_TabHost.getCurrentTab()==0)
                        LiveFragment.RefreshUI();
                        if(_TabHost.getCurrentTab()!=1){
                            EventFragment._ChannelIndex=-1;
                            EventFragment.selDayIndex=-1;
                        }
                    }
                },500);
            }
        });
    } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
    }

    /**
     * Inflates the main menu and adds its items to the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Only the first menu is kept and refreshed; later calls inflate into the new menu without
        // storing it.
        if(_MainMenu==null) {
            _MainMenu=menu;
            RefreshOptionsItems();
        }
        return true;
    }

    /**
     * The device list opens only from the first tab, though the item is consumed on every tab.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_item_list_device:
                if (_TabHost.getCurrentTab()==0) {
                    Intent intent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(intent, REQUEST_ADD_DEVICE);
                }
                return true;
            case R.id.menu_item_support:
                startActivity(new Intent(this, SupportActivity.class));
                return true;
            case android.R.id.home:
                // The about dialog shows the installed versionName and closes on an outside touch.
                try {
                String versionName = getPackageManager().
                        getPackageInfo(getPackageName(), 0).versionName;
                AboutDialog _InfoDlg = new AboutDialog(_this, getText(R.string.dialog_AboutMe).toString(), versionName);
                _InfoDlg.setCanceledOnTouchOutside(true);
                _InfoDlg.show();
                    } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
            // The home case has no return, so after the about dialog control reaches default and
            // the item is also passed to super.
            default:
                break;
        } } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }

		return super.onOptionsItemSelected(item);
    }

    //--Public Appa Function--
    public static void ResetSystemResources()
    {
        // Acts only when no device is connected yet a tunnel object still exists. It then logs the
        // thread count, requests garbage collection, calls Tools.StopAllThreads(true, 500) and
        // logs the count again.
        try {
        // System Resource Reset ...
        if(!_IsDeviceConnected && _Tunnel!=null)
        {
            Tools.Log.Print(3,"Active threads :  "+Thread.activeCount());
            Tools.Log.Print(3, "Closing all resources and threads ~");
            System.gc();
            Tools.StopAllThreads(true, 500);
            Tools.Log.Print(3,"Still threads :  "+Thread.activeCount());
        }
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
    }

    /**
     * Selects a device and restarts its tunnel in the same way as SetCurrentDevice. It does not
     * clear the live list, switch tabs, close the old client, show dialogs or run the steps after
     * connecting. It returns false only for a missing activity or device, or on an exception.
     */
    public static boolean Reconnectafterplayback( DeviceInfo _info){
		try{
			if(_this == null)return false;
        if(_info==null)
            return false;

        Tools.Log.Print(2,"try to SetCurrentDevice : "+_info.UID);

        // Get TargetDevice
        _Device=DatabaseManager.Get(_info.UID,0);

        // The UID becomes the saved selection only when it is a stored device.
        if(_Device!=null)
        {
            DatabaseManager._SystemInfo._PrevSelectedDevice=_info.UID;
            DatabaseManager.SaveData(_DeviceInfoFile);
        }
        if(_info!=null)
            _Client=CameraSet.GetMetaClient(_info.UID);

        // A missing client is created with skipParing false, so creation succeeds only for the
        // saved selection set just above.
        if(_Client==null)
            if(CreateCamera(_info,false))
                _Client=CameraSet.GetMetaClient(_info.UID);

		if(_Client!=null)
		{
			// Finds the tunnel in CameraSet that is the same object as the one held for this UID.
			for(int i=0;i<CameraSet.GetClientSize();i++)
			{
				P2PTunnel _tunnel=CameraSet.GetTunnel(i);
				if(_tunnel!=null&&_tunnel==CameraSet.GetTunnel(_info.UID))
				{
					_Tunnel=_tunnel;
					break;
				}
			}
		}
		if(_Tunnel!=null)
		{

            // When no tunnel is connected and this one is not being created, the P2P library is
            // reinitialized and given 500 ms before the restart.
            if(IsAllDeviceDisconnected())
                if(!_Tunnel.IsCreating())
                {
                    P2PTunnel.DeInit();
                    P2PTunnel.WaitForP2PLibReady(0);
                    try{
                        Thread.sleep(500);
                    } catch (InterruptedException e) { e.printStackTrace(); }
                }
                // The restart thread starts whether or not the library was reinitialized, because
                // the nested ifs above cover only the block before it.
                new Tools.SafeThread(_this, (new Object() {
                }.getClass()).getName()) {
                    public void Processor() {
                    _Tunnel.Start();// Reconnect
                    _this.getString(R.string.connstus_connecting);

                    // Polls every 200 ms, so the 30 s limit allows about 150 passes. The loop
                    // stops early once there are four connections, or once the tunnel is neither
                    // being created nor alive.
                    long _StartTime = System.currentTimeMillis();
                    do {
                        if(_Tunnel.GetConnectionCount() >= CAMERA_MAX_LIMITS)
                            break;
                        Sleep(200);

                        if(System.currentTimeMillis() - _StartTime >= 30000)
                            break;
                        if(!MainActivity._Tunnel.IsCreating()&&!MainActivity._Tunnel.IsAlive())
                            break;
                    }while(true);
                }

            }.start();
		}
		
		return true;
		} catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); ; return false;}
	}
  
    
    /**
     * Makes _info the selected device and connects to it. It clears the live list, switches to the
     * first tab, saves the selection, replaces the client and finds the tunnel. It then starts the
     * tunnel and waits on a worker thread, and completes or reports the connection on the UI
     * thread. It returns false for a null activity or device or on an exception, and true
     * otherwise, even when no tunnel was found.
     */
    public boolean SetCurrentDevice(final DeviceInfo _info) //建立連接 重要
    {
        try {
        if(_this==null)
            return false;

        if(_info==null)
            return false;

        Tools.Log.Print(2,"try to SetCurrentDevice : "+_info.UID);

        // The device list calls this from its own thread, so the clear is posted to the UI thread,
        // ahead of the new device's channel mapping.
        Tools.runOnUiThreadSafe(_this, new Runnable() {
            @Override
            public void run() {
                LiveFragment.ClearCameraList();
            }
        });
        // The tab switch is also posted to the UI thread, after the list clear.
        _this.SetCurrentTab(0); //啟動app直接到第一個fragment

        // Get TargetDevice
        _Device =DatabaseManager.Get(_info.UID,0);

        // The saved selection changes only when the UID is a stored device; InitCameraList and the
        // onCreate timer read it on the next start.
        if(_Device!=null)
        {
            DatabaseManager._SystemInfo._PrevSelectedDevice=_info.UID;
            DatabaseManager.SaveData(_DeviceInfoFile);
        }
        // Release Original Client
        if(_Client!=null)
            _Client.Close();

        // The previous client is closed, but any previous _Tunnel stays assigned when no tunnel
        // matches below.
        if(_info!=null)
            _Client=CameraSet.GetMetaClient(_info.UID);

        // Creation with skipParing false succeeds only for the saved selection, which is set above
        // only when the device is stored.
        if(_Client==null)
            if(CreateCamera(_info,false))
                _Client=CameraSet.GetMetaClient(_info.UID);

        if(_Client!=null)
        {
            // Takes the tunnel in CameraSet that belongs to _info.UID.
            for(int i=0;i<CameraSet.GetClientSize();i++)
            {
                P2PTunnel _tunnel=CameraSet.GetTunnel(i);
                if(_tunnel!=null&&_tunnel==CameraSet.GetTunnel(_info.UID))
                {
                    _Tunnel=_tunnel;
                    break;
                }
            }
        }
        if(_Tunnel!=null)
        {
            Tools.ShowWaitingDialog(_this, "", _this.getString(R.string.connstus_connecting), false);

            // When no tunnel is connected and this one is not being created, the P2P library is
            // reinitialized and given 500 ms before Start.
            if(IsAllDeviceDisconnected())
                if(!_Tunnel.IsCreating())
                {
                    P2PTunnel.DeInit();
                    P2PTunnel.WaitForP2PLibReady(0); //初始化
                    try{
                        Thread.sleep(500);
                    } catch (InterruptedException e) { e.printStackTrace(); }
                }

            new Tools.SafeThread(_this, (new Object(){}.getClass()).getName())
            {
                public void Processor()
                {
                    _Tunnel.Start(); //一開始創建tunnel
                    String _Connecting = _this.getString(R.string.connstus_connecting);

                    // A status pass is scheduled 1 s after Start so the title can show the
                    // connecting state while the loop below waits.
                    if(_this!=null&&_ClientStatusCheckHandler!=null&&_ClientStatusChecker!=null) {
                        _ClientStatusCheckHandler.postDelayed(_ClientStatusChecker, 1000);
                    }

                    long _StartTime = System.currentTimeMillis();

                    // Waits in 200 ms steps for at most 30 s. It stops early once there are four
                    // connections, once the tunnel is neither being created nor alive, or once the
                    // waiting dialog has been closed by other code such as UpdateTab. Each pass
                    // shows the dialog again with the connecting text.
                    do {
                        if(_Tunnel.GetConnectionCount() >= CAMERA_MAX_LIMITS)
                            break;
                        Sleep(200);
                        if(System.currentTimeMillis() - _StartTime >= 30000) //如果超過等待時間 就終止此process
                            break;
                        if(!_Tunnel.IsCreating()&&!_Tunnel.IsAlive())
                            break;
                        if(!Tools.IsWaitingDialogVisible())
                            break;
                        Tools.ShowWaitingDialog(_this, "", _Connecting, false);
                    }while(true);
                }

                @Override
                public void PostProcessorUI() {
                    // Success is judged by channel 0 alone.
                    if(_Tunnel.IsConnected(0))
                    {
                        // The device info is fetched before the firmware check is sent, so
                        // OnCommand can read the model when the reply arrives.
                        getDevicInfo();
                        Tools.ShowWaitingDialog(_this, "", _this.getString(R.string.connstus_connecting), false);
                        _this.RefreshOptionsItems();
                        Tools.ShowWaitingDialog(_this, "", _this.getString(R.string.connstus_connecting), false);

                        // The live tab's channel mapping comes from the tunnel's paired cameras,
                        // read with a 5000 timeout.
                        LiveFragment.ResetCameraMappingTable(_Tunnel.GetPairCamera(5000));

                        Tools.CloseWaitingDialog();

                        if(_this!=null&&_ClientStatusCheckHandler!=null&&_ClientStatusChecker!=null) {
                            _ClientStatusCheckHandler.postDelayed(_ClientStatusChecker, 1000);
                        }
                        // The SD card status is read on its own thread and handed to
                        // SDcardStatusHandler, which shows any warning on the main thread.
                        new Tools.SafeThread(_this, (new Object(){}.getClass()).getName())
                        {
                            public void Processor()
                            {
                                SDcardStatusHandler.obtainMessage(0, _Tunnel.GetSDcardStatus(3000)).sendToTarget();
                            }
                        }.start();

                        // isFwVersion is cleared the first time, so the firmware check command is
                        // sent at most once per activity instance. OnCommand also detaches the
                        // callback after IOTYPE_CHECK_FW_RESP.
                        if(_Tunnel!=null&&isFwVersion)
                        {
                                // The callback is registered and the listeners started before the
                                // request is sent, so the reply can reach OnCommand.
                                isFwVersion=false;
                                _Tunnel.SetGetCommandCallback(_CommandCallback);//讓APP收到回覆
                                _Tunnel.StartAllCommandCallback(); //設定一個監聽器
                                sendGetCheckFWCommand();


                        }
                        Tools.Log.Print(2,"SetCurrentDevice Success : "+ _info.UID);
                    }
                    else
                    {
                        // On failure the message stays for 1.5 s before resources are reset, then
                        // a toast repeats it.
                        Tools.ShowWaitingDialog(_this, "", _this.getString(R.string.connstus_connection_failed), false);


                        Sleep(1500);
                        ResetSystemResources();
                        Tools.CloseWaitingDialog();

                        // ShowConnectFail Alert
                        Toast.makeText(_this, _this.getString(R.string.connstus_connection_failed), Toast.LENGTH_LONG).show();
                        Tools.Log.Print(2,"SetCurrentDevice Error : "+_info.UID);
                    }

                    // The live tab is refreshed on both the success and the failure path.
                    LiveFragment.RefreshUI();
                }
            }.start();
        }
        return true;
    } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); ; return false;}
    }

    /**
     * Converts the tunnel's status code for a channel into display text. The codes map as -6 to
     * connection failed, -5 to camera offline, -4 to wrong password, 0 to disconnected and 1 to
     * connecting. Codes 2 and 4 give connected only while the tunnel is alive, and disconnected
     * otherwise.
     */
    public static String GetConnectStatus(P2PTunnel _tunnel,int _ChannelID)
    {
        try {
        if(_tunnel==null)
            return _this.getText(R.string.connstus_disconnect).toString();
        int _Status=_tunnel.GetConnectStatus(_ChannelID);
        if(_Status==-6)
            return _this.getText(R.string.connstus_connection_failed).toString();
        else if(_Status==-5)
            return _this.getText(R.string.txtCameraOffline).toString();
        else if(_Status==-4)
            return _this.getText(R.string.connstus_wrong_password).toString();
        else if(_Status==0)
            return _this.getText(R.string.connstus_disconnect).toString();
        else if(_Status==1)
            return _this.getText(R.string.connstus_connecting).toString();
        else if(_Status==2||
                _Status==4)
        {
            if(_tunnel.IsAlive())
                return _this.getText(R.string.connstus_connected).toString();
            else
                return _this.getText(R.string.connstus_disconnect).toString();
        }
            } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
        // Any other code, for example 3, and any exception give the unknown-device text. A null
        // tunnel returns disconnected above.
        return _this.getText(R.string.connstus_unknown_device).toString();
    }
     
    /**
     * Shows a dialog for the old, new and confirmed password. On a valid entry it changes the
     * password on the device, stops the tunnel, saves the record in the background and reconnects
     * through SetCurrentDevice.
     */
    public void ReplacePassword(final Activity _activity,final DeviceInfo _DeviceInfo, final P2PTunnel _tunnel) {
        if(_tunnel == null)
            return;

        try {
        _this.SetCurrentTab(0);

        AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(_activity, R.style.HoloAlertDialog)).create(); //密碼修改
        dlg.setTitle(R.string.dialog_ModifySecurityCode);
        dlg.setIcon(android.R.drawable.ic_menu_more);
        LayoutInflater inflater = dlg.getLayoutInflater();
        final View custom_view = inflater.inflate(R.layout.modify_security_code, null);
        dlg.setView(custom_view);
        final EditText edtOldPassword = (EditText)custom_view.findViewById(R.id.edtOldPassword);
        final EditText edtNewPassword = (EditText)custom_view.findViewById(R.id.edtNewPassword);
        final EditText edtConfirmPassword = (EditText)custom_view.findViewById(R.id.edtConfirmPassword);
        final TextView txtViewOldPassword = (TextView)custom_view.findViewById(R.id.txtViewOldPassword);
        final TextView txtViewNewPassword = (TextView)custom_view.findViewById(R.id.txtViewNewPassword);
        final TextView txtViewConfirmPassword = (TextView)custom_view.findViewById(R.id.txtViewConfirmPassword);

        // German, Spanish and Italian labels are set to text size 10, and French and Japanese
        // labels to size 7.
        String lan = Tools.GetLocaleLanguage();
        if (lan.equals("de-DE") || lan.equals("es-ES") || lan.equals("it-IT")) {
            txtViewOldPassword.setTextSize(10);
            txtViewNewPassword.setTextSize(10);
            txtViewConfirmPassword.setTextSize(10);
        } else if (lan.equals("fr-FR") || lan.equals("ja-JP")) {
            txtViewOldPassword.setTextSize(7);
            txtViewNewPassword.setTextSize(7);
            txtViewConfirmPassword.setTextSize(7);
        } else if (lan.equals("ja-JP")) {
            txtViewOldPassword.setTextSize(8);
            txtViewNewPassword.setTextSize(8);
            txtViewConfirmPassword.setTextSize(8);
        }

        Button btnOK = (Button)custom_view.findViewById(R.id.btnOK);
        Button btnCancel = (Button)custom_view.findViewById(R.id.btnCancel);
        btnOK.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                    String oldPassword = edtOldPassword.getText().toString();
                    String newPassword = edtNewPassword.getText().toString();
                    String confirmPassword = edtConfirmPassword.getText().toString();
                    // Check Password Valid
                    if (!MainActivity.CheckPasswordValid(_DeviceInfo,oldPassword, newPassword, confirmPassword))
                        return;
                    // The new password is stored on the record before the device call, so the
                    // later save and reconnect use it.
                    if (_tunnel != null) {
                        _DeviceInfo.View_Password = newPassword;
                        // Removing the listener first means this dismiss does not call
                        // Tools.CloseWaitingDialog.
                        dlg.setOnDismissListener(null);
                        dlg.dismiss();
                        _tunnel.SetPassword(0, oldPassword, newPassword, 2000);
                        _tunnel.Stop();
                        // block is false, so the save runs on its own thread while
                        // SetCurrentDevice starts.
                        UpdateDevice(_DeviceInfo, false);
                        MainActivity.this.SetCurrentDevice(_DeviceInfo);

                        Toast.makeText(_this, _this.getText(R.string.tips_setting_success).toString(), Toast.LENGTH_LONG).show();
                    }
            }
        });

        btnCancel.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        // Dismissing by Cancel or any other path closes the waiting dialog.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dlg) {
                Tools.CloseWaitingDialog();

            }
        });

        dlg.show();
            } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
    }

    /**
     * Shows a one-field dialog filled with the current nickname and saves the edited name. It does
     * nothing without a selected device and tunnel, or while the remove dialog is open.
     */
    public void ResetNickName() {
        try {
        if(_Device==null || _Tunnel==null)
            return;

        if(_RemoveDeviceDlg!=null)
            return;
			
		AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(_this, R.style.HoloAlertDialog)).create();
        dlg.setTitle(R.string.txtDevicesName);
        dlg.setIcon(android.R.drawable.ic_menu_more);
        LayoutInflater inflater = dlg.getLayoutInflater();
        // The reset-code layout is reused with its label changed to the device name and plain text
        // input.
        final View custom_view = inflater.inflate(R.layout.modify_security_reset_code, null);
        dlg.setView(custom_view);
        final TextView textView = (TextView)custom_view.findViewById(R.id.txtResetPassword);
        final EditText edtPassword = (EditText)custom_view.findViewById(R.id.ResetPassword);
        Button btnOK = (Button)custom_view.findViewById(R.id.btnOK);
        Button btnCancel = (Button)custom_view.findViewById(R.id.btnCancel);
        textView.setText(getString(R.string.device_name));
        edtPassword.setText(_Device.NickName);
        edtPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        
        btnOK.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v) 
            {
                try {
                String newPassword=edtPassword.getText().toString();

                // The name changes in memory for UpdateDevice to validate it. An empty name is
                // rejected with an alert and the old name is put back on _Device.
                String oldName=_Device.NickName;
                _Device.NickName=newPassword;
                // A name that fails validation shows UpdateDevice's alert and is rolled back; a
                // valid name is saved on a new thread. The dialog closes in both cases.
                if(!UpdateDevice(_Device,false))
                    _Device.NickName=oldName;
            } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
                dlg.dismiss();
            }
        });
        
        btnCancel.setOnClickListener(new Button.OnClickListener() 
        {
            public void onClick(View v) 
            {
                dlg.dismiss();
            }
        });
        
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dlg) {
                dlg.dismiss();
            }
        });
        
		dlg.show();
            } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
	}
	
    /**
     * Asks for the device password after a wrong-password status, then saves it and reconnects. It
     * returns early without a tunnel, while this dialog is open, or while the remove dialog is
     * open.
     */
    public void ResetPassword() {
        try {
        if(_Tunnel==null)
            return;

        if(_PasswordModifyDlg!=null)
            return;

        if(_RemoveDeviceDlg!=null)
            return;
			
		_PasswordModifyDlg = new AlertDialog.Builder(new ContextThemeWrapper(_this, R.style.HoloAlertDialog)).create();
        _PasswordModifyDlg.setTitle(R.string.connstus_wrong_password);
        _PasswordModifyDlg.setIcon(android.R.drawable.ic_menu_more);
        LayoutInflater inflater = _PasswordModifyDlg.getLayoutInflater();
        final View custom_view = inflater.inflate(R.layout.modify_security_reset_code, null);
        _PasswordModifyDlg.setView(custom_view);

        Button btnOK = (Button)custom_view.findViewById(R.id.btnOK);
        Button btnCancel = (Button)custom_view.findViewById(R.id.btnCancel);
        
        btnOK.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v) 
            {
                try {
                EditText edtPassword = (EditText)_PasswordModifyDlg.findViewById(R.id.ResetPassword);
                Tools.HideSoftKeyboard(edtPassword);
                // The entered password replaces the stored one without validation.
                _Device.View_Password = edtPassword.getText().toString();
                // ResetCamera saves the record synchronously, so InitCameraList below reconnects
                // with the new password.
                ResetCamera(_this,_Device, false);
                _this.InitCameraList(false);
                _ClientStatusCheckHandler.postDelayed(_ClientStatusChecker, 1000);
            } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
                // Clearing the field after OK lets the next wrong-password status open the dialog
                // again. Cancel only dismisses, so the field stays set until onResume clears it.
                _PasswordModifyDlg.dismiss();
                _PasswordModifyDlg=null;
            }
        });
        
        btnCancel.setOnClickListener(new Button.OnClickListener() 
        {
            public void onClick(View v) 
            {
                _PasswordModifyDlg.dismiss();
            }
        });
        
        _PasswordModifyDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dlg) {
            }
        });
        
        _PasswordModifyDlg.show();
			}catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
	}
   
    /**
     * Offers a password change when the device still uses "000000". It returns true when the
     * dialog was shown and false otherwise.
     */
    public static boolean CheckDefaultPassword(final Activity _parent, final DeviceInfo _DeviceInfo) 
    {
        try {
        P2PTunnel _tunnel=CameraSet.GetTunnel(_DeviceInfo.UID);
        // The check is skipped when the device's tunnel exists but its channel is not connected,
        // or in debugger mode. A missing tunnel does not skip it.
        boolean bSkipCheck=(_tunnel!=null&&!_tunnel.IsConnected(_DeviceInfo.ChannelIndex));
        bSkipCheck|=DatabaseManager._SystemInfo._IsDebuggerMode;
        if(bSkipCheck)
			return false;
        if(!_DeviceInfo.View_Password.equals("000000"))
			return false;
			
        final AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(_parent, R.style.HoloAlertDialog)).create();
        dlg.setTitle(R.string.dialog_ModifySecurityCode);
        dlg.setIcon(android.R.drawable.ic_menu_more);
        LayoutInflater inflater = dlg.getLayoutInflater();
        final View custom_view = inflater.inflate(R.layout.modify_unsafe_password, null);
        final Button btnOK = (Button)custom_view.findViewById(R.id.btnOK);
        // The device travels as the view tags, and OK reads it back from the button tag to look up
        // the current tunnel.
        custom_view.setTag(_DeviceInfo);
        dlg.setView(custom_view);
        
        btnOK.setTag(_DeviceInfo);
        btnOK.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v) 
            {
                try {
                    dlg.dismiss();
                    DeviceInfo _DeviceInfo=(DeviceInfo)v.getTag();
                    final P2PTunnel _tunnel=CameraSet.GetTunnel(_DeviceInfo.UID);
                    ResetupPassword(_parent,_DeviceInfo,_tunnel);
            } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
            }
        });

        dlg.show();
		
        return true;
            } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); ; return false;}
    }
	
	
	/**
	 * Shows the same password dialog as ReplacePassword and applies a valid change on a background
	 * thread. Nothing is shown without a tunnel.
	 */
	public static void ResetupPassword(final Activity _activity,final DeviceInfo _device, final P2PTunnel _tunnel) 
	{
        if(_tunnel == null)
            return;

		try {
		AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(_activity, R.style.HoloAlertDialog)).create();
        dlg.setTitle(R.string.dialog_ModifySecurityCode);
        dlg.setIcon(android.R.drawable.ic_menu_more);
        LayoutInflater inflater = dlg.getLayoutInflater();
        final View custom_view = inflater.inflate(R.layout.modify_security_code, null);
        dlg.setView(custom_view);
        final EditText edtOldPassword = (EditText)custom_view.findViewById(R.id.edtOldPassword);
        final EditText edtNewPassword = (EditText)custom_view.findViewById(R.id.edtNewPassword);
        final EditText edtConfirmPassword = (EditText)custom_view.findViewById(R.id.edtConfirmPassword);
        final TextView txtViewOldPassword = (TextView)custom_view.findViewById(R.id.txtViewOldPassword);
        final TextView txtViewNewPassword = (TextView)custom_view.findViewById(R.id.txtViewNewPassword);
        final TextView txtViewConfirmPassword = (TextView)custom_view.findViewById(R.id.txtViewConfirmPassword);

        String lan = Tools.GetLocaleLanguage();
        if (lan.equals("de-DE") || lan.equals("es-ES") || lan.equals("it-IT")) {
            txtViewOldPassword.setTextSize(10);
            txtViewNewPassword.setTextSize(10);
            txtViewConfirmPassword.setTextSize(10);
        } else if (lan.equals("fr-FR") || lan.equals("ja-JP")) {
            txtViewOldPassword.setTextSize(7);
            txtViewNewPassword.setTextSize(7);
            txtViewConfirmPassword.setTextSize(7);
        } else if (lan.equals("ja-JP")) {
            txtViewOldPassword.setTextSize(8);
            txtViewNewPassword.setTextSize(8);
            txtViewConfirmPassword.setTextSize(8);
        }

        Button btnOK = (Button)custom_view.findViewById(R.id.btnOK);
        Button btnCancel = (Button)custom_view.findViewById(R.id.btnCancel);
        btnOK.setOnClickListener(new Button.OnClickListener() 
        {
            public void onClick(View v) 
            {
				String _oldPwd=edtOldPassword.getText().toString();
                String _newPwd=edtNewPassword.getText().toString();
                String confirmPassword=edtConfirmPassword.getText().toString();
				// Check Password Valid
				if(!MainActivity.CheckPasswordValid( _device, _oldPwd, _newPwd, confirmPassword))
					return;
                if(_tunnel!=null)
                {
                    // The button and fields are disabled before the thread starts, so one dialog
                    // sends the change once.
                    v.setEnabled(false);
                    edtOldPassword.setEnabled(false);
                    edtNewPassword.setEnabled(false);
                    edtConfirmPassword.setEnabled(false);
                    new Thread(new Runnable() 
                    {
						@Override
						public void run()
						{
                            try {
                                // The device is changed first, with a 2000 timeout, and the new
                                // password is then stored and saved synchronously through
                                // ResetCamera.
                                _tunnel.SetPassword(0, _oldPwd, _newPwd, 2000);
                                _device.View_Password = _newPwd;
                                ResetCamera(_activity, _device, false);
                                dlg.setOnDismissListener(null);
                                dlg.dismiss();
                                // The toast is posted to the UI thread because this code runs on
                                // the background thread.
                                Tools.runOnUiThreadSafe(_this, new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(_this, _this.getText(R.string.tips_setting_success).toString(), Toast.LENGTH_LONG).show();
                                    }
                                });
                            } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
						}
					}).start();
				}
            }
        });
        
        btnCancel.setOnClickListener(new Button.OnClickListener() 
        {
            public void onClick(View v) 
            {
                dlg.dismiss();
            }
        });
        
        // Cancel or any other dismiss closes the waiting dialog, but the success path removes this
        // listener before dismissing.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dlg) {
                Tools.CloseWaitingDialog();
            }
        });

		dlg.show();
			} catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
	}


    /**
     * Debugger mode accepts any input. Otherwise a toast names the first failed rule, checked in
     * order: no field may be empty, the old password must match the stored one ignoring case, the
     * confirmation must match exactly, and there must be no space. After that the new password may
     * have at most 15 characters and may not be "000000". For example, old "abc123" is accepted
     * against a stored "ABC123", but new "abc" with confirm "ABC" is refused.
     */
    public static boolean CheckPasswordValid(DeviceInfo _Device,String oldPassword,String newPassword,String confirmPassword) {
        try {
        if(DatabaseManager._SystemInfo._IsDebuggerMode)
            return true;
        if (oldPassword.length() == 0 || newPassword.length() == 0 ||
                confirmPassword.length() == 0) {
            Toast.makeText(_this, _this.getText(R.string.tips_all_field_can_not_empty).toString(), Toast.LENGTH_LONG).show();
            return false;
        } else if (!oldPassword.equalsIgnoreCase(_Device.View_Password)) {
            Tools.Log.Print(4," Old Password Wrong");
            Toast.makeText(_this, _this.getText(R.string.tips_old_password_is_wrong).toString(), Toast.LENGTH_LONG).show();
            return false;
        } else if (!newPassword.equals(confirmPassword)) {
            Tools.Log.Print(4,"Confirm Password Not Match");
            Toast.makeText(_this, _this.getText(R.string.tips_new_passwords_do_not_match).toString(), Toast.LENGTH_LONG).show();
            return false;
        } else if (newPassword.contains(" ")) {
            Tools.Log.Print(4,"New password strings can not contain spaces");
            Toast.makeText(_this, _this.getText(R.string.tips_passwords_can_space).toString(), Toast.LENGTH_LONG).show();
            return false;
        } else if (newPassword.length() > 15) {
            Tools.Log.Print(4,"Passworsd is greater 15");
            Toast.makeText(_this, _this.getText(R.string.tips_passwords_can_greater).toString(), Toast.LENGTH_LONG).show();
            return false;
        }
        else if (newPassword.equalsIgnoreCase("000000")) {
            Tools.Log.Print(4,"Password FAIL");

            Toast.makeText(_this, _this.getString(R.string.tips_passwords_can_not_general_rule), Toast.LENGTH_LONG).show();
            return false;
        }
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass()); }
        Tools.Log.Print(3,"CheckPasswordValid SUCCESS");
        return true;
    }

    /**
     * Passes every command reply from the tunnel to OnCommand. Replies are dropped until onStart
     * sets the activity.
     */
    private class CommandCallBack extends P2PTunnel.ICommandCallback
    {
        private MainActivity _MainActivity=null;
        @Override
        public void OnData(int _cmd, int _ch, byte[] bytes)
        {
            if(_MainActivity!=null)
                _MainActivity.OnCommand(_cmd, _ch, bytes);
        }
    }

    /**
     * Parallel per-tab arrays indexed 0 to 2 for the live, event and mode tabs; UpdateTab and
     * IntitFragmentTab read them by the same index.
     */
    public static class TabInfo {

        /**
         * Dim icons for tabs that are not selected; UpdateTab uses the light set below for the
         * current tab.
         */
        private static int[] _TabIMGs = {
                R.drawable.video2x_dis,
                R.drawable.event_main2x_dis,
                R.drawable.settings2x_dis };
        private static int[] _TabLightIMGs = {
                R.drawable.video2x,
                R.drawable.event_main2x,
                R.drawable.settings2x
        };

        private static int[] _TabSDcardIMGs = {
                R.drawable.video2x,
                R.drawable.sdcard_fulll2x,
                R.drawable.settings2x_dis

        };
        public static int[] getTabsImg() {
            return _TabIMGs;
        }

        public static int[] getTabsImgLight() {
            return _TabLightIMGs;
        }

        public static int[] getTabsImgSDcard() {
            return _TabSDcardIMGs;
        }

        private static Class[] _TabClasses = { LiveFragment.class,EventFragment.class, ModeFragment.class };
        public static Class[] getTabsFragments() {
            return _TabClasses;
        }

        /**
         * The titles are resolved through _this once, when TabInfo is first used, so _this must
         * already be set.
         */
        private static String[] _TabTitles = { _this.getString(R.string.camera_message), _this.getString(R.string.video_file_message), _this.getString(R.string.setting_message) };
        public static String[] getTabsTitle() {
            return _TabTitles;
        }
    }
}
