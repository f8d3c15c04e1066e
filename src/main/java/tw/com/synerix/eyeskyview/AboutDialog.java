/*
 * Shows the app version and the IOTCAPIs and AVAPIs version strings in an about dialog, with a
 * hidden debug switch on the version text. The click handler keeps the click count and the window
 * start in instance fields. When the switch fires, it sets the debug flag in DatabaseManager's
 * shared system info and saves that to MainActivity's device file.
 */
package tw.com.synerix.eyeskyview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavio.cloud.Tools;
import com.torsavio.partial.DatabaseManager;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

public class AboutDialog extends AlertDialog implements DialogInterface.OnClickListener {
	private int _DebuggerClickCount = 0;
	private long _PrevTimeTick = 0;
	private Context mContext = null;

    public AboutDialog(Context context, String title, String version) {
        super(context);
        try {
        	mContext = context;
            LayoutInflater factory = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = factory.inflate(R.layout.about, null);
            setView(view);
            setTitle(title);
            setButton(context.getText(R.string.ok), this);

            TextView txtVersion = (TextView)view.findViewById(R.id.txtVersion);
            TextView txtIOTCAPIs = (TextView)view.findViewById(R.id.txtIOTCAPIs);
            TextView txtAVAPIs = (TextView)view.findViewById(R.id.txtAVAPIs);

            txtVersion.setText(version);
            txtIOTCAPIs.setText(IOTCAPIs.GetVersion());
            txtAVAPIs.setText(AVAPIs.GetVersion());
            // Ten clicks on the version text within three seconds enable debug mode
            txtVersion.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						long now = System.currentTimeMillis();

						// A window starts at the first click, or at any click more than 3000 ms
						// after the window's start. Later clicks do not move the start, so clicks
						// at 0, 300, ... 2700 ms reach ten, while a click at 3100 ms restarts the
						// count at one.
						if(now - _PrevTimeTick > 3000 || _PrevTimeTick == 0)
						{
							_PrevTimeTick = now;
							_DebuggerClickCount = 0;
						}

						_DebuggerClickCount++;

						// Equality rather than at-least means only the tenth click saves and shows
						// the toast, and an eleventh click in the same window does nothing more.
						if(_DebuggerClickCount == 10)
						{
							DatabaseManager._SystemInfo._IsDebuggerMode = true;

							DatabaseManager.SaveData(MainActivity._DeviceInfoFile);

							Toast.makeText(mContext, "Debug mode ENABLE !!!", Toast.LENGTH_LONG).show();
						}

						Tools.Log.Print(2, "About dialog click ~");
					} catch (Exception e) {
						Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
					}
				}
            });
        } catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
