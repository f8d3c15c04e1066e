/*
 * Checks that devices survive in DevInfo.dat and through the screens: a restart restores devices,
 * selection, debug mode and snapshots; a first start imports the older SQLite store; the add, edit
 * and remove screens change both memory and file; ten taps on the version turn debug mode on. A
 * restart is played as FreshProcess followed either by StartMain, which builds MainActivity and
 * lets it load the file, or by DatabaseManager.LoadData on devInfo. No camera connection is
 * awaited, so only the stored records are checked, along with list rows, toasts and dialogs.
 */
package tw.com.synerix.eyeskyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.synerix.eyeskyview.AppTestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DatabaseManagerV1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Keeping devices (issue 3): the device list, add, edit and remove, restart, debug mode. */
@RunWith( RobolectricTestRunner.class )
public class DevicesTest
{
    /**
     * Three 20-character UIDs; the add test drops one character to get the 19 that the UID check
     * refuses.
     */
    private static final String UID_A = "AAAA1111BBBB2222CC01";
    private static final String UID_B = "AAAA1111BBBB2222CC02";
    private static final String UID_C = "AAAA1111BBBB2222CC03";

    /**
     * Set in freshProcess, after the Robolectric application exists.
     */
    private Context context;
    /**
     * The file DevInfo.dat in the app's files directory, the same name FreshProcess gives
     * MainActivity._DeviceInfoFile, so saves here are what a start reads.
     */
    private File devInfo;

    @Before
    public void freshProcess()
    {
        // Resets MainActivity's statics and empties the in-memory store; the file is left alone.
        FreshProcess();
        context = RuntimeEnvironment.getApplication();
        // Files saved here stand for an earlier run's state.
        devInfo = new File( context.getFilesDir(), "DevInfo.dat" );
    }

    /**
     * Whatever is saved before FreshProcess must come back after a start.
     */
    @Test
    public void restartKeepsDevicesSelectionDebugModeAndSnapshots() throws Exception
    {
        // An earlier run stored two devices, chose the second, turned debug mode on and kept a snapshot
        Store( UID_A, "Porch", "123456" );
        // The snapshot is put on the record Store returns, so SaveData writes it as part of
        // Garage.
        Store( UID_B, "Garage", "654321" ).Snapshots[ 2 ] = Bitmap.createBitmap( 64, 36, Bitmap.Config.ARGB_8888 );
        DatabaseManager._SystemInfo._PrevSelectedDevice = UID_B;
        DatabaseManager._SystemInfo._IsDebuggerMode = true;
        // Written before FreshProcess clears memory, so only the file can restore these values.
        DatabaseManager.SaveData( devInfo.getAbsolutePath() );
        FreshProcess();

        // StartMain also idles long enough for the camera list to be built.
        MainActivity main = StartMain();
        assertEquals( 2, DatabaseManager.DataCount() );
        assertTrue( DatabaseManager._SystemInfo._IsDebuggerMode );
        // A height of 36 shows the bitmap survived the file round trip.
        assertEquals( 36, DatabaseManager.Get( UID_B, 3 ).Snapshots[ 2 ].getHeight() );

        // The device list lists both, the previously selected one marked Selected
        ListView list = OpenDeviceList( main ).findViewById( R.id.deviceListView );
        // Rows follow the stored order: Porch first, Garage second.
        assertEquals( 2, list.getChildCount() );
        // Porch was not the previous choice, so its button reads Select, not Selected.
        assertRow( list.getChildAt( 0 ), "Porch / ", UID_A, context.getString( R.string.txtSelect ) );
        assertRow( list.getChildAt( 1 ), "Garage / ", UID_B, context.getString( R.string.txtSelected ) );
    }

    @Test
    public void firstStartImportsThePreviousStore() throws Exception
    {
        // A row in the old table's columns: UID, nickname, account and code.
        ContentValues row = new ContentValues();
        row.put( "dev_uid", UID_C );
        row.put( "dev_nickname", "Old camera" );
        row.put( "view_acc", "admin" );
        row.put( "view_pwd", "112233" );
        // DatabaseManagerV1 writes the row into the older SQLite store that a first start imports
        // from.
        new DatabaseManagerV1( context ).getWritableDatabase().insert( DatabaseManagerV1.TABLE_DEVICE, null, row );

        // No DevInfo.dat has been written here, so this start takes the import path.
        StartMain();
        assertEquals( "Old camera", DatabaseManager.Get( UID_C, 0 ).NickName );
        // Clearing memory and reloading the file shows the import was also saved to DevInfo.dat.
        FreshProcess();
        assertTrue( DatabaseManager.LoadData( devInfo.getAbsolutePath() ) );
        // The imported code came from view_pwd.
        assertEquals( "112233", DatabaseManager.Get( UID_C, 0 ).View_Password );
    }

    /**
     * Each screen's change is checked in memory, on the list, and after a restart from the file.
     */
    @Test
    public void addEditAndRemoveThroughTheScreens() throws Exception
    {
        Store( UID_A, "Porch", "123456" );
        // Saved so the start finds Porch.
        DatabaseManager.SaveData( devInfo.getAbsolutePath() );
        MainActivity main = StartMain();
        DeviceListActivity deviceList = OpenDeviceList( main );

        // Add device refuses an empty field and a UID that is not 20 characters
        shadowOf( deviceList ).clickMenuItem( R.id.menu_add_device );
        // Built from the intent the list's menu recorded.
        AddDeviceActivity add = Robolectric.buildActivity( AddDeviceActivity.class, shadowOf( deviceList ).getNextStartedActivity() ).setup().get();
        // An empty name is refused with a toast, before the UID is checked.
        Fill( add, UID_B, "", "000000" );
        assertEquals( context.getString( R.string.tips_all_field_can_not_empty ), ShadowToast.getTextOfLatestToast() );
        // A 19-character UID is refused with an AlertDialog instead of a toast.
        Fill( add, UID_B.substring( 1 ), "Garage", "000000" );
        assertEquals( context.getString( R.string.tips_dev_uid_character ), shadowOf( (AlertDialog) ShadowDialog.getLatestDialog() ).getMessage().toString() );
        // Neither refusal stored anything.
        assertEquals( 1, DatabaseManager.DataCount() );
        Fill( add, UID_B, "Garage", "000000" );
        // A valid entry is stored and the add screen finishes.
        assertTrue( add.isFinishing() );
        // Resume rebuilds the rows, now two.
        ListView list = Resume( deviceList );
        assertEquals( 2, list.getChildCount() );
        // Passing null skips the button text, which only the restart test checks.
        assertRow( list.getChildAt( 1 ), "Garage / ", UID_B, null );

        // A row tap opens the device's edit screen: rename, then change the security code
        list.getChildAt( 1 ).performClick();
        // The row tap starts the edit screen through an intent that names the device.
        EditDeviceActivity edit = Robolectric.buildActivity( EditDeviceActivity.class, shadowOf( deviceList ).getNextStartedActivity() ).setup().get();
        assertEquals( UID_B, ( (TextView) edit.findViewById( R.id.txtEditDeviceUID ) ).getText().toString() );
        // An empty name is refused on the edit screen itself
        ( (EditText) edit.findViewById( R.id.edtEditDeviceName ) ).setText( "" );
        edit.findViewById( R.id.btnEditDeviceSave ).performClick();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals( context.getString( R.string.tips_camera_name ), shadowOf( refused ).getMessage().toString() );
        // The refusal dialog is built on the edit screen's context, not on the list's or main's.
        assertSame( edit, ( (ContextWrapper) refused.getContext() ).getBaseContext() );
        // The refused save left the stored name unchanged.
        assertEquals( "Garage", DatabaseManager.Get( UID_B, 0 ).NickName );
        ( (EditText) edit.findViewById( R.id.edtEditDeviceName ) ).setText( "Carport" );
        // The rename is saved now; the code change below uses old code 000000, the one Fill
        // stored.
        edit.findViewById( R.id.btnEditDeviceSave ).performClick();
        edit.findViewById( R.id.btnEditDeviceCode ).performClick();
        Dialog code = ShadowDialog.getLatestDialog();
        ( (EditText) code.findViewById( R.id.edtOldPassword ) ).setText( "000000" );
        ( (EditText) code.findViewById( R.id.edtNewPassword ) ).setText( "4321x" );
        ( (EditText) code.findViewById( R.id.edtConfirmPassword ) ).setText( "4321x" );
        // Not checked yet; the restart below checks both the name and the code.
        code.findViewById( R.id.btnOK ).performClick();

        // A restart finds both in DevInfo.dat
        FreshProcess();
        // The list opened after the restart is reused for the removal.
        deviceList = OpenDeviceList( StartMain() );
        assertEquals( "Carport", DatabaseManager.Get( UID_B, 0 ).NickName );
        assertEquals( "4321x", DatabaseManager.Get( UID_B, 0 ).View_Password );

        // Remove, after its confirmation, takes it off the list and out of DevInfo.dat
        ( (ListView) deviceList.findViewById( R.id.deviceListView ) ).getChildAt( 1 ).performClick();
        // The same row tap opens the edit screen for Garage.
        edit = Robolectric.buildActivity( EditDeviceActivity.class, shadowOf( deviceList ).getNextStartedActivity() ).setup().get();
        edit.findViewById( R.id.btnEditDeviceRemove ).performClick();
        // The confirmation dialog's sure button removes the device.
        ShadowDialog.getLatestDialog().findViewById( R.id.dialog_btn_sure ).performClick();
        // Idling runs what the removal posted, after which the edit screen finishes.
        shadowOf( Looper.getMainLooper() ).idle();
        assertTrue( edit.isFinishing() );
        // The list shrinks to one row on resume.
        assertEquals( 1, Resume( deviceList ).getChildCount() );
        FreshProcess();
        // LoadData returns true once the file is read; Garage is absent from it.
        assertTrue( DatabaseManager.LoadData( devInfo.getAbsolutePath() ) );
        assertNull( DatabaseManager.Get( UID_B, 0 ) );
        assertEquals( 1, DatabaseManager.DataCount() );
    }

    /**
     * Debug mode turns on at the tenth tap, not before, and is saved to DevInfo.dat.
     */
    @Test
    public void tenTapsOnAboutVersionTurnOnDebugModeAndSaveIt() throws Exception
    {
        MainActivity main = StartMain();
        // The home button opens the about dialog holding the version text.
        shadowOf( main ).clickMenuItem( android.R.id.home );
        View version = ShadowDialog.getLatestDialog().findViewById( R.id.txtVersion );
        // Nine taps leave debug mode off.
        for( int i = 0; i < 9; i++ )
            version.performClick();
        assertFalse( DatabaseManager._SystemInfo._IsDebuggerMode );
        version.performClick();
        assertTrue( DatabaseManager._SystemInfo._IsDebuggerMode );
        // Reloading the file shows the tenth tap also saved it.
        FreshProcess();
        assertTrue( DatabaseManager.LoadData( devInfo.getAbsolutePath() ) );
        assertTrue( DatabaseManager._SystemInfo._IsDebuggerMode );
    }

    private MainActivity StartMain() throws Exception
    {
        // setup runs create, start and resume; the tests expect the store already loaded from
        // DevInfo.dat when it returns.
        MainActivity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
        // The camera list is built 500 ms after resume
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 600 ) );
        return main;
    }

    /**
     * Opens the device list from main's menu and lays out its rows.
     */
    private DeviceListActivity OpenDeviceList( MainActivity main )
    {
        shadowOf( main ).clickMenuItem( R.id.menu_item_list_device );
        // Built from the intent main recorded, as in a real start.
        DeviceListActivity list = Robolectric.buildActivity( DeviceListActivity.class, shadowOf( main ).getNextStartedActivity() ).setup().get();
        Layout( list );
        return list;
    }

    /** Back on the device list: it rebuilds its rows on resume. */
    private static ListView Resume( DeviceListActivity deviceList )
    {
        // Called directly, so only the activity's own rebuild runs, with no lifecycle change.
        deviceList.onResume();
        return Layout( deviceList );
    }

    /**
     * populateItems turns the adapter's rows into ListView children, which Robolectric does not do
     * unaided.
     */
    private static ListView Layout( Activity activity )
    {
        ListView list = activity.findViewById( R.id.deviceListView );
        shadowOf( list ).populateItems();
        return list;
    }

    private static void Fill( AddDeviceActivity add, String uid, String name, String code )
    {
        ( (EditText) add.findViewById( R.id.edtUID ) ).setText( uid );
        ( (EditText) add.findViewById( R.id.edtNickName ) ).setText( name );
        ( (EditText) add.findViewById( R.id.edtSecurityCode ) ).setText( code );
        add.findViewById( R.id.btnOK ).performClick();
    }

    /** Name, then " / " and the status */
    private static void assertRow( View row, String namePrefix, String uid, String button )
    {
        // The name must be longer than the prefix, so some status follows the separator.
        String name = ( (TextView) row.findViewById( R.id.deviceName ) ).getText().toString();
        assertTrue( name, name.startsWith( namePrefix ) && name.length() > namePrefix.length() );
        assertEquals( uid, ( (TextView) row.findViewById( R.id.deviceUid ) ).getText().toString() );
        // A null button skips the connect button's text.
        if( button != null )
            assertEquals( button, ( (TextView) row.findViewById( R.id.connectButton ) ).getText().toString() );
    }
}
