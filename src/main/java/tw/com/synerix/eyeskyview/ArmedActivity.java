/*
 * Shows four channel buttons under a toolbar with an up arrow. Tapping one records its index in
 * CameraSettingActivity's static _CurrentChannel and opens CameraSettingActivity, so the chosen
 * channel travels through that field rather than through the intent.
 */
package tw.com.synerix.eyeskyview;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torsavio.cloud.Tools;

public class ArmedActivity extends AppCompatActivity {
	/**
	 * Array position is the channel index, from 0 for channel_Button1 to 3 for channel_Button4, so
	 * adding a button here is enough for onCreate to set it up.
	 */
	private static final int imageButtonID[] = new int[]{
		R.id.channel_Button1,
		R.id.channel_Button2,
		R.id.channel_Button3,
		R.id.channel_Button4
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_armed);

			Toolbar toolBar = (Toolbar) findViewById(R.id.armedToolbar);
			setSupportActionBar(toolBar);
			ActionBar actionBar = getSupportActionBar();

			actionBar.setTitle(Html.fromHtml("<font color='#DDDDDD'>" + ArmedActivity.this.getResources().getString(R.string.back_name) +" </font>"));
			actionBar.setDisplayHomeAsUpEnabled(true);

			for( int i = 0; i < imageButtonID.length; i++ )
			{
				ImageButtonInit(i);
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}

	private void ImageButtonInit(int index)
	{
		try {
			ImageButton imageButton = (ImageButton)findViewById(imageButtonID[index]);
			// The index is kept as the view's tag so one listener shape serves every button. The
			// tag holds a boxed Integer, which the click unboxes with the cast.
			imageButton.setTag(index);

			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						int videoIndex = (int)v.getTag();

						// The static field must be set before startActivity, since the intent
						// carries no extras.
						CameraSettingActivity._CurrentChannel = videoIndex;

						Intent intent = new Intent(ArmedActivity.this, CameraSettingActivity.class);
						ArmedActivity.this.startActivity(intent);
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
	public void onResume() {	
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
				// The up arrow closes this screen, and the method still returns the superclass
				// result.
				case android.R.id.home:
					finish();
					break;
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}

		return super.onOptionsItemSelected(item);
	}
}
