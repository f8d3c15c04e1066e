/*
 * Lists the time zones from a string-array resource, highlights the one the device reports, and
 * asks for confirmation before sending a tapped zone to the device through MainActivity._Tunnel.
 * On each resume, RefreshTimeZoneStatus shows a waiting dialog, has Processor fetch the current
 * zone into the static _CurrentTZ, and then has PostProcessorUI update the title and redraw the
 * list so ValueAdapter can mark the matching row. A confirmed pick is split at its comma, its
 * "UTC±HH:MM" part is turned into signed minutes by getTotalMinute, and the name and minutes go to
 * SetTimeZone before the screen closes. While _Tunnel is null, no device call is made.
 */
package tw.com.synerix.eyeskyview;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torsavio.cloud.Tools;

import java.util.ArrayList;

import org.json.JSONObject;

public class SetTimezoneActivity extends AppCompatActivity
{

    /**
     * Static reference to the newest instance, set in onCreate; PostProcessorUI uses it to resolve
     * the title string.
     */
    private static SetTimezoneActivity _this;
    private static ActionBar actionBar;

    private static ListView _ListView;
    /**
     * The device's last reported zone as JSON, written by Processor and read by the title update
     * and by ValueAdapter.getView. It stays null until a fetch returns a value, and a failed fetch
     * leaves the previous value in place.
     */
    private static JSONObject _CurrentTZ;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        try
        {
            super.onCreate( savedInstanceState );
            setContentView( R.layout.activity_set_timezone );
            _this = this;

            Toolbar toolbar = findViewById( R.id.timezoneToolbar );
            setSupportActionBar( toolbar );
            actionBar = getSupportActionBar();
            actionBar.setTitle( getString( R.string.basicSetting_timezone ) );
            actionBar.setDisplayHomeAsUpEnabled( true );

            // The resource array is copied into an ArrayList because ValueAdapter's constructor
            // takes a list.
            String[] tzArray = getResources().getStringArray( R.array.timezone );
            ArrayList<String> tzList = new ArrayList();

            for( String s : tzArray )
                tzList.add( s );

            ValueAdapter valueAdapter = new ValueAdapter( this, R.layout.view_list_item, tzList );
            _ListView = findViewById( R.id.timezoneListView );
            _ListView.setAdapter( valueAdapter );
            _ListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
            {
                public void onItemClick( AdapterView<?> parent, View view, int position, long id )
                {
                    try
                    {
                        // The listener reads the array again and checks the position against its
                        // length, so a tap only acts on an existing entry, and only when a tunnel
                        // exists.
                        String[] tzArray = getResources().getStringArray( R.array.timezone );

                        if( MainActivity._Tunnel != null && position < tzArray.length )
                        {
                            final String _timezone = tzArray[ position ];
                            ShowTimezoneAlertDialog( _timezone );
                        }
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

    /**
     * Turns the part after the comma into signed minutes; that part starts with a space, so
     * substring(4) drops " UTC" and leaves e.g. "-04:00". Trace: hour "04", minute "00", giving
     * 4*(-60)-0 = -240; "+05:30" gives 5*60+30 = 330. A string without ':' or with non-digit parts
     * makes substring or parseInt throw.
     */
    private int getTotalMinute( String tzStr )
    {
        // e.g. Atlantic Standard Time, UTC-04:00
        tzStr = tzStr.substring( 4 );//UTC+-XXX:XX

        String hourStr;
        String minuteStr;
        int iHour;
        int iMinute;
        int iTotalMinute;

        // The sign is chosen only by the presence of '+'; any other string goes to the minus
        // branch.
        if( tzStr.indexOf( "+" ) != -1 )
        {
            hourStr = tzStr.substring( tzStr.indexOf( "+" ) + 1, tzStr.indexOf( ":" ) );
            minuteStr = tzStr.substring( tzStr.indexOf( ":" ) + 1 );

            iHour = Integer.parseInt( hourStr );
            iMinute = Integer.parseInt( minuteStr );
            iTotalMinute = iHour * 60 + iMinute;
        }
        else
        {
            hourStr = tzStr.substring( tzStr.indexOf( "-" ) + 1, tzStr.indexOf( ":" ) );
            minuteStr = tzStr.substring( tzStr.indexOf( ":" ) + 1 );

            iHour = Integer.parseInt( hourStr );
            iMinute = Integer.parseInt( minuteStr );
            // Both parts are negated, so "-03:30" gives -180-30 = -210 rather than -150.
            iTotalMinute = iHour * ( -60 ) - iMinute;
        }

        return iTotalMinute;
    }

    /**
     * Builds the confirmation dialog; its message shows the full entry, name and offset.
     */
    private void ShowTimezoneAlertDialog( final String _timezone )
    {
        try
        {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder( this );
            builder.setTitle( getResources().getString( R.string.basicSetting_timezone ) );
            builder.setMessage( getResources().getString( R.string.basicSetting_set_timezone ) + ":" + _timezone );

            builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick( DialogInterface dialog, int which )
                {
                    // Index 0 is the zone name and index 1 the offset part; an entry without a
                    // comma has no index 1.
                    String[] strArray = _timezone.split( "," );

                    // e.g. Atlantic Standard Time, UTC-04:00
                    int iTotalMinute = getTotalMinute( strArray[1] );

                    // The name is sent as bytes from getBytes(), which uses the platform default
                    // charset, alongside the minutes from getTotalMinute.
                    MainActivity._Tunnel.SetTimeZone( 1, iTotalMinute, strArray[0].getBytes(),
                        3000 );

                    // The screen closes right after sending; no refresh happens here, so the new
                    // zone shows only when this screen is opened again.
                    finish();
                }
            } );

            builder.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick( DialogInterface dialog, int which )
                {
                    // Cancelling also closes any waiting dialog that is still open, then dismisses
                    // the confirmation.
                    Tools.CloseWaitingDialog();
                    dialog.dismiss();
                }
            } );

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object() {}.getClass() );
        }
    }

    /**
     * Runs on each return to the foreground, so the title and highlight follow the device's
     * current setting.
     */
    public void onResume()
    {
        try
        {
            super.onResume();
            RefreshTimeZoneStatus();
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object() {}.getClass() );
        }
    }

    /**
     * The waiting dialog is shown before the thread starts and is closed in PostProcessorUI after
     * the views are updated; without a tunnel, neither happens.
     */
    public void RefreshTimeZoneStatus()
    {
        try
        {
            if( MainActivity._Tunnel != null )
            {
                Tools.ShowWaitingDialog( this, "", getString( R.string.loading ) );

                new Tools.SafeThread( this
                    , new Object().getClass().getName() )
                {
                    public void Processor()
                    {
                        try
                        {
                            _CurrentTZ = MainActivity._Tunnel.GetTimeZone( 3000 );
                        }
                        catch( Exception e )
                        {
                            Tools.ExceptionMsgPrintOut( e, new Object() {}.getClass() );
                        }
                    }

                    public void PostProcessorUI()
                    {
                        try
                        {
                            if( _CurrentTZ != null )
                            {
                                // Reads the "time_zone" key; if it is missing, the title ends in "
                                // / " with nothing after it.
                                String timezone = _CurrentTZ.optString( "time_zone", "" );
                                actionBar.setTitle( _this.getString( R.string.basicSetting_timezone ) + " / " + timezone );
                            }

                            if( _ListView != null )
                            {
                                // notifyDataSetChanged makes getView run again, so the highlight
                                // reflects the _CurrentTZ just fetched.
                                ValueAdapter valueAdapter = (ValueAdapter)_ListView.getAdapter();

                                if( valueAdapter != null )
                                    valueAdapter.notifyDataSetChanged();
                            }

                            Tools.CloseWaitingDialog();
                        }
                        catch( Exception e )
                        {
                            Tools.ExceptionMsgPrintOut( e, new Object() {}.getClass() );
                        }
                    }
                }.start();
            }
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
            int id = item.getItemId();

            switch( id )
            {
                // The toolbar's up arrow closes the screen; the item is still passed to the
                // superclass afterwards.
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

    /**
     * Inflates a new row view for each position and ignores convertView, so every redraw rebuilds
     * each visible row.
     */
    private class ValueAdapter extends ArrayAdapter< String >
    {
        public ValueAdapter( Context context, int resource, ArrayList objects )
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
                text1.setTextSize( 16 );
                text1.setText( item );
                text1.setTextColor( Color.DKGRAY );
                text1.setBackgroundColor( Color.WHITE );

                // Highlight the entry matching the device's current time zone
                if( _CurrentTZ != null )
                {
                    final String _currentOffset = _CurrentTZ.optString( "time_zone", "" );
                    // This is a substring match against the reported "time_zone" value; with the
                    // empty default, every entry contains "" and every row is highlighted.
                    if( item.contains( _currentOffset ) )
                    {
                        text1.setTextColor( Color.BLACK );
                        text1.setBackgroundColor( Color.LTGRAY );
                    }
                }
                return itemView;
            }
            catch( Exception e )
            {
                Tools.ExceptionMsgPrintOut( e, new Object() {}.getClass() );
                // If a row cannot be built, null is returned to the ListView.
                return null;
            }
        }
    }
}
