/*
 * Screen listing the stored devices; each refresh replaces the list's adapter with a fresh
 * DeviceListAdapter, which reads the database directly. A static _this points at the live instance
 * from onCreate/onResume until onPause/onStop, and the static RefreshDeviceStatus does nothing
 * while it is null, so other code may call it at any time. A Runnable re-posts itself every 3000
 * ms and refreshes while MainActivity._Tunnel is non-null. onResume and AddDevice start it by
 * calling run directly, and onDestroy removes its pending postings.
 */
package tw.com.synerix.eyeskyview;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;

public class DeviceListActivity
        extends AppCompatActivity {
    private DeviceListAdapter _DevListAdapter = null;                   //裝置清單
    private Toolbar _ToolBar = null;                                    //標題列
    private ListView _DeviceListView = null;                            //裝置清單
    private Button _btnRemoveDevice = null;                             //刪除裝置

    /**
     * Created without a Looper argument, so it posts to the thread that builds the activity,
     * normally the main thread, where the views may be touched.
     */
    private Handler _ConnectStatusCheckHandler = new Handler();
    private Runnable _ConnectStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                // The refresh is skipped without a tunnel, but the reschedule in finally still
                // happens, so checking keeps going.
                if (MainActivity._Tunnel != null) {
                    RefreshDeviceStatus();
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            } finally {
                try {
                    // Re-posting from finally keeps the 3-second cycle alive even when the refresh
                    // throws; each direct run() call adds one more posting.
                    if (_ConnectStatusCheckHandler != null &&
                            _ConnectStatusChecker != null)
                        _ConnectStatusCheckHandler.postDelayed(_ConnectStatusChecker, 3000); //每3秒檢查一次裝置狀態
                } catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object() {
                    }.getClass());
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_device_list);
            _this = DeviceListActivity.this;

            _ToolBar = (Toolbar) findViewById(R.id.deviceListToolbar);
            _btnRemoveDevice = (Button) findViewById(R.id.btnRemoveDevice);
            _DeviceListView = (ListView) findViewById(R.id.deviceListView);

            setSupportActionBar(_ToolBar);
            ActionBar actionbar = getSupportActionBar();
            // The title is passed as HTML so the font tag colours it; the string resource is
            // inserted into the markup as is.
            actionbar.setTitle(
                    Html.fromHtml("<font color='#DDDDDD'>" + getResources().getString(R.string.txtDeviceList) + " </font>"));
            actionbar.setDisplayHomeAsUpEnabled(true);

            //Hide the remove button
            _btnRemoveDevice.setVisibility(View.GONE);

            //for remove
            _btnRemoveDevice.setOnClickListener(new View.OnClickListener() {
                // Clicking rebuilds the adapter, the same refresh the checker performs.
                @Override
                public void onClick(View view) {
                    try {
                        if (_this != null && _DevListAdapter != null) {
                            RefreshDeviceStatus();
                        }
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object() {
                        }.getClass());
                    }
                }
            });
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Set again here because onPause and onStop clear it, so a returning activity becomes
            // the refresh target once more.
            _this = DeviceListActivity.this;
            Tools.Log.Print(2, "DeviceListActivity  DatabaseManager.DataCount(): " + DatabaseManager.DataCount());
            RefreshDeviceStatus();
            // Starts the checker chain: one immediate refresh if a tunnel exists, then another
            // every 3 seconds.
            _ConnectStatusChecker.run();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            // Cleared so static refresh calls stop touching this activity's views while it is not
            // in the foreground.
            _this = null;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            _this = null;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 500);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // With more than one stored device and LiveFragment._EnableCameraCount at or
                    // below zero, a background thread shows the waiting dialog and calls
                    // CameraSet.Finish; with zero or one device the screen just finishes.
                    if (DatabaseManager.DataCount() > 1 && LiveFragment._EnableCameraCount <= 0) {
                        //處理完成前禁止點擊選單
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Tools.ShowWaitingDialog(DeviceListActivity.this, "",
                                        DeviceListActivity.this.getString(R.string.loading));
                                CameraSet.Finish();
                            }
                        }).start();
                    }
                    // Uses the static reference, which onResume set to this instance while it is
                    // showing.
                    DeviceListActivity._this.finish();
                    break;
                case R.id.menu_add_device:
                    //Add new device
                    AddDevice();
                    break;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        // Falls through to the superclass for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_devlice_list, menu);
            return true;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * Rebuilding the adapter instead of notifying it makes the list re-read the count, names and
     * connection states from the database and tunnels.
     */
    public static void RefreshDeviceStatus() {
        try {
            if (_this != null) {
                _this._DevListAdapter = new DeviceListAdapter(_this);
                _this._DeviceListView.setAdapter(_this._DevListAdapter);
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    public static DeviceListActivity _this = null;

    public static final int REQUEST_ADD_DEVICE = 0;
    public static final int REQUEST_EDIT_DEVICE = 1;
    public static final int RESULT_ADD_DEVICE_OK = -1;
    public static final int RESULT_EDIT_DEVICE_OK = -2;

    public void AddDevice() {
        try {
            Intent intent = new Intent(DeviceListActivity.this, AddDeviceActivity.class);
            // The checker is started as well; once this activity pauses, _this is null and those
            // refreshes do nothing until onResume.
            startActivityForResult(intent, REQUEST_ADD_DEVICE);
            //Start the status checker
            _ConnectStatusChecker.run();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (_ConnectStatusCheckHandler != null && _ConnectStatusChecker != null) {
            // Removes every pending posting of the checker so it stops after the activity is gone.
            _ConnectStatusCheckHandler.removeCallbacks(_ConnectStatusChecker);
        }
    }
}
