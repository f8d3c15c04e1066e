/*
 * Lists the video quality options from a resource array for one channel, marks the device's
 * current setting, and sends a tapped option to the device. The channel index comes from
 * channelSpinner, which is hidden, so the user cannot change it here. onResume and spinner
 * selection both call RefreshVideoQualityStatus, which reads the channel's setting through
 * MainActivity._Tunnel, stores it 0-based in _CurrentChVideoQuality, and redraws the list. A tap
 * sends the 1-based value of the row to SetStreamCtrl and closes the screen.
 */
package tw.com.synerix.eyeskyview;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torsavio.cloud.Tools;

import java.util.ArrayList;

public class SetVideoQualityActivity extends AppCompatActivity
{
    private ListView videoQualityListView = null;
    private Spinner channelSpinner = null;

    /**
     * 0-based index of the channel's current quality, where -1 means unknown. getView turns a
     * negative value into 0, so the first row is marked when nothing is known.
     */
    private int _CurrentChVideoQuality = -1;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        try
        {
            super.onCreate( savedInstanceState );
            setContentView( R.layout.activity_set_video_quality );

            Toolbar toolbar = findViewById( R.id.videoQualityToolbar );
            setSupportActionBar( toolbar );
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle( getString( R.string.basicSetting_videoQuality ) );
            actionBar.setDisplayHomeAsUpEnabled( true );

            // Spinner choices "1" to "4" map to channel positions 0 to 3, which are passed to the
            // tunnel calls.
            String[] sa = { "1", "2", "3", "4" };
            ArrayAdapter aa = new ArrayAdapter( this, R.layout.view_list_item, sa );

            channelSpinner = findViewById( R.id.channelSpinner );
            channelSpinner.setVisibility( View.GONE );
            channelSpinner.setAdapter( aa );
            channelSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener()
                {
                    // The list is enabled only when the tunnel reports that channel as connected;
                    // without a tunnel it stays disabled, but its current value is still
                    // refreshed.
                    public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
                    {
                        try
                        {
                            boolean bConnected = false;
                            if( MainActivity._Tunnel != null )
                                bConnected = MainActivity._Tunnel.IsConnected( position );

                            if( videoQualityListView != null )
                                videoQualityListView.setEnabled( bConnected );

                            RefreshVideoQualityStatus( position );
                        }
                        catch( Exception e )
                        {
                            Tools.ExceptionMsgPrintOut( e, new Object() {}.getClass() );
                        }
                    }

                    public void onNothingSelected( AdapterView<?> parent )
                    {
                        if( videoQualityListView != null )
                            videoQualityListView.setEnabled( false );
                    }
                } );


            ArrayList<String> videoQualityArrayList = new ArrayList();
            String[] videoQualityArray = getResources().getStringArray( R.array.video_quality );

            for( String s : videoQualityArray )
                videoQualityArrayList.add( s );

            VideoQualityAdapter valueAdapter = new VideoQualityAdapter( this, R.layout.view_list_item, videoQualityArrayList );
            videoQualityListView = findViewById( R.id.videoQualityListView );
            videoQualityListView.setAdapter( valueAdapter );

            videoQualityListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
            {

                public void onItemClick( AdapterView<?> parent, View view, int position, long id )
                {
                    try
                    {
                        // Rows are 0-based and device values are 1-based: tapping row 0 sends 1,
                        // and row 2 sends 3.
                        if( MainActivity._Tunnel != null )
                            MainActivity._Tunnel.SetStreamCtrl( channelSpinner.getSelectedItemPosition(),
                                (byte)( position + 1 ), 3000 );

                        // The screen closes after a tap even when no tunnel exists and nothing was
                        // sent.
                        finish();
                    }
                    catch( Exception e )
                    {
                        Tools.ExceptionMsgPrintOut( e, new Object() {}.getClass() );
                    }
                }
            } );
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object() {}.getClass() );
        }
    }

    public void onResume()
    {
        try
        {
            super.onResume();

            // Falls back to channel 0 when the spinner is missing. getSelectedItemPosition returns
            // -1 when nothing is selected, and the refresh then skips the device read.
            int iSelectedPosition = 0;
            if( channelSpinner != null )
                iSelectedPosition = channelSpinner.getSelectedItemPosition();

            RefreshVideoQualityStatus( iSelectedPosition );
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object() {}.getClass() );
        }
    }

    /**
     * Resets the value to unknown first, so a missing tunnel or a negative channel leaves no stale
     * mark. Trace: a device value of 2 becomes 1, which marks the second row. The tunnel read is
     * made on the calling thread.
     */
    private void RefreshVideoQualityStatus( int iSelectedPosition )
    {
        try
        {
            _CurrentChVideoQuality = -1;

            if( iSelectedPosition >= 0 && MainActivity._Tunnel != null )
                _CurrentChVideoQuality = MainActivity._Tunnel.GetStreamCtrl( iSelectedPosition, 3000 ) - 1;

            if( videoQualityListView != null )
                ( (VideoQualityAdapter) videoQualityListView.getAdapter() ).notifyDataSetChanged();

            // Closes any waiting dialog left open by another screen; this activity opens none
            // itself.
            Tools.CloseWaitingDialog();
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object() {}.getClass() );
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        try
        {
            switch( item.getItemId() )
            {
                case android.R.id.home:
                    finish();
                    break;

                default:
                    break;
            }
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object() {}.getClass() );
        }

        return super.onOptionsItemSelected( item );
    }

    private class VideoQualityAdapter extends ArrayAdapter< String >
    {
        public VideoQualityAdapter( Context context, int resource, ArrayList objects )
        {
            super( context, resource, objects );
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            try
            {
                final String item = getItem( position );
                View itemView = LayoutInflater.from( parent.getContext() ).inflate( R.layout.view_list_item, parent, false );

                TextView text1 = itemView.findViewById( R.id.text1 );

                // A negative value is clamped to 0 in the shared field itself, so after the first
                // row is drawn the unknown state has become row 0.
                if( _CurrentChVideoQuality < 0 )
                    _CurrentChVideoQuality = 0;

                text1.setText( item );
                // The current setting is drawn in black and the others in light gray.
                text1.setTextColor( ( position == _CurrentChVideoQuality ) ? Color.BLACK : Color.LTGRAY );
                return itemView;
            }
            catch( Exception e )
            {
                Tools.ExceptionMsgPrintOut( e, new Object() {}.getClass() );
                return null;
            }
        }
    }

}
