/*
 * Edits the event-recording time of one channel. onCreate fetches a per-channel byte array from
 * MainActivity._Tunnel and shows the entry for the static _CurrentChannel. It binds a SeekBar
 * whose 0–50 range maps to 10–60 s. The save menu item writes the whole array back through the
 * tunnel, and both exit paths set MainActivity.bShowmsg to true, re-arming the warning shown on
 * the first slider change. _CurrentChannel must hold a valid array index before this activity
 * starts.
 */
package tw.com.synerix.eyeskyview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torsavio.cloud.Tools;

public class CameraSettingActivity extends AppCompatActivity {
	private static final String TAG = "CameraSettingActivity";
	private TextView txtRecordTime = null;

	/**
	 * Static and set by the caller; at its default of -1, indexing the record array throws, and
	 * onCreate catches it.
	 */
	public static int _CurrentChannel = -1;
	private byte[] _RecordTime = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_camera_settings);

			Toolbar toolbar = (Toolbar) findViewById(R.id.CameraSettingToolbar);
			setSupportActionBar(toolbar);

			ActionBar actionbar = getSupportActionBar();
			Resources resources = getResources();
			actionbar.setTitle(Html.fromHtml("<font color='#DDDDDD'>" + resources.getString(R.string.back_name) + " </font>"));
			actionbar.setDisplayHomeAsUpEnabled(true);

			if (MainActivity._Tunnel != null)
				_RecordTime = MainActivity._Tunnel.GetEventRecordingTime(3000);

			// Without a record-time array there is nothing to edit, so the activity closes.
			if (_RecordTime != null) {
				// A non-positive stored time is raised to 10 s, the lowest value the slider can
				// give.
				if (_RecordTime[_CurrentChannel] <= 0)
					_RecordTime[_CurrentChannel] = 10;

				//Camera Settings
				txtRecordTime = (TextView) findViewById(R.id.start_record_time);
				txtRecordTime.setText(_RecordTime[_CurrentChannel] + "s");

				SeekBar sb = (SeekBar) findViewById(R.id.seekBar);
				sb.setMax(50);
				// Progress is seconds minus 10: a stored 25 s gives progress 15.
				sb.setProgress(_RecordTime[_CurrentChannel] - 10);

				sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						try {
							seekBar.setProgress(progress);
							if (seekBar.getProgress() > seekBar.getMax())
								seekBar.setProgress(seekBar.getMax());

							// Progress 20 stores 30 s; the maximum of 50 stores 60 s, which still
							// fits in a byte.
							_RecordTime[_CurrentChannel] = (byte) (seekBar.getProgress() + 10);
							txtRecordTime.setText(_RecordTime[_CurrentChannel] + "s");

							// Cleared right after it is read, so the warning shows once until an
							// exit path sets the flag again.
							if (MainActivity.bShowmsg) {
								//alert dialog
								MainActivity.bShowmsg = false;
								AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(CameraSettingActivity.this, R.style.HoloAlertDialog));
								builder.setMessage(R.string.recordtime_change);
								builder.setTitle(R.string.tips_warning);
								builder.setCancelable(true);
								builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel(); //AlertDialog 的disMiss()
									}

								});
								//open view
								final AlertDialog alert = builder.create();
								alert.show();
							}
						} catch (Exception ex) {
							Tools.ExceptionMsgPrintOut(ex, new Object() {
							}.getClass());
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
			} else
				this.finish();

        }
        catch(Exception ex)
        {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        finally
        {
			// Runs whether or not setup succeeded, so the waiting dialog is closed even when
			// onCreate finishes early or throws.
			Tools.CloseWaitingDialog();
        }
	}

	@Override
	public void onResume()
	{
		try
		{
			super.onResume();
		}
		catch(Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}
    
    /*
     * Create menu
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try
		{
			getMenuInflater().inflate(R.menu.menu_save, menu);
		    return true;
		}
		catch(Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		
		return false;
	}   
    
    /*
     * Action bar event handle
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			//super
			super.onOptionsItemSelected(item);

			switch (item.getItemId())
			{
				// home
				case android.R.id.home:
				{
					// Leaving by home does not save; slider changes live only in the local array.
					MainActivity.bShowmsg = true;
					finish();
					return true;
				}
				case R.id.menu_item_list_device:
				{
					//save settings                
					SaveCameraSettings();

					//Back to list camera view
					MainActivity.bShowmsg = true;
					finish();
					return true;
				}

			}
		}
		catch(Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		
		return false; 
	}
	
	private void SaveCameraSettings()
	{
		try
		{
			//Save event recording time
			if (MainActivity._Tunnel != null)
				MainActivity._Tunnel.SetEventRecordingTime(_RecordTime, 3000);
			
			//Show log
			StringBuilder builder = new StringBuilder();
			for(int i=0 ; i < _RecordTime.length ; i++)
			{
                // Logs each entry as two digits: entries 5 and 30 produce "05 30 ".
                builder.append(String.format("%02d", _RecordTime[i]));
                builder.append(" ");				
			}
			Tools.Log.Print(2, "SetEventRecordingTime : " + builder.toString());
		}					
		catch(Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}	
}
