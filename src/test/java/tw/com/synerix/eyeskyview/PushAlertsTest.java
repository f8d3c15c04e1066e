package tw.com.synerix.eyeskyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import standin.camera.StandInCameras;
import standin.push.PushServer;

/** Push alerts (issue 9): subscriptions follow the device list and interval screen; events become notifications. */
@RunWith( RobolectricTestRunner.class )
public class PushAlertsTest
{
    private static final String UID = "STANDINCAM0000000002";

    @Before
    public void launch() throws Exception
    {
        GCMReceiver._Token = null;
        Robolectric.buildActivity( MainActivity.class ).setup();
        await( () -> GCMReceiver._Token != null );
        // Added as AddDeviceActivity does: push interval position 6 (off)
        assertEquals( "True", MainActivity.AddDevice( new DeviceInfo( 0, UID, "Porch", UID, "admin", "135790", "", 180, 6, 0, null ) ) );
        await( () -> PushServer.Interval( UID ) != null );
    }

    @After
    public void remove()
    {
        DeviceInfo info = DatabaseManager.Get( UID, 0 );
        if( info != null )
            MainActivity.RemoveDevice( info );
    }

    @Test
    public void addingSubscribesAndRemovingUnsubscribes() throws Exception
    {
        assertEquals( Integer.valueOf( -1 ), PushServer.Interval( UID ) );
        MainActivity.RemoveDevice( DatabaseManager.Get( UID, 0 ) );
        await( () -> PushServer.Interval( UID ) == null );
    }

    @Test
    public void intervalScreenShowsAndChangesTheInterval() throws Exception
    {
        MainActivity._Device = DatabaseManager.Get( UID, 0 );
        SetTPNSAcvitity screen = Robolectric.buildActivity( SetTPNSAcvitity.class ).setup().get();
        ListView list = screen.findViewById( R.id.tpnsListView );
        shadowOf( list ).populateItems();
        assertEquals( Color.BLACK, ( (TextView) list.getChildAt( 6 ).findViewById( R.id.text1 ) ).getCurrentTextColor() );
        assertEquals( Color.LTGRAY, ( (TextView) list.getChildAt( 0 ).findViewById( R.id.text1 ) ).getCurrentTextColor() );

        list.performItemClick( list.getChildAt( 0 ), 0, 0 );
        await( () -> Integer.valueOf( 60 ).equals( PushServer.Interval( UID ) ) );
        assertEquals( 0, DatabaseManager.Get( UID, 0 ).TpnsInterval );
    }

    @Test
    public void cameraEventPostsANotificationOncePerInterval() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService( Context.NOTIFICATION_SERVICE );
        MainActivity._this = null;

        StandInCameras.RecordEvent( UID, 0 );
        assertEquals( 0, deliverPushes() );

        IOTCGCMService.UpdateDevice( UID, 60 );
        await( () -> Integer.valueOf( 60 ).equals( PushServer.Interval( UID ) ) );
        StandInCameras.RecordEvent( UID, 0 );
        assertEquals( 1, deliverPushes() );
        Notification notification = shadowOf( manager ).getAllNotifications().get( 0 );
        assertEquals( "Porch", notification.extras.getString( Notification.EXTRA_TITLE ) );
        assertTrue( notification.extras.getString( Notification.EXTRA_TEXT ).startsWith( AlertEvent.GetEventDescription( 1 ) ) );
        assertEquals( MainActivity.class.getName(), shadowOf( notification.contentIntent ).getSavedIntent().getComponent().getClassName() );

        StandInCameras.RecordEvent( UID, 0 );
        assertEquals( 0, deliverPushes() );
    }

    /** Lets the pushes reach GCMReceiver and runs the MARSGCMService starts it made; returns how many. */
    private static int deliverPushes()
    {
        shadowOf( Looper.getMainLooper() ).idle();
        int count = 0;
        for( Intent start; ( start = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService() ) != null; )
            if( MARSGCMService.class.getName().equals( start.getComponent().getClassName() ) )
                Robolectric.buildService( MARSGCMService.class, start ).create().startCommand( 0, ++count );
        return count;
    }

    /** Bounded polling for the push worker thread. */
    private static void await( Callable<Boolean> condition ) throws Exception
    {
        for( long end = System.currentTimeMillis() + 5000; !condition.call(); Thread.sleep( 10 ) )
        {
            shadowOf( Looper.getMainLooper() ).idle();
            assertTrue( "timed out", System.currentTimeMillis() < end );
        }
    }
}
