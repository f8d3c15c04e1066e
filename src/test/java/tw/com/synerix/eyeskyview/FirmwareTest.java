package tw.com.synerix.eyeskyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.synerix.eyeskyview.AppTestSupport.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.torsavio.cloud.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import standin.camera.StandInCamera;
import standin.camera.StandInCameras;

/** Firmware update (issue 8): the prompt on connect, the update screen from the SD card and the server, its failures. */
@RunWith( RobolectricTestRunner.class )
public class FirmwareTest
{
    private static final String CAM3 = "STANDINCAM0000000003";
    private StandInCamera cam1;
    private static ActivityController<FwUpdateActivity> shown;

    /** The cameras as delivered: camera 1's update is pending. */
    @Before
    public void freshCameras()
    {
        StandInCameras.Reset();
        cam1 = StandInCameras.Find( CAM1 );
        NewProcess();
    }

    /** A new process (as the update's end makes): the firmware statics too start as loaded. */
    private static void NewProcess()
    {
        FreshProcess();
        MainActivity.model = 0;
        FwUpdateActivity._Tunnel = null;
        FwUpdateDialogs._updateFlag = true;
        FwUpdateDialogs._rebootFlag = false;
        ReflectionHelpers.setStaticField( FwUpdateDialogs.class, "_SDCard_count", 0 );
    }

    private static String S( int id )
    {
        return RuntimeEnvironment.getApplication().getString( id );
    }

    /** The shown upgrade prompt of MainActivity, or null. */
    private static AlertDialog Prompt()
    {
        for( Dialog d : ShadowDialog.getShownDialogs() )
            if( d instanceof AlertDialog && d.isShowing() && S( R.string.fwupdate_upgrade_message ).equals( shadowOf( (AlertDialog) d ).getMessage().toString() ) )
                return (AlertDialog) d;
        return null;
    }

    /**
     * Connects, then puts off the upgrade prompt (raised for every model below 131), so its handling
     * has detached MainActivity from the tunnel's commands before the update screen attaches.
     */
    private static MainActivity PutOffPrompt( String uid, String name, String code )
    {
        MainActivity main = Connected( uid, name, code );
        Until( "upgrade prompt", () -> Prompt() != null );
        Prompt().getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Opens the firmware entry of the settings tab, as a tap there starts it. */
    private static FwUpdateActivity OpenUpdateScreen( MainActivity main )
    {
        MainActivity.GetTabHost().setCurrentTab( 2 );
        Until( "settings tab", () -> main.findViewById( R.id.fwupdateButton ) != null );
        main.findViewById( R.id.fwupdateButton ).performClick();
        Intent intent;
        do
            intent = shadowOf( main ).getNextStartedActivity();
        while( !FwUpdateActivity.class.getName().equals( intent.getComponent().getClassName() ) );
        shown = Robolectric.buildActivity( FwUpdateActivity.class, intent ).setup();
        return shown.get();
    }

    /** Taps the source (0 SD card, 1 server) and returns the update dialog it opens. */
    private static Dialog Check( FwUpdateActivity screen, int source )
    {
        screen.findViewById( source == 0 ? R.id.channel_Button1 : R.id.channel_Button2 ).performClick();
        Until( "update dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById( R.id.textMessage1 ) != null );
        return ShadowDialog.getLatestDialog();
    }

    private static String Text( Dialog dialog, int id )
    {
        return ( (TextView) dialog.findViewById( id ) ).getText().toString();
    }

    /** Every text the view shows from now on, each change once. */
    private static List<String> Watch( Dialog dialog, int id )
    {
        List<String> shown = new ArrayList<>();
        ( (TextView) dialog.findViewById( id ) ).addTextChangedListener( new TextWatcher()
        {
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) { }
            public void onTextChanged( CharSequence s, int start, int before, int count ) { }
            public void afterTextChanged( Editable s )
            {
                if( shown.isEmpty() || !shown.get( shown.size() - 1 ).equals( s.toString() ) )
                    shown.add( s.toString() );
            }
        } );
        return shown;
    }

    @Test
    public void connectPromptsOnlyWhenAnUpdateIsPending()
    {
        // Camera 2 (model 131) holds nothing newer: its check is answered and no prompt comes
        Connected( CAM2, "Garage", "135790" );
        Until( "firmware checked", () -> MainActivity.model == 131 );
        assertNull( Prompt() );

        NewProcess();
        MainActivity main = Connected( CAM1, "Home", "000000" );
        Until( "upgrade prompt", () -> Prompt() != null );
        Prompt().getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf( main ).getNextStartedActivity();
        assertEquals( FwUpdateActivity.class.getName(), intent.getComponent().getClassName() );
        assertTrue( intent.getBooleanExtra( "fromMainAct", false ) );
    }

    /** Runs the update from the source to the success message and checks what the dialog showed. */
    private void Update( int source, List<String> percents )
    {
        Dialog dialog = Check( OpenUpdateScreen( PutOffPrompt( CAM1, "Home", "000000" ) ), source );
        assertEquals( S( R.string.fwupdate_upgrade_message ), Text( dialog, R.id.textMessage1 ) );
        List<String> messages = Watch( dialog, R.id.textMessage1 ), figures = Watch( dialog, R.id.textMessage2 );
        dialog.findViewById( R.id.btnOK ).performClick();
        Until( "reboot", () -> S( R.string.fwupdate_tx_reboot_message ).equals( Text( dialog, R.id.textMessage1 ) ) );
        Until( "countdown", () -> S( R.string.FWUpgrade_Success ).equals( Text( dialog, R.id.textMessage1 ) ) );

        assertEquals( Arrays.asList( R.string.fwupdate_start_message, R.string.fwupdate_flash_message, R.string.fwupdate_rx_success_message, R.string.fwupdate_tx_processing_message,
                R.string.fwupdate_rx_success_message, R.string.fwupdate_tx_success_message, R.string.fwupdate_tx_wait_message,
                R.string.fwupdate_tx_reboot_message, R.string.FWUpgrade_Success ).stream().map( FirmwareTest::S ).toList(), messages );
        List<String> expected = new ArrayList<>( percents );
        for( int s = 1; s <= 9; s++ )
            expected.add( s + "s" );
        expected.add( "" );
        // The countdown's thread may post a tenth second before it sees the ninth shown
        figures.remove( "10s" );
        assertEquals( expected, figures );
        // The device rebooted into the new versions
        assertEquals( "IPC-H07-V0140-BR", cam1.GetModel() );
        assertEquals( 110, cam1.CamFirmware[ 0 ] );
        assertTrue( FwUpdateDialogs._rebootFlag );
    }

    @Test
    public void updatesFromTheSdCardAndFromTheServerThenNothingIsPending()
    {
        // The SD card gives no figure: the dialog counts; OK on success would end the process
        Update( 0, Arrays.asList( "0%", "20%", "40%", "60%", "80%", "100%" ) );
        freshCameras();
        // The server reports its download figure
        Update( 1, Arrays.asList( "0%", "25%", "50%", "75%", "100%" ) );

        // The next start finds the new model with nothing newer: no prompt
        NewProcess();
        Connected( CAM1, "Home", "000000" );
        Until( "firmware checked", () -> MainActivity.model == 140 );
        assertNull( Prompt() );
    }

    @Test
    public void aCardTakenOutFailsTheUpdateShowingWhy()
    {
        Dialog dialog = Check( OpenUpdateScreen( PutOffPrompt( CAM1, "Home", "000000" ) ), 0 );
        cam1.SdStatus = 0;
        dialog.findViewById( R.id.btnOK ).performClick();
        Until( "failure shown", () -> S( R.string.fwupdate_rx_fail_message ).equals( Text( dialog, R.id.textMessage1 ) ) );
        Until( "fail mode", () -> S( R.string.FWUpgrade_Fail ).equals( Text( dialog, R.id.textMessage1 ) ) );
        // The update is over: later responses and the poll loop stop
        assertFalse( FwUpdateDialogs._updateFlag );
    }

    @Test
    public void noSdCardIsToldAndASilentDeviceTimesOut() throws Exception
    {
        // Left and come back to, the screen still asks; a second tap before the reply leaves no timer running
        FwUpdateActivity shed = OpenUpdateScreen( PutOffPrompt( CAM3, "Shed", "246800" ) );
        shown.pause().stop().restart().start().resume();
        shed.findViewById( R.id.channel_Button1 ).performClick();
        Timer first = ReflectionHelpers.getField( shed, "checkTimeOut_timer" );
        Dialog dialog = Check( shed, 0 );
        assertThrows( IllegalStateException.class, () -> first.schedule( new TimerTask() { public void run() { } }, 60000 ) );
        assertEquals( S( R.string.sdcard_no ), Text( dialog, R.id.textMessage1 ) );
        dialog.findViewById( R.id.btnOK ).performClick();
        assertFalse( dialog.isShowing() );

        // An unlisted device is offline: the check goes unanswered until the screen's timer ends
        NewProcess();
        MainActivity main = StartWith( "STANDINCAM0000000009", "Attic", "000000" );
        Until( "connect failed", () -> S( R.string.connstus_connection_failed ).equals( ShadowToast.getTextOfLatestToast() ) );
        FwUpdateActivity screen = OpenUpdateScreen( main );
        screen.findViewById( R.id.channel_Button2 ).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue( Tools.IsWaitingDialogVisible() );
        TimeOut( screen );
        assertFalse( Tools.IsWaitingDialogVisible() );
        assertEquals( S( R.string.connect_TimeOut_Msg ), ShadowToast.getTextOfLatestToast() );
        assertTrue( screen.isFinishing() );
    }

    /** Runs now what FwUpdateActivity's 30 s timer runs at its end: it is a java.util.Timer on real time, not the looper's. */
    private static void TimeOut( FwUpdateActivity screen ) throws Exception
    {
        ( (Timer) ReflectionHelpers.getField( screen, "checkTimeOut_timer" ) ).cancel();
        // No field holds the task (an anonymous TimerTask) and the Timer keeps real time: find its class by number
        for( int i = 1; ; i++ )
        {
            Class<?> c = Class.forName( FwUpdateActivity.class.getName() + "$" + i );
            if( TimerTask.class.isAssignableFrom( c ) )
            {
                Constructor<?> task = c.getDeclaredConstructor( FwUpdateActivity.class );
                task.setAccessible( true );
                ( (TimerTask) task.newInstance( screen ) ).run();
                return;
            }
        }
    }
}
