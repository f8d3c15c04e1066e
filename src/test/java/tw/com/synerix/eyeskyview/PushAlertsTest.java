package tw.com.synerix.eyeskyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.synerix.eyeskyview.AppTestSupport.*;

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

import standin.camera.StandInCameras;
import standin.push.PushServer;

/** Push alerts (issue 9): subscriptions follow the device list and interval screen; events become notifications. */
@RunWith( RobolectricTestRunner.class )
public class PushAlertsTest
{
    @Before
    public void launch()
    {
        FreshProcess();
        StandInCameras.Reset();
        // Cleared so the wait below passes only once this launch has obtained its own token.
        GCMReceiver._Token = null;
        Robolectric.buildActivity( MainActivity.class ).setup();
        Until( "push token", () -> GCMReceiver._Token != null );
        // Added as AddDeviceActivity does: push interval position 6 (off)
        assertEquals( "True", MainActivity.AddDevice( Device( CAM2, "Porch", "135790" ) ) );
        Until( "subscribed", () -> PushServer.Interval( CAM2 ) != null );
    }

    @After
    public void remove()
    {
        // A test may already have removed the device, so Get can return null here.
        DeviceInfo info = DatabaseManager.Get( CAM2, 0 );
        if( info != null )
            MainActivity.RemoveDevice( info );
    }

    @Test
    public void addingSubscribesAndRemovingUnsubscribes()
    {
        // The off position is still subscribed, with interval -1 on the server.
        assertEquals( Integer.valueOf( -1 ), PushServer.Interval( CAM2 ) );
        MainActivity.RemoveDevice( DatabaseManager.Get( CAM2, 0 ) );
        Until( "unsubscribed", () -> PushServer.Interval( CAM2 ) == null );
    }

    @Test
    public void intervalScreenShowsAndChangesTheInterval()
    {
        MainActivity._Device = DatabaseManager.Get( CAM2, 0 );
        SetTPNSAcvitity screen = Robolectric.buildActivity( SetTPNSAcvitity.class ).setup().get();
        ListView list = screen.findViewById( R.id.tpnsListView );
        shadowOf( list ).populateItems();
        // The stored position 6 is drawn black; other positions, such as 0, are light grey.
        assertEquals( Color.BLACK, ( (TextView) list.getChildAt( 6 ).findViewById( R.id.text1 ) ).getCurrentTextColor() );
        assertEquals( Color.LTGRAY, ( (TextView) list.getChildAt( 0 ).findViewById( R.id.text1 ) ).getCurrentTextColor() );

        list.performItemClick( list.getChildAt( 0 ), 0, 0 );
        Until( "interval 60", () -> Integer.valueOf( 60 ).equals( PushServer.Interval( CAM2 ) ) );
        // TpnsInterval stores the list position (0), while the server receives the interval it
        // stands for (60).
        assertEquals( 0, DatabaseManager.Get( CAM2, 0 ).TpnsInterval );
    }

    @Test
    public void cameraEventPostsANotificationOncePerInterval()
    {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService( Context.NOTIFICATION_SERVICE );
        MainActivity._this = null;

        // With the interval at -1, an event yields no MARSGCMService start.
        StandInCameras.RecordEvent( CAM2, 0 );
        assertEquals( 0, deliverPushes() );

        IOTCGCMService.UpdateDevice( CAM2, 60 );
        Until( "interval 60", () -> Integer.valueOf( 60 ).equals( PushServer.Interval( CAM2 ) ) );
        StandInCameras.RecordEvent( CAM2, 0 );
        // After the interval becomes 60, one event gives exactly one start and one notification,
        // titled with the device name.
        assertEquals( 1, deliverPushes() );
        Notification notification = shadowOf( manager ).getAllNotifications().get( 0 );
        assertEquals( "Porch", notification.extras.getString( Notification.EXTRA_TITLE ) );
        assertTrue( notification.extras.getString( Notification.EXTRA_TEXT ).startsWith( AlertEvent.GetEventDescription( 1 ) ) );
        // Tapping the notification opens MainActivity.
        assertEquals( MainActivity.class.getName(), shadowOf( notification.contentIntent ).getSavedIntent().getComponent().getClassName() );

        StandInCameras.RecordEvent( CAM2, 0 );
        // A second event within the same interval is not pushed again.
        assertEquals( 0, deliverPushes() );
    }

    /** Lets the pushes reach GCMReceiver and runs the MARSGCMService starts it made; returns how many. */
    private static int deliverPushes()
    {
        shadowOf( Looper.getMainLooper() ).idle();
        int count = 0;
        // Drains every service start the application recorded; only MARSGCMService starts are run,
        // each with a rising start id that doubles as the count.
        for( Intent start; ( start = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService() ) != null; )
            if( MARSGCMService.class.getName().equals( start.getComponent().getClassName() ) )
                Robolectric.buildService( MARSGCMService.class, start ).create().startCommand( 0, ++count );
        return count;
    }
}
