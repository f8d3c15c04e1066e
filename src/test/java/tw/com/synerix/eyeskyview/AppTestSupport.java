package tw.com.synerix.eyeskyview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.camera.StandInCameras;

/** What the tests share: a fresh process's state, waiting on worker threads, the app started on a stored device. */
class AppTestSupport
{
    static final String CAM1 = "STANDINCAM0000000001";
    static final String CAM2 = "STANDINCAM0000000002";

    /** MainActivity's statics and the in-memory store as a new process has them. */
    static void FreshProcess()
    {
        MainActivity._DeviceInfoFile = "DevInfo.dat";
        MainActivity._this = null;
        MainActivity._Device = null;
        MainActivity._Tunnel = null;
        MainActivity._Client = null;
        ReflectionHelpers.setStaticField( MainActivity.class, "_TabHost", null );
        ReflectionHelpers.setStaticField( MainActivity.class, "_MainMenu", null );
        while( DatabaseManager.DataCount() > 0 )
            DatabaseManager.Remove( ( (DeviceInfo) DatabaseManager.Get( 0 ) ).UID, -1 );
        DatabaseManager._SystemInfo._PrevSelectedDevice = "";
        DatabaseManager._SystemInfo._IsDebuggerMode = false;
        CameraSet.Finish();
    }

    /** Runs the main looper until done holds, for at most 15 s. */
    static void Until( String what, BooleanSupplier done )
    {
        long end = System.currentTimeMillis() + 15000;
        while( !done.getAsBoolean() )
        {
            assertTrue( "timed out: " + what, System.currentTimeMillis() < end );
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 50 ) );
            try { Thread.sleep( 20 ); } catch( InterruptedException e ) { }
        }
    }

    /** A device record as AddDeviceActivity makes it (account admin, push interval position 6: off). */
    static DeviceInfo Device( String uid, String name, String code )
    {
        return new DeviceInfo( 0, uid, name, uid, "admin", code, "", 180, 6, 0, null );
    }

    /** Adds the device to the in-memory store (a stored one keeps the rest) and returns the stored record. */
    static DeviceInfo Store( String uid, String name, String code )
    {
        DatabaseManager.Add( Device( uid, name, code ) );
        return DatabaseManager.Get( uid, 0 );
    }

    /** Stores the device as the previously selected one and starts MainActivity, which connects to it. */
    static MainActivity StartWith( String uid, String name, String code )
    {
        Context context = RuntimeEnvironment.getApplication();
        Store( uid, name, code );
        DatabaseManager._SystemInfo._PrevSelectedDevice = uid;
        DatabaseManager.SaveData( new File( context.getFilesDir(), "DevInfo.dat" ).getAbsolutePath() );
        return Robolectric.buildActivity( MainActivity.class ).setup().get();
    }

    /** Starts the app on the device and waits until all four channels are connected. */
    static MainActivity Connected( String uid, String name, String code )
    {
        MainActivity main = StartWith( uid, name, code );
        Until( "connected", () -> MainActivity._Tunnel != null && MainActivity._Tunnel.GetConnectionCount() >= 4 && !Tools.IsWaitingDialogVisible() );
        return main;
    }

    /** A fresh process and the stand-in cameras as delivered, then Connected. */
    static MainActivity FreshConnected( String uid, String name, String code )
    {
        FreshProcess();
        StandInCameras.Reset();
        return Connected( uid, name, code );
    }

    /** Waits until the main screen's title shows the device's name and status. */
    static void UntilTitle( MainActivity main, String name, int status )
    {
        String title = "   " + name + "/" + main.getString( status );
        Until( title, () -> title.equals( String.valueOf( main.getSupportActionBar().getTitle() ) ) );
    }

    /** The latest dialog once the main looper has run what was posted. */
    static Dialog LatestDialog()
    {
        shadowOf( Looper.getMainLooper() ).idle();
        return ShadowDialog.getLatestDialog();
    }
}
