/*
 * Drives MainActivity and the screens it opens under Robolectric against the cameras that
 * StandInCameras provides, checking connecting, security codes, reconnect, LAN search, duplicate
 * refusal, SD card formatting and device facts. Each test stores devices through AppTestSupport,
 * starts MainActivity with StartWith and then polls with Until or UntilTitle, because connecting
 * and camera replies run on worker threads and reach the UI only through the main looper. The
 * tests share static state in MainActivity, LiveFragment, DatabaseManager and StandInCameras, so
 * freshProcess must reset it before each test. The field main holds the activity the current test
 * started, and ChooseInDeviceList reads it.
 */
package tw.com.synerix.eyeskyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.synerix.eyeskyview.AppTestSupport.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavio.partial.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.camera.StandInCamera;
import standin.camera.StandInCameras;

/** Reaching the stand-in cameras (issue 4): connect, codes, reconnect, add, SD card, device info. */
@RunWith( RobolectricTestRunner.class )
public class ConnectTest
{
    /**
     * The Robolectric application, used to resolve string resources for comparison with toasts and
     * dialog messages.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by each test before ChooseInDeviceList is called, since that helper clicks this
     * activity's menu.
     */
    private MainActivity main;

    /** A fresh process, and the stand-in cameras as delivered. */
    @Before
    public void freshProcess()
    {
        // Empties DatabaseManager and MainActivity's statics, so a device stored or selected by an
        // earlier test cannot show up as a list row or as the previously selected device.
        FreshProcess();
        // Restores the cameras' codes, SD card state and recordings, which the code-change and SD
        // card tests alter.
        StandInCameras.Reset();
    }

    /**
     * Opens the device list from main's menu and taps the connect button of the given row; rows
     * are numbered in the order the devices were stored.
     */
    private DeviceListActivity ChooseInDeviceList( int row )
    {
        shadowOf( main ).clickMenuItem( R.id.menu_item_list_device );
        // Building from the intent that main recorded gives the list the same intent a real start
        // would.
        DeviceListActivity list = Robolectric.buildActivity( DeviceListActivity.class, shadowOf( main ).getNextStartedActivity() ).setup().get();
        ListView rows = list.findViewById( R.id.deviceListView );
        shadowOf( rows ).populateItems();
        // The rows exist as children only after populateItems, because Robolectric does not lay
        // out a ListView by itself.
        rows.getChildAt( row ).findViewById( R.id.connectButton ).performClick();
        return list;
    }

    /**
     * Porch is stored first and so is row 0, while Garage is started and connected; choosing row 0
     * moves the app to Porch.
     */
    @Test
    public void connectsOnStartOtherDeviceAndReconnect() throws InterruptedException
    {
        // Porch is stored with its factory code, 000000, the same code the code-change test starts
        // CAM1 with.
        Store( CAM1, "Porch", "000000" );
        main = StartWith( CAM2, "Garage", "135790" );
        UntilTitle( main, "Garage", R.string.connstus_connected );
        // A connected camera opens four channels, the same count Connected waits for.
        assertEquals( 4, MainActivity._Tunnel.GetConnectionCount() );

        // With the camera tab laid out, Select on the device list's own thread touches none of
        // its rows; once Porch is mapped, each of its rows (CH1, NORM) shows
        shadowOf( Looper.getMainLooper() ).idle();
        // The returned list is polled below to see when its Select finishes.
        DeviceListActivity list = ChooseInDeviceList( 0 );
        // This loop only sleeps and never idles the main looper, so it sees the list finish only
        // if Select does so without work posted to the main thread; it fails after 15 s.
        for( long end = System.currentTimeMillis() + 15000; !list.isFinishing(); Thread.sleep( 20 ) )
            assertTrue( "Select done", System.currentTimeMillis() < end );
        // Channel 0's view is checked right after Select, before Porch's channels are mapped.
        assertEquals( View.VISIBLE, LiveFragment._holderArrays.get( 0 ).ChannelView.getVisibility() );
        // Two enabled cameras means both of Porch's channels are mapped, after which both views
        // must be visible.
        Until( "Porch mapped", () -> LiveFragment._EnableCameraCount == 2 );
        for( int ch = 0; ch < 2; ch++ )
            assertEquals( View.VISIBLE, LiveFragment._holderArrays.get( ch ).ChannelView.getVisibility() );
        UntilTitle( main, "Porch", R.string.connstus_connected );
        // Choosing a device also stores it as the one to reconnect to on the next start.
        assertEquals( CAM1, DatabaseManager._SystemInfo._PrevSelectedDevice );

        // The connection drops; the camera tab offers reconnect, which connects again
        MainActivity._Tunnel.Stop();
        // The button is looked up now but becomes visible only once the dropped connection has
        // been noticed, hence the wait.
        View reconnect = main.findViewById( R.id.btnReconnect );
        Until( "reconnect button", () -> reconnect.getVisibility() == View.VISIBLE );
        // The title returning to connected shows the reconnect used Porch again.
        reconnect.performClick();
        UntilTitle( main, "Porch", R.string.connstus_connected );
    }

    /**
     * Garage is stored with 111111, while CAM2 accepts 135790 in the other tests, so choosing it
     * must end in the wrong-code prompt.
     */
    @Test
    public void unlistedIsOfflineAndWrongCodeIsPromptedForTheRightOne()
    {
        Store( CAM2, "Garage", "111111" );
        // Shed's UID is none of the CAM constants, and the title is expected to report it offline.
        main = StartWith( "AAAA1111BBBB2222CC01", "Shed", "123456" );
        UntilTitle( main, "Shed", R.string.txtCameraOffline );

        // Row 0 is Garage, stored before StartWith stored Shed.
        ChooseInDeviceList( 0 );
        UntilTitle( main, "Garage", R.string.connstus_wrong_password );
        // Each LatestDialog call idles the main looper; the condition requires the ResetPassword
        // field so that only the code prompt ends the wait.
        Until( "password prompt", () -> LatestDialog() != null && LatestDialog().isShowing() && LatestDialog().findViewById( R.id.ResetPassword ) != null );
        Dialog prompt = LatestDialog();
        ( (EditText) prompt.findViewById( R.id.ResetPassword ) ).setText( "135790" );
        // OK retries with the typed code.
        prompt.findViewById( R.id.btnOK ).performClick();
        UntilTitle( main, "Garage", R.string.connstus_connected );
        // The accepted code is written back into the stored record.
        assertEquals( "135790", DatabaseManager.Get( CAM2, 0 ).View_Password );
    }

    /**
     * A camera still on code 000000 must get a new code before playing; afterwards the settings
     * tab changes the code once more and renames the device.
     */
    @Test
    public void factoryCodeMustBeChangedThenSettingsChangeCodeAndName()
    {
        main = StartWith( CAM1, "Porch", "000000" );
        UntilTitle( main, "Porch", R.string.connstus_connected );

        // Play asks for a new code first; the dialog applies CheckPasswordValid's rules
        LiveFragment._holderArrays.get( 0 ).btnPlay.performClick();
        // OK on the first dialog leads to the change-code dialog, which is then the latest.
        LatestDialog().findViewById( R.id.btnOK ).performClick();
        Dialog change = LatestDialog();
        // Each row holds old code, new code, confirmation and the name of the string resource the
        // toast must show: empty field, wrong old code, mismatch, a space, a 16-character code,
        // and 000000 as the new code.
        String[][] refused = {
                { "", "1234", "1234", "tips_all_field_can_not_empty" },
                { "111111", "1234", "1234", "tips_old_password_is_wrong" },
                { "000000", "1234", "1235", "tips_new_passwords_do_not_match" },
                { "000000", "12 34", "12 34", "tips_passwords_can_space" },
                { "000000", "1234567890123456", "1234567890123456", "tips_passwords_can_greater" },
                { "000000", "000000", "000000", "tips_passwords_can_not_general_rule" } };
        // The same dialog stays open after each refusal, so every row is entered into it.
        for( String[] r : refused )
        {
            EnterCodes( change, r[ 0 ], r[ 1 ], r[ 2 ] );
            // getIdentifier turns the resource name into its id; an unknown name gives 0 and
            // getString then throws, failing the test.
            int id = context.getResources().getIdentifier( r[ 3 ], "string", context.getPackageName() );
            assertEquals( context.getString( id ), ShadowToast.getTextOfLatestToast() );
        }
        // The camera object is read directly to see the code on the camera's side.
        StandInCamera camera = StandInCameras.Find( CAM1 );
        EnterCodes( change, "000000", "4321", "4321" );
        // The change goes over the connection, so the test waits both for the camera's code and
        // for the dialog to close.
        Until( "code changed on the camera", () -> "4321".equals( camera.Code ) && !change.isShowing() );
        assertEquals( "4321", DatabaseManager.Get( CAM1, 0 ).View_Password );

        // The settings tab's password entry changes it again and reconnects with it
        MainActivity.GetTabHost().setCurrentTab( 2 );
        // Idling lets the tab switch build the settings view before its entries are looked up.
        shadowOf( Looper.getMainLooper() ).idle();
        main.findViewById( R.id.passwordText ).performClick();
        EnterCodes( LatestDialog(), "4321", "98765", "98765" );
        // Checked without waiting, so the test expects the camera's code already changed when the
        // OK click returns.
        assertEquals( "98765", camera.Code );
        // The title returning to connected shows the reconnect with the new code.
        UntilTitle( main, "Porch", R.string.connstus_connected );
        assertEquals( "98765", DatabaseManager.Get( CAM1, 0 ).View_Password );

        // ... and its name entry renames the device, once the switch to the first tab has run
        shadowOf( Looper.getMainLooper() ).idle();
        // After that idle the settings tab is selected again; a switch still pending would
        // otherwise run later and take its views away.
        MainActivity.GetTabHost().setCurrentTab( 2 );
        shadowOf( Looper.getMainLooper() ).idle();
        main.findViewById( R.id.nameText ).performClick();
        // The name dialog reuses the ResetPassword field id for the new name.
        Dialog name = LatestDialog();
        ( (EditText) name.findViewById( R.id.ResetPassword ) ).setText( "Front" );
        name.findViewById( R.id.btnOK ).performClick();
        // The new name appearing in the title confirms the rename.
        UntilTitle( main, "Front", R.string.connstus_connected );
    }

    /**
     * Fills the three code fields of a change-code dialog and taps OK; a refusal leaves the dialog
     * open and shows a toast.
     */
    private static void EnterCodes( Dialog dlg, String oldCode, String newCode, String confirm )
    {
        ( (EditText) dlg.findViewById( R.id.edtOldPassword ) ).setText( oldCode );
        ( (EditText) dlg.findViewById( R.id.edtNewPassword ) ).setText( newCode );
        ( (EditText) dlg.findViewById( R.id.edtConfirmPassword ) ).setText( confirm );
        // The click runs the dialog's checks synchronously, so callers read the toast right after.
        dlg.findViewById( R.id.btnOK ).performClick();
    }

    /**
     * LAN search lists the three cameras, reacts to one leaving, and a UID already stored is
     * refused.
     */
    @Test
    public void addDeviceFindsTheCamerasOnTheLanAndRefusesAConnectedOne() throws InterruptedException
    {
        main = StartWith( CAM2, "Garage", "135790" );
        UntilTitle( main, "Garage", R.string.connstus_connected );
        // Built without an intent, as a fresh add screen.
        AddDeviceActivity add = Robolectric.buildActivity( AddDeviceActivity.class ).setup().get();

        add.findViewById( R.id.btnSearch ).performClick();
        // The search dialog's result list; it fills as replies arrive.
        ListView found = LatestDialog().findViewById( R.id.lstSearchResult );
        // populateItems runs on every poll so children reflect the adapter's latest rows.
        Until( "LAN search", () -> { shadowOf( found ).populateItems(); return found.getChildCount() == 3; } );
        // Refresh after a camera left the LAN: the rows shown stay until the UI thread takes the new results
        ReflectionHelpers.callInstanceMethod( StandInCameras.Find( "STANDINCAM0000000003" ), "Shutdown" );
        // Refresh searches again, now without camera 3.
        LatestDialog().findViewById( R.id.btnRefresh ).performClick();
        // Sleeping without idling the main looper keeps the new results from reaching the adapter.
        Thread.sleep( 1000 );
        // The adapter still holds the three rows shown before the refresh.
        assertEquals( 3, found.getAdapter().getCount() );
        // Idling inside Until lets the two remaining cameras through.
        Until( "LAN search again", () -> { shadowOf( found ).populateItems(); return found.getChildCount() == 2; } );
        // Tapping the first row copies that camera's UID into the UID field, in the order
        // StandInCameras.All returns them.
        shadowOf( found ).performItemClick( 0 );
        shadowOf( Looper.getMainLooper() ).idle();
        EditText uid = add.findViewById( R.id.edtUID );
        // The first camera in All is compared with what the tap filled in.
        assertEquals( StandInCameras.All().get( 0 ).GetUID(), uid.getText().toString() );

        // CAM2 is the connected device and already stored, so OK must refuse it.
        uid.setText( CAM2 );
        ( (EditText) add.findViewById( R.id.edtNickName ) ).setText( "Again" );
        ( (EditText) add.findViewById( R.id.edtSecurityCode ) ).setText( "135790" );
        // Refusal shows an AlertDialog; the store keeps its single record.
        add.findViewById( R.id.btnOK ).performClick();
        assertEquals( context.getString( R.string.tips_add_camera_duplicated ),
                shadowOf( (AlertDialog) ShadowDialog.getLatestDialog() ).getMessage().toString() );
        // Only Garage, stored by StartWith, remains.
        assertEquals( 1, DatabaseManager.DataCount() );
    }

    /**
     * A camera reporting an unformatted SD card raises an alert on connect; confirming formats it,
     * and the settings entry formats again.
     */
    @Test
    public void sdCardNeedingFormatAlertsAndIsFormatted()
    {
        StandInCamera camera = StandInCameras.Find( CAM2 );
        // Set before starting so the flag is reported during connect.
        camera.SdNeedFormat = 1;
        main = StartWith( CAM2, "Garage", "135790" );
        UntilTitle( main, "Garage", R.string.connstus_connected );
        // A one-element array lets the lambda keep the dialog it matched, since lambdas capture
        // only effectively final locals.
        AlertDialog[] alert = { null };
        // The dialog is cast only after the instanceof check; the assignment keeps the same dialog
        // the message was read from.
        Until( "SD card alert", () -> LatestDialog() instanceof AlertDialog
                && context.getString( R.string.sdcard_needformat ).equals( String.valueOf( shadowOf( alert[ 0 ] = (AlertDialog) LatestDialog() ).getMessage() ) ) );
        // Confirming formats: the camera clears its flag and its recordings.
        alert[ 0 ].getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        shadowOf( Looper.getMainLooper() ).idle();
        // The flag back at 0 shows the format request reached the camera.
        assertEquals( 0, camera.SdNeedFormat );
        assertTrue( camera.Recordings.isEmpty() );

        // The settings tab's format entry reports success
        MainActivity.GetTabHost().setCurrentTab( 2 );
        shadowOf( Looper.getMainLooper() ).idle();
        // This entry opens an androidx AlertDialog, a different class from the alert above.
        main.findViewById( R.id.formatSdText ).performClick();
        ( (androidx.appcompat.app.AlertDialog) LatestDialog() ).getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        shadowOf( Looper.getMainLooper() ).idle();
        // The success toast is expected once the main looper has run the reply.
        assertEquals( context.getString( R.string.tips_format_sdcard_success ), ShadowToast.getTextOfLatestToast() );
    }

    /**
     * The device-info screen fills its fields with what the camera reports.
     */
    @Test
    public void deviceInfoShowsTheCamerasFacts()
    {
        main = StartWith( CAM2, "Garage", "135790" );
        UntilTitle( main, "Garage", R.string.connstus_connected );
        // Built directly; it asks the connected camera for its facts.
        ViewDeviceInfoActivity info = Robolectric.buildActivity( ViewDeviceInfoActivity.class ).setup().get();
        TextView cam3 = info.findViewById( R.id.txtCamVserion3 );
        // Only this field is waited on; the others are then read directly, so they must be filled
        // by the same time.
        Until( "device info", () -> "V0120".equals( cam3.getText().toString() ) );
        assertEquals( "IPC-H07-V0131-BR", Text( info, R.id.txtDeviceModel ) );
        assertEquals( "127.0.0.1", Text( info, R.id.txtIpAddress ) );
        assertEquals( "255.0.0.0", Text( info, R.id.txtNetMask ) );
        assertEquals( "14.86GB / Total", Text( info, R.id.txtSD_Total ) );
        // The fourth version field shows " - " instead of a version.
        assertEquals( " - ", Text( info, R.id.txtCamVserion4 ) );
    }

    /**
     * Reads a TextView of the activity as a String.
     */
    private static String Text( android.app.Activity a, int id )
    {
        return ( (TextView) a.findViewById( id ) ).getText().toString();
    }
}
