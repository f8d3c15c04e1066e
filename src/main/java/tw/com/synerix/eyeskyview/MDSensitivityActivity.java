/*
 * Shows four motion-detection channel entries, each as a text label and an image button. A tap on
 * either one records its channel index in SetMDSensitivityActivity._CurrentChannel, then opens
 * that screen. The action bar's Up button closes the activity.
 */
package tw.com.synerix.eyeskyview;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torsavio.cloud.Tools;

public class MDSensitivityActivity extends AppCompatActivity
{
    /**
     * Index i in this array and in imageButtonIDs is channel i (0 to 3); that index, not the view
     * ID, is stored as each view's tag.
     */
    private static final int[] textViewIDs = {R.id.textView_MD_CH1, R.id.textView_MD_CH2, R.id.textView_MD_CH3, R.id.textView_MD_CH4};
    private static final int[] imageButtonIDs = {R.id.btn_MD_CH1, R.id.btn_MD_CH2, R.id.btn_MD_CH3, R.id.btn_MD_CH4};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_md_sensitivity);
            Toolbar toolbar = (Toolbar) findViewById(R.id.mdToolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The title text is wrapped in an HTML font tag so it shows in light grey.
                actionBar.setTitle(Html.fromHtml("<font color='#DDDDDD'>" + getResources().getString(R.string.title_activity_MD) + " </font>"));
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            // Both loops pass array indexes, so these arrays must stay in channel order.
            for (int iN = 0; iN < textViewIDs.length; iN++)
                TextViewInit(iN);
            for (int iN = 0; iN < imageButtonIDs.length; iN++)
                ImageButtonInit(iN);
        }
        catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
    }

    /**
     * Only defers to the superclass; no state is refreshed when the screen returns.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try {
            // Respond to the action bar's Up/Home button
            if (item.getItemId() == android.R.id.home) finish();
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
        // Even after finish(), the superclass result is still returned for the Home item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * id is an index into textViewIDs. If findViewById returns null, setTag throws, the catch logs
     * it, and that channel gets no click listener.
     */
    private void TextViewInit(int id)
    {
        try
        {
            TextView tv = (TextView) findViewById(textViewIDs[id]);
            // The tag is stored as a boxed Integer and unboxed in onClick to find which channel
            // was tapped.
            tv.setTag(id);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        int monitor_channel = (int)v.getTag();
                        // This must be set before startActivity, because the new activity reads
                        // the channel from this static field rather than from the intent.
                        SetMDSensitivityActivity._CurrentChannel = monitor_channel;
                        Intent goActivity = new Intent(MDSensitivityActivity.this, SetMDSensitivityActivity.class);
                        startActivity(goActivity);
                    }
                    catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
                }
            });
        }
        catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
    }

    /**
     * Same wiring as TextViewInit for the image buttons, so a label and its button lead to the
     * same channel screen.
     */
    private void ImageButtonInit(int id)
    {
        try
        {
            ImageButton button = (ImageButton) findViewById(imageButtonIDs[id]);
            button.setTag(id);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        int monitor_channel = (int)v.getTag();
                        SetMDSensitivityActivity._CurrentChannel = monitor_channel;
                        Intent goActivity = new Intent(MDSensitivityActivity.this, SetMDSensitivityActivity.class);
                        startActivity(goActivity);
                    }
                    catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
                }
            });
        }
        catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
    }
}
