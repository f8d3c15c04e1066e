/*
 * Collects a camera's UID, nickname and security code and hands them to MainActivity to add as a
 * device. The UID can be typed, taken from a barcode scan, or picked from a LAN search dialog. The
 * scan path passes its text through QRCodeScanActivity's static result field, which both
 * onActivityResult and onResume read. The search path fills listDevices on the UI thread for the
 * dialog's list adapter. A static reference to the running instance is used to finish it and to
 * build alerts.
 */
package tw.com.synerix.eyeskyview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DeviceInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddDeviceActivity extends AppCompatActivity {
	private Button btnScan;
	private Button btnSearch;
	private Button btnOK;
	private Button btnCancel;
	private EditText edtUID;
	private EditText edtSecurityCode;
	private EditText edtName;

	public static AddDeviceActivity _AddDeviceActivity = null;
	private IntentFilter filter;
	private Toolbar _ToolBar;
	private final int REQUEST_CODE_GETUID_BY_SCAN_BARCODE = 0;

	/**
	 * Holds one LAN search hit as a row shows it, the UID and the IP address; the port argument is
	 * not kept.
	 */
	private class SearchResult
	{
		public String UID;
		public String IP;

		public SearchResult(String uid, String ip, int port)
		{
			UID = uid;
			IP = ip;
		}
	}

    /**
     * Backs the search dialog's list directly from the activity's listDevices, so positions match
     * the list the item click reads. Any change to listDevices must be followed by
     * notifyDataSetChanged on the UI thread.
     */
    private class SearchResultListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public SearchResultListAdapter(LayoutInflater inflater) 
		{
			mInflater = inflater;
		}
	 
			/**
			* The number of items in the list is the number of search results.
			*
			* @see android.widget.ListAdapter#getCount()
			*/
		@Override
		public int getCount() {
			return listDevices.size();
		}

			/**
				* @see android.widget.ListAdapter#getItem(int)
				*/
		@Override
		public Object getItem(int position) {
			return listDevices.get(position);
		}

			/**
				* Use the array index as a unique id.
				*
				* @see android.widget.ListAdapter#getItemId(int)
				*/
		@Override
		public long getItemId(int position) {
			return position;
		}
	 
			/**
				* Make a view to hold each row.
				*
				* @see android.widget.ListAdapter#getView(int, android.view.View,
				*      android.view.ViewGroup)
				*/
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				// A ViewHolder keeps references to children views to avoid unneccessary
				// calls
				// to findViewById() on each row.

				SearchResult item = (SearchResult)getItem(position);
 
				ViewHolder holder;

				// When convertView is not null, we can reuse it directly, there is no
				// need
				// to reinflate it. We only inflate a new View when the convertView
				// supplied
				// by ListView is null.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.search_device_result, null);
					// Creates a ViewHolder and store references to the two children
					// views we want to bind data to.
					holder = new ViewHolder();
					holder.uid = (TextView)convertView.findViewById(R.id.uid);
					holder.ip = (TextView)convertView.findViewById(R.id.ip);

					// The ViewHolder object is stored as a tag inside the view so that
					// we can get back to view object:holder simply by calling getTag().
					convertView.setTag(holder);
				} else
				{
					// Get the ViewHolder back to get fast access to the TextViews.
					holder = (ViewHolder)convertView.getTag();
				}
 
					// Bind the data with the holder.
				holder.uid.setText(item.UID);
				holder.ip.setText(item.IP);

				return convertView;
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				return null;
			}
		}
 
		public final class ViewHolder 
		{
			public TextView uid;
			public TextView ip;
		}
	}

	
	private ArrayList<SearchResult> listDevices = new ArrayList<SearchResult>();
	private AlertDialog _dlgSearchByLan = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			
			this.setTitle(getText(R.string.dialog_AddCamera));
			setContentView(R.layout.add_device);
			// Stored statically so the button listeners and ShowAlert can reach this instance
			// through the class.
			_AddDeviceActivity = this;
			
			LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.addDeviceToolbarLayout);
			_ToolBar = (Toolbar) findViewById(R.id.addDeviceToolbar);
	        setSupportActionBar(_ToolBar);
	    	ActionBar actionbar = getSupportActionBar();

	        actionbar.setTitle(Html.fromHtml("<font color='#DDDDDD'>" + this.getResources().getString(R.string.add_device) +" </font>"));

			actionbar.setDisplayHomeAsUpEnabled(true);
			              
	        filter = new IntentFilter();
	        filter.addAction(AddDeviceActivity.class.getName());
	        
	        if( getIntent() == null ){
	            toolbarLayout.setVisibility(View.GONE);
	            btnCancel.setVisibility(View.GONE);
	        }
	        
	        // Keeps the soft keyboard hidden when the window gains focus, so it does not cover the
	        // form until a field is tapped.
	        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);  
	}
	
	@Override
	protected void onResume() {
		try {
			Tools.Log.Print(3, "MainActivity onResume");
			
			super.onResume();
			
	    	// Views are looked up and listeners attached on each resume, so the fields are bound
	    	// before SetUID or a click can use them.
	    	edtUID = (EditText)findViewById(R.id.edtUID);
	    	edtSecurityCode = (EditText)findViewById(R.id.edtSecurityCode);
	    	edtName = (EditText)findViewById(R.id.edtNickName);
	    	
	    	btnScan = (Button)findViewById(R.id.btnScan);
	        btnScan.setOnClickListener(btnScanClickListener);
	        btnSearch = (Button)findViewById(R.id.btnSearch);
	        btnSearch.setOnClickListener(btnSearchOnClickListener);
	        btnOK = (Button)findViewById(R.id.btnOK);
	        btnOK.setOnClickListener(btnOKOnClickListener);
	        btnCancel = (Button)findViewById(R.id.btnCancel);
	        btnCancel.setOnClickListener(btnCancelOnClickListener);
	        
	        // A resume takes a scan result shared with QRCodeScanActivity into the UID field once,
	        // then clears it, so a later resume keeps what the user typed.
	        if( QRCodeScanActivity._QRCodeScanResult.length() > 0 )
	        	edtUID.setText(QRCodeScanActivity._QRCodeScanResult);
	        QRCodeScanActivity._QRCodeScanResult = "";
	        edtUID.invalidate();
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
	}
    
    private View.OnClickListener btnScanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			try {
				// Clearing the shared result before launching means an abandoned scan leaves
				// nothing for onActivityResult and onResume to copy into the UID field.
				QRCodeScanActivity._QRCodeScanResult = "";
				
				Intent intent = new Intent(AddDeviceActivity.this, QRCodeScanActivity.class);
				startActivityForResult(intent, REQUEST_CODE_GETUID_BY_SCAN_BARCODE);
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
        }
    };

    public void SetUID(String scanText)
    {
    	try {
			if( edtUID == null ) return;
			if( scanText == null ) return;
			// Text shorter than 20 characters is ignored, and text of exactly 20 characters is
			// used unchanged.
			if( scanText.length() < 20) return;

			// Longer scan results keep only their upper-case letters and digits
			if( scanText.length() > 20 )
			{
				// For example, a 23-character text of "id:" followed by 20 upper-case letters and
				// digits is reduced to those 20. The filtered text is not measured again, so it
				// may end up shorter than 20.
				String tmp = "";
				for( int i = 0; i < scanText.length(); i++ )
				{
					String l = scanText.substring(i, i+1);

					if( l.matches("[A-Z0-9]{1}"))
					{
						tmp += scanText.substring(i, i+1);
					}
				}

				scanText = tmp;
				// onResume, which follows onActivityResult, copies the shared result into the UID field
				QRCodeScanActivity._QRCodeScanResult = scanText;
			}

			Tools.Log.Print(3, "AddDevice get QRcode : " + scanText);

			// Focus then moves to the security code, the next field the user must fill.
			edtUID.setText(scanText);
			edtUID.invalidate();
	        edtSecurityCode.requestFocus();
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			Tools.Log.Print(3, "requestCode : " + requestCode);
			Tools.Log.Print(3, "resultCode : " + resultCode);

			// The result code is not checked; only a non-empty shared result from the scan
			// activity triggers SetUID.
			if (requestCode == REQUEST_CODE_GETUID_BY_SCAN_BARCODE) {
				if (QRCodeScanActivity._QRCodeScanResult.length() > 0 ) {
					SetUID(QRCodeScanActivity._QRCodeScanResult);
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}

    private View.OnClickListener btnSearchOnClickListener = new View.OnClickListener() {
        // Processor searches. PostProcessorUI then hides the progress bar, refills listDevices and
        // tells the list adapter its data changed.
        public void DoSearchCamera()
        {
			new Tools.SafeThread(AddDeviceActivity.this, Tools.GetFunctionName(new Object().getClass())) {
				// Filled on this thread; listDevices, which the adapter reads, changes only on the UI thread.
				private ArrayList<SearchResult> found = new ArrayList<SearchResult>();

				@Override
				public void Processor() {
					try {
						// The search blocks this worker thread; 3000 is passed to
						// CameraSet.SearchByLan as given, and a null result leaves found empty.
						JSONArray result = CameraSet.SearchByLan(3000);

						if( result != null )
						{
							for( int i = 0; i < result.length(); i++ )
							{
								JSONObject obj = result.getJSONObject(i);

								String uid = obj.optString("uid", "");

								// Entries without a UID are dropped, and a missing ipaddr shows as
								// an empty string.
								if( uid.length() > 0 )
								{
									found.add(new SearchResult(
											uid,
											obj.optString("ipaddr", ""),
											obj.optInt("port", 0))
									);
								}
							}
						}
					} catch (Exception e) {
						Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
					}
				}

				@Override
				public void PostProcessorUI() {
					// Views are found through the field _dlgSearchByLan, which each click on the
					// search button replaces with the newest dialog.
					final ListView lstSearchResult = (ListView)_dlgSearchByLan.findViewById(R.id.lstSearchResult);
					final ProgressBar pb = (ProgressBar)_dlgSearchByLan.findViewById(R.id.pbLanSearch);

					if( pb != null ) pb.setVisibility(View.GONE);

					// Replaces the earlier results instead of adding to them.
					listDevices.clear();
					listDevices.addAll(found);

					// The adapter reads listDevices itself, so this notification is what makes the
					// list show the new rows.
					if( lstSearchResult != null && lstSearchResult.getAdapter() != null )
					{
						SearchResultListAdapter a = (SearchResultListAdapter)lstSearchResult.getAdapter();
						a.notifyDataSetChanged();
					}
				}
			}.start();
        }
    	
		@Override
		public void onClick(View v) {
			try {
				_dlgSearchByLan = null;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AddDeviceActivity.this, R.style.HoloAlertDialog));

				_dlgSearchByLan = builder.create();

				_dlgSearchByLan.setTitle(AddDeviceActivity.this.getText(R.string.dialog_LanSearch));
				_dlgSearchByLan.setIcon(android.R.drawable.ic_menu_more);

				LayoutInflater factory = _dlgSearchByLan.getLayoutInflater();  
				View textEntryView = factory.inflate(R.layout.search_device, null);
				_dlgSearchByLan.setView(textEntryView);

				ProgressBar pb = (ProgressBar)textEntryView.findViewById(R.id.pbLanSearch);
				ListView lstSearchResult = (ListView)textEntryView.findViewById(R.id.lstSearchResult);
				final Button btnRefresh = (Button)textEntryView.findViewById(R.id.btnRefresh);
				
				// The adapter inflates rows with the dialog's inflater and reads listDevices, so a
				// new dialog starts with whatever the last search left there.
				lstSearchResult.setAdapter(new SearchResultListAdapter(_dlgSearchByLan.getLayoutInflater()));
				
				lstSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View itemView,
							int position, long id) {
						// The position indexes listDevices directly, matching the adapter's
						// getItem.
						SearchResult result = listDevices.get(position);
						edtUID.setText(result.UID);
						_dlgSearchByLan.dismiss();
					}		        	
				});

				pb.setVisibility(View.VISIBLE);

				// Refresh shows the progress bar again and runs a new search, whose results
				// replace the current list when it finishes.
				btnRefresh.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						pb.setVisibility(View.VISIBLE);
						DoSearchCamera();
					}
				});

				// The first search starts right after the dialog is shown.
				_dlgSearchByLan.show();

				DoSearchCamera();
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}
        
    };
    
    private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// The UID and security code must be non-empty after trimming, but the name is
				// checked untrimmed. A name of only spaces therefore passes and is stored as
				// typed.
				if( edtUID.getText().toString().trim().length() == 0 || edtName.getText().toString().length() == 0 || edtSecurityCode.getText().toString().trim().length() == 0 )
				{
					Toast.makeText(getApplication(), getApplication().getText(R.string.tips_all_field_can_not_empty).toString(), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The trimmed UID is passed in two positions, along with "admin" and the trimmed
				// security code. MainActivity.AddDevice returns "True" on success, and any other
				// string it returns is shown to the user as the warning text.
				String result = MainActivity.AddDevice(new DeviceInfo(
						0,
						edtUID.getText().toString().trim(),
						edtName.getText().toString(),
						edtUID.getText().toString().trim(),
						"admin",
						edtSecurityCode.getText().toString().trim(),
						"", 180, 6, 0, null));

				if( result.equals("True"))
				{
					Tools.HideSoftKeyboard(edtSecurityCode);
	        	
					// The camera list refresh is posted 500 ms ahead on a Handler for this thread,
					// so it runs after finish has been called on this activity.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {

							MainActivity._this.InitCameraList(true);
						}

					}, 500);

					_AddDeviceActivity.finish();
	        	}else
	        	{
	        		ShowAlert(getText(R.string.tips_warning), result, getString(R.string.ok));
	        		return;
	        	}

			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}
    	
    };
    
    private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// Finishes through the static reference set in onCreate.
				_AddDeviceActivity.finish();
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}
    	
    };
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
				// The home item is the up arrow enabled in onCreate. It finishes the activity, and
				// the call still falls through to the superclass.
				case android.R.id.home:

					finish();
					break;
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}

        return super.onOptionsItemSelected(item);
    }
    
    public void ShowAlert(CharSequence title, CharSequence msg, CharSequence ok)
    {
    	try {
    		// The alert is built on the static instance rather than on a passed context, and the
    		// OK button's empty listener means pressing it only closes the dialog.
    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_AddDeviceActivity);

        	alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        	alertDialogBuilder.setTitle(title);
        	alertDialogBuilder.setMessage(msg);
        	
        	alertDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
    				
    				@Override
    			public void onClick(DialogInterface dialog, int id) {
    			}
    		  }
        	);
        	
        	alertDialogBuilder.show();
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy(); 
	}
}
