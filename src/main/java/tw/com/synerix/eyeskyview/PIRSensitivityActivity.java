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

/**
 * Lists four channels, on the motion detection chooser's layout. Tapping a channel's label or its
 * button opens SetPIRSensitivityActivity for that channel.
 */
public class PIRSensitivityActivity extends AppCompatActivity
{
    /**
     * Parallel arrays: index i is channel i in both and becomes the view tag.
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
                actionBar.setTitle(Html.fromHtml("<font color='#DDDDDD'>" + getResources().getString(R.string.title_activity_setPIR) + " </font>"));
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            for (int iN = 0; iN < textViewIDs.length; iN++)
            {
                TextView tv = (TextView) findViewById(textViewIDs[iN]);
                tv.setTag(iN);
                tv.setOnClickListener(_ChannelClick);
                ImageButton ton = (ImageButton) findViewById(imageButtonIDs[iN]);
                ton.setTag(iN);
                ton.setOnClickListener(_ChannelClick);
            }
        }
        catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try {
            // Respond to the action bar's Up/Home button
            if (item.getItemId() == android.R.id.home) finish();
        } catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared by a channel's label and its button; the tag is the channel.
     */
    private final View.OnClickListener _ChannelClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try
            {
                // SetPIRSensitivityActivity reads the channel from its static field.
                SetPIRSensitivityActivity._CurrentChannel = (int)v.getTag();
                startActivity(new Intent(PIRSensitivityActivity.this, SetPIRSensitivityActivity.class));
            }
            catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
        }
    };
}
