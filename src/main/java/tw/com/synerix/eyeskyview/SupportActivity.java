/*
 * Shows a support screen whose buttons lead to email, the FAQ, or the vendor website.
 * onSupportButtonClicked receives the clicked view and chooses the target from its id, and the
 * icon and text for the same target act the same way.
 */
package tw.com.synerix.eyeskyview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class SupportActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.support_viewer);
	}
	
	/**
	 * Email and FAQ open activities inside the app, while the website opens through an ACTION_VIEW
	 * intent; an id that matches no case does nothing.
	 */
	public void onSupportButtonClicked(View clickedButton){
		int clickedID;
		Intent launchIntent = new Intent();
		
		// The website intent is built on every click, even when an email or FAQ button was
		// pressed.
		Intent intWebsite = new Intent(Intent.ACTION_VIEW).setData(
			    Uri.parse("http://www.vendor.example"));
		clickedID = clickedButton.getId();
		
		switch(clickedID){
		case R.id.iconemail:
			launchIntent.setClass(this, SendmailActivity.class);
			startActivity(launchIntent);
			break;
		case R.id.iconfaqs:
			launchIntent.setClass(this, FAQActivity.class);
			startActivity(launchIntent);
			break;
		case R.id.iconwebsite:			
			startActivity(intWebsite);			
			break;
		case R.id.txtemail:
			launchIntent.setClass(this, SendmailActivity.class);
			startActivity(launchIntent);
			break;
		case R.id.txtfaqs:
			launchIntent.setClass(this, FAQActivity.class);
			startActivity(launchIntent);
			break;
		case R.id.txtwebsite:			
			startActivity(intWebsite);			
			break;
		}
	}

}
