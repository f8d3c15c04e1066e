/*
 * Checks that each screen reached from the settings tab shows the value held by the StandInCamera
 * for CAM2, that a choice writes back to it, and that screens behave when the device stops
 * answering or answers late. connect() sets up a connected MainActivity before each test. The
 * helpers open, listScreen, tap and highlighted move through screens and read what they show.
 * device and read change or read the camera's fields under the camera object's own lock. Tests
 * also hold that lock around a step to keep the device from answering until the step has returned.
 */
package tw.com.synerix.eyeskyview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.synerix.eyeskyview.AppTestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.torsavio.cloud.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;

import standin.camera.StandInCamera;
import standin.camera.StandInCameras;

/** The settings tab's screens read and change the stand-in camera (issue 6). */
@RunWith( RobolectricTestRunner.class )
public class SettingsTest
{
    private MainActivity main;
    private StandInCamera cam;

    @Before
    public void connect()
    {
        // Each test starts from a fresh main screen connected to the device named Garage.
        main = FreshConnected( CAM2, "Garage", "135790" );
        cam = StandInCameras.Find( CAM2 );
    }

    @Test
    public void eachScreenShowsTheDeviceValueAndAChoiceChangesIt() throws Exception
    {
        Settings();
        // A refused empty name leaves the device's name as it was
        main.findViewById( R.id.setNameButton ).performClick();
        // With the name field emptied, OK shows the camera-name tip and the stored nickname stays
        // as it was.
        Dialog name = LatestDialog();
        ( (EditText) name.findViewById( R.id.ResetPassword ) ).setText( "" );
        name.findViewById( R.id.btnOK ).performClick();
        assertEquals( main.getString( R.string.tips_camera_name ), shadowOf( (AlertDialog) LatestDialog() ).getMessage().toString() );
        assertEquals( "Garage", MainActivity._Device.NickName );
        // Quality is stored one above its row, so quality 5 is the last row (4) and the row
        // supplier subtracts 1; after row 0 is tapped the device holds 1.
        device( () -> cam.Quality[0] = 5 );
        listScreen( open( main, R.id.setVideoQualityButton ), R.id.videoQualityListView, () -> cam.Quality[0] - 1 );
        device( () -> cam.Brightness[0] = 4 );
        // Brightness and environment map one to one onto rows, each set to the last row before its
        // screen opens.
        listScreen( open( main, R.id.setBrightnessButton ), R.id.brightnessListView, () -> cam.Brightness[0] );
        device( () -> cam.Environment[0] = 1 );
        listScreen( open( main, R.id.setEnvironmentButton ), R.id.environmentListView, () -> cam.Environment[0] );
        // A choice for the channel chosen in the list is written to that channel
        Activity environment = open( main, R.id.setEnvironmentButton );
        ( (Spinner) environment.findViewById( R.id.channelSpinner ) ).setSelection( 1 );
        // With the spinner on index 1, tapping row 1 must write only Environment[1], while channel
        // 0 keeps the 0 that listScreen just wrote.
        tap( environment.findViewById( R.id.environmentListView ), 1 );
        Until( "CH2's environment", () -> read( () -> cam.Environment[1] ) == 1 );
        assertEquals( 0, read( () -> cam.Environment[0] ) );
        // Each entry of the timezone array is named by its text before the first comma; the device
        // is set to the last name, so listScreen expects the last row and then row 0.
        List<String> zones = Arrays.stream( main.getResources().getStringArray( R.array.timezone ) ).map( z -> z.split( "," )[0] ).collect( Collectors.toList() );
        device( () -> cam.TimeZoneName = zones.get( zones.size() - 1 ) );
        listScreen( open( main, R.id.setTimezoneButton ), R.id.timezoneListView, () -> zones.indexOf( cam.TimeZoneName ) );
        // Choosing the first zone also sets the offset in minutes, here twelve hours behind, -720.
        assertEquals( -12 * 60, cam.TimeZoneMinutes );
        device( () -> cam.RECAudio = 1 );
        listScreen( open( main, R.id.setRECaudioButton ), R.id.ValueListView, () -> cam.RECAudio );
        device( () -> cam.Overwrite = 1 );
        listScreen( open( main, R.id.setOverwriteButton ), R.id.ValueListView, () -> cam.Overwrite );
        device( () -> cam.Motion[1] = 1 );
        Activity chooser = open( main, R.id.setMDButton );
        // Motion detection is two screens deep: the chooser, then its CH2 view, which opens the
        // list for Motion[1].
        listScreen( open( chooser, R.id.textView_MD_CH2 ), R.id.setMD_ValueListView, () -> cam.Motion[1] );

        device( () -> cam.Daylight = 1 );
        Switch daylight = open( main, R.id.setDaylightButton ).findViewById( R.id.daylightswitch );
        // The switch counts as shown only once it is on and the read's waiting dialog is gone; a
        // click then turns Daylight to 0.
        Until( "daylight shown", () -> daylight.isChecked() && !Tools.IsWaitingDialogVisible() );
        daylight.performClick();
        Until( "daylight off", () -> read( () -> cam.Daylight ) == 0 );

        // The device no longer answers: motion detection stays as it was and the screen says so.
        Activity md = open( chooser, R.id.textView_MD_CH2 );
        // With the tunnel stopped before the tap, the screen must show the not-received toast,
        // stay open and leave Motion[1] at the 0 written earlier.
        MainActivity._Tunnel.Stop();
        tap( md.findViewById( R.id.setMD_ValueListView ), 1 );
        Until( "not received", () -> md.getString( R.string.tips_Not_Received_Command ).equals( ShadowToast.getTextOfLatestToast() ) );
        assertFalse( md.isFinishing() );
        assertEquals( 0, read( () -> cam.Motion[1] ) );
    }

    @Test
    public void recordingTimeSliderIsSavedForItsChannel() throws Exception
    {
        device( () -> cam.RecordSeconds[2] = 20 );
        // The expected array is the device's array with only channel index 2 changed to 45.
        byte[] expected = cam.RecordSeconds.clone();
        expected[2] = 45;
        Settings();
        Activity armed = open( main, R.id.setDurationButton );
        // channel_Button3 opens the screen for channel index 2.
        Activity screen = open( armed, R.id.channel_Button3 );
        TextView shown = screen.findViewById( R.id.start_record_time );
        assertEquals( "20s", shown.getText().toString() );
        ( (SeekBar) screen.findViewById( R.id.seekBar ) ).setProgress( 35 );
        // The label shows progress plus ten seconds: progress 35 gives "45s".
        assertEquals( "45s", shown.getText().toString() );
        // The menu item saves and closes the screen; the whole array read back must equal the
        // expected one, so the other channels are unchanged.
        shadowOf( screen ).clickMenuItem( R.id.menu_item_list_device );
        assertTrue( screen.isFinishing() );
        assertArrayEquals( expected, MainActivity._Tunnel.GetEventRecordingTime( 3000 ) );

        // No reply from the device: the screen closes at once.
        MainActivity._Tunnel.Stop();
        // With the tunnel stopped, a channel screen finishes during setup because its read gets no
        // reply.
        assertTrue( open( armed, R.id.channel_Button1 ).isFinishing() );
    }

    @Test
    public void armModeShowsTheDeviceModeAndATapChangesIt()
    {
        // All four arm bytes are 2, which the settings tab shows as the third radio button.
        device( () -> Arrays.fill( cam.Arm, (byte) 2 ) );
        Settings();
        RadioGroup modes = main.findViewById( R.id.radioGroup );
        Until( "mode 2 shown", () -> ( (RadioButton) modes.getChildAt( 2 ) ).isChecked() );
        modes.getChildAt( 1 ).performClick();
        // Tapping the second button must set the current channel's arm schedule to all zeros.
        assertArrayEquals( new byte[] { 0, 0, 0, 0 }, MainActivity._Tunnel.GetArmSchedule( MainActivity._Device.ChannelIndex, 3000 ) );

        // The device no longer answers: a tap leaves its mode as it was.
        MainActivity._Tunnel.Stop();
        modes.getChildAt( 0 ).performClick();
        // After Stop, tapping the first button must leave the arm bytes as they were, read under
        // the camera's lock.
        synchronized( cam ) { assertArrayEquals( new byte[4], cam.Arm ); }
    }

    @Test
    public void aDeviceSlowToAnswerHoldsNoScreenAndChangesNothingByItself() throws Exception
    {
        // Every value is 1, so each screen should highlight row 1 once the device answers.
        device( () -> { cam.RECAudio = 1; cam.Overwrite = 1; cam.Motion[1] = 1; cam.Daylight = 1; } );
        Settings();
        Activity chooser = open( main, R.id.setMDButton );
        // Each screen opens at once and shows the device's value when it answers
        Activity[] screens = new Activity[3];
        int[][] opens = { { R.id.setRECaudioButton, R.id.ValueListView }, { R.id.setOverwriteButton, R.id.ValueListView }, { R.id.textView_MD_CH2, R.id.setMD_ValueListView } };
        for( int i = 0; i < 3; i++ )
        {
            // Holding the camera's lock around open shows that the screen is built and returned
            // without waiting for the device; the highlight follows once the lock is released.
            synchronized( cam ) { screens[i] = open( i < 2 ? main : chooser, opens[i][0] ); }
            ListView list = screens[i].findViewById( opens[i][1] );
            Until( screens[i].getLocalClassName() + " shows the device value", () -> highlighted( list ) == 1 );
        }
        // Row 0 is tapped while the device is held; the screen finishes and Motion[1] reaches 0
        // only after the lock is released.
        synchronized( cam ) { tap( screens[2].findViewById( R.id.setMD_ValueListView ), 0 ); }
        Until( "motion detection off", () -> screens[2].isFinishing() && read( () -> cam.Motion[1] ) == 0 );

        // The device no longer answers: the daylight switch stays on when the screen returns
        ActivityController<SetDaylightAcvitity> daylight = Robolectric.buildActivity( SetDaylightAcvitity.class ).setup();
        Switch on = daylight.get().findViewById( R.id.daylightswitch );
        Until( "daylight shown", () -> on.isChecked() && !Tools.IsWaitingDialogVisible() );
        MainActivity._Tunnel.Stop();
        // After Stop, pause and resume read the device again; that read gets no reply and must
        // close its dialog, and after a short wait and idle the switch must still be on.
        daylight.pause().resume();
        Until( "no reply", () -> !Tools.IsWaitingDialogVisible() );
        Thread.sleep( 300 );
        shadowOf( Looper.getMainLooper() ).idle();
        assertTrue( on.isChecked() );
    }

    @Test
    public void armModeReplyAfterTheSettingsScreenIsGoneClosesTheWaitingDialog()
    {
        // Holding the lock keeps the arm-mode read pending while the settings fragment is removed,
        // so the reply arrives with no screen and must still close the waiting dialog.
        synchronized( cam )
        {
            Settings();
            FragmentManager fragments = main.getSupportFragmentManager();
            fragments.beginTransaction().remove( fragments.findFragmentById( R.id.realtabcontent ) ).commitNow();
        }
        Until( "waiting dialog closed", () -> !Tools.IsWaitingDialogVisible() );
    }

    private void Settings()
    {
        MainActivity.GetTabHost().setCurrentTab( 2 );
        // The radio group is found only once the settings fragment's view is attached.
        Until( "settings tab", () -> main.findViewById( R.id.radioGroup ) != null );
    }

    /** Changes the stand-in's state as the device itself would. */
    private void device( Runnable change )
    {
        synchronized( cam ) { change.run(); }
    }

    private int read( IntSupplier value )
    {
        synchronized( cam ) { return value.getAsInt(); }
    }

    /** Clicks a view and starts the screen it asks for. */
    private static Activity open( Activity from, int id ) throws Exception
    {
        from.findViewById( id ).performClick();
        Intent next = shadowOf( from ).getNextStartedActivity();
        // The activity class is taken from the intent, so one helper can open any screen that a
        // click starts.
        return Robolectric.buildActivity( Class.forName( next.getComponent().getClassName() ).asSubclass( Activity.class ), next ).setup().get();
    }

    /** The screen highlights the device's row (set to the last); tapping row 0 sets the device to it. */
    private void listScreen( Activity screen, int listId, IntSupplier row )
    {
        ListView list = screen.findViewById( listId );
        // The device's value must already be the last row before the screen opens; the helper then
        // waits for that row's highlight and for row 0 to be written.
        assertEquals( list.getCount() - 1, read( row ) );
        Until( screen.getLocalClassName() + " shows the device value", () -> highlighted( list ) == list.getCount() - 1 );
        tap( list, 0 );
        Until( screen.getLocalClassName() + " changes the device", () -> read( row ) == 0 );
    }

    /**
     * The highlighted row is the one whose text is drawn black; -1 means no row is.
     */
    private static int highlighted( ListView list )
    {
        for( int i = 0; i < list.getCount(); i++ )
            if( ( (TextView) list.getAdapter().getView( i, null, list ).findViewById( R.id.text1 ) ).getCurrentTextColor() == Color.BLACK )
                return i;
        return -1;
    }

    /** Taps a row and confirms the warning where the screen asks. */
    private static void tap( ListView list, int row )
    {
        // A dialog that is newer after the click is a confirmation, accepted through its positive
        // button android.R.id.button1.
        Dialog before = ShadowDialog.getLatestDialog();
        list.performItemClick( list.getAdapter().getView( row, null, list ), row, row );
        Dialog ask = ShadowDialog.getLatestDialog();
        if( ask != before )
            ask.findViewById( android.R.id.button1 ).performClick();
        shadowOf( Looper.getMainLooper() ).idle();
    }
}
