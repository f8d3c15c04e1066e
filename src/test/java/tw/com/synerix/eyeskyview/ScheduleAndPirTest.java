/*
 * Drives the settings tab's PIR sensitivity chooser and weekly schedule against the StandInCamera
 * registered as CAM1, and checks that the daylight and weekly screens cope when no device is
 * connected. Open switches MainActivity's tab host to the settings tab, clicks a button and builds
 * whichever activity that click started, passing its intent on. Each change made on a screen is
 * then read back from the device through MainActivity._Tunnel with a 3000 timeout.
 */
package tw.com.synerix.eyeskyview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.synerix.eyeskyview.AppTestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavio.cloud.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.camera.StandInCamera;
import standin.camera.StandInCameras;

/** The settings tab's PIR chooser and weekly schedule (issue 6), against stand-in camera 1, and daylight without a device. */
@RunWith( RobolectricTestRunner.class )
public class ScheduleAndPirTest
{
    private MainActivity main;

    /** Clicks the settings tab's button and starts the screen that it asks for. */
    private <T extends Activity> T Open( int button, Class<T> screen )
    {
        // Tab 2 is the settings tab; idling lets its fragment attach before the button is looked
        // up.
        MainActivity.GetTabHost().setCurrentTab( 2 );
        shadowOf( Looper.getMainLooper() ).idle();
        main.findViewById( button ).performClick();
        Intent intent = shadowOf( main ).getNextStartedActivity();
        // The started intent must name the expected screen, which is then built with that same
        // intent so it gets whatever extras the button set.
        assertEquals( screen.getName(), intent.getComponent().getClassName() );
        return Robolectric.buildActivity( screen, intent ).setup().get();
    }

    /** The check box each row of the weekly screen shows. */
    private static CheckBox Slot( ListView list, int i )
    {
        // The row is built from the adapter with no recycled view, so its check box reflects the
        // adapter's current data without a layout pass.
        return list.getAdapter().getView( i, null, list ).findViewById( R.id.weeklyItemCheck );
    }

    @Test
    public void pirChooserOpensTheChannelWhoseChoiceChangesTheDevice()
    {
        main = FreshConnected( CAM1, "Home", "000000" );
        StandInCamera camera = StandInCameras.Find( CAM1 );
        PIRSensitivityActivity chooser = Open( R.id.setPIRButton, PIRSensitivityActivity.class );
        // The CH2 button selects channel index 1, which the set screen keeps in its static
        // _CurrentChannel.
        chooser.findViewById( R.id.btn_MD_CH2 ).performClick();
        Intent intent = shadowOf( chooser ).getNextStartedActivity();
        assertEquals( SetPIRSensitivityActivity.class.getName(), intent.getComponent().getClassName() );
        assertEquals( 1, SetPIRSensitivityActivity._CurrentChannel );

        SetPIRSensitivityActivity set = Robolectric.buildActivity( SetPIRSensitivityActivity.class, intent ).setup().get();
        ListView list = set.findViewById( R.id.setMD_ValueListView );
        int current = camera.PIR[1];
        // The row whose index equals the device's current PIR value is the one drawn in black.
        assertEquals( Color.BLACK, ( (TextView) list.getAdapter().getView( current, null, list ).findViewById( R.id.text1 ) ).getCurrentTextColor() );

        // Adding one modulo 3 always picks another of the three values; a current value of 2 gives
        // 0.
        int chosen = ( current + 1 ) % 3;
        list.performItemClick( null, chosen, 0 );
        // Picking a row asks for confirmation; its positive button sends the value, after which
        // the screen finishes and channel 1 reads back the chosen value.
        ShadowAlertDialog.getLatestAlertDialog().getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        shadowOf( Looper.getMainLooper() ).idle();
        assertTrue( set.isFinishing() );
        assertEquals( chosen, MainActivity._Tunnel.GetPIRStatus( 1, 3000 ) );
    }

    @Test
    public void weeklyScheduleShowsTheDevicesAndSavesAChange()
    {
        main = FreshConnected( CAM1, "Home", "000000" );
        // The device's schedule is copied before the change so the expected array can be built
        // from it.
        byte[] before = StandInCameras.Find( CAM1 ).Weekly.clone();
        WeeklyActivity weekly = Open( R.id.schedule_button, WeeklyActivity.class );
        ListView list = weekly.findViewById( R.id.weeklyListView );
        // The list has one row per schedule byte, 56 in all, as the check loop below relies on.
        assertEquals( 56, list.getAdapter().getCount() );
        // Clicking slot 10 toggles that one byte; the menu item then saves and closes the screen.
        Slot( list, 10 ).performClick();
        shadowOf( weekly ).clickMenuItem( R.id.menu_item_list_device );
        assertTrue( weekly.isFinishing() );

        byte[] after = MainActivity._Tunnel.GetWeeklySchedule( 3000 );
        // Only byte 10 may differ from before, flipped between 0 and 1, so a 0 becomes 1 and a 1
        // becomes 0.
        before[10] = (byte) ( before[10] == 0 ? 1 : 0 );
        assertArrayEquals( before, after );
        // A reopened screen shows the saved schedule, each box checked exactly where its byte is
        // nonzero.
        list = Open( R.id.schedule_button, WeeklyActivity.class ).findViewById( R.id.weeklyListView );
        for( int i = 0; i < 56; i++ )
            assertEquals( after[i] != 0, Slot( list, i ).isChecked() );
    }

    @Test
    public void daylightWithoutADeviceClosesItsWaitingDialogs()
    {
        // FreshProcess with no connection leaves the screens without any device.
        FreshProcess();
        main = Robolectric.buildActivity( MainActivity.class ).setup().get();
        // The main looper's clock is advanced one second so tasks delayed at start-up run before
        // the tab is switched.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
        SetDaylightAcvitity daylight = Open( R.id.setDaylightButton, SetDaylightAcvitity.class );
        // With no device, both the read made on opening and the write after the toggle must still
        // close their waiting dialogs.
        Until( "read ends", () -> !Tools.IsWaitingDialogVisible() );
        daylight.findViewById( R.id.daylightswitch ).performClick();
        Until( "write ends", () -> !Tools.IsWaitingDialogVisible() );
    }

    @Test
    public void weeklyScheduleWithoutADeviceSaysDisconnected()
    {
        FreshProcess();
        main = Robolectric.buildActivity( MainActivity.class ).setup().get();
        WeeklyActivity weekly = Open( R.id.schedule_button, WeeklyActivity.class );
        // With no device, the weekly screen shows the disconnected toast and finishes at once
        // instead of waiting.
        assertEquals( main.getString( R.string.tips_Device_Disconnect ), ShadowToast.getTextOfLatestToast() );
        assertTrue( weekly.isFinishing() );
    }
}
