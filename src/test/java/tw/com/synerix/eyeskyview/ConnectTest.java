package tw.com.synerix.eyeskyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Connecting to the stand-in cameras (issue 4). */
@RunWith( RobolectricTestRunner.class )
public class ConnectTest
{
    static final String CAM1 = "STANDINCAM0000000001";
    static final String CAM2 = "STANDINCAM0000000002";

    private Context context;

    @Before
    public void freshProcess()
    {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        context = RuntimeEnvironment.getApplication();
        MainActivity._DeviceInfoFile = "DevInfo.dat";
        MainActivity._this = null;
        MainActivity._Device = null;
        MainActivity._Tunnel = null;
        MainActivity._Client = null;
        ReflectionHelpers.setStaticField( MainActivity.class, "_TabHost", null );
        while( DatabaseManager.DataCount() > 0 )
            DatabaseManager.Remove( ( (DeviceInfo) DatabaseManager.Get( 0 ) ).UID, -1 );
        CameraSet.Finish();
    }

    static void Until( String what, BooleanSupplier done )
    {
        long end = System.currentTimeMillis() + 15000;
        while( !done.getAsBoolean() )
        {
            assertTrue( "timed out: " + what + " " + MainActivity._this.getSupportActionBar().getTitle(), System.currentTimeMillis() < end );
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 50 ) );
            try { Thread.sleep( 20 ); } catch( InterruptedException e ) { }
        }
    }

    private MainActivity StartWith( String uid, String name, String code )
    {
        DatabaseManager.Add( new DeviceInfo( 0, uid, name, uid, "admin", code, "", 180, 6, 0, null ) );
        DatabaseManager._SystemInfo._PrevSelectedDevice = uid;
        DatabaseManager.SaveData( new File( context.getFilesDir(), "DevInfo.dat" ).getAbsolutePath() );
        return Robolectric.buildActivity( MainActivity.class ).setup().get();
    }

    @Test
    public void connectsOnStart()
    {
        MainActivity main = StartWith( CAM2, "Garage", "135790" );
        String connected = "   Garage/" + context.getString( R.string.connstus_connected );
        Until( "connected title", () -> connected.equals( String.valueOf( main.getSupportActionBar().getTitle() ) ) );
        assertEquals( 4, MainActivity._Tunnel.GetConnectionCount() );
    }
}
