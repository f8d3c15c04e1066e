/*
 * Checks the video-files tab and playback against camera CAM1 of StandInCameras: day listing, the
 * live view's event button, pause, resume and stop, delete and an unreadable file. connect starts
 * each test from FreshConnected and waits for channel 1's holder. Held builds the expected list
 * from the camera's own recordings, Shown reads the list through its adapter, and OpenTab switches
 * to tab 1 and waits until the two agree. Play taps a row, checks the requested screen and event,
 * then builds PlaybackActivity, keeping its controller in shown so tests can move it through the
 * lifecycle.
 */
package tw.com.synerix.eyeskyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.synerix.eyeskyview.AppTestSupport.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torsavio.cloud.P2PCommand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import standin.camera.StandInCamera;
import standin.camera.StandInCameras;

/** The video-files tab and playback (issue 7), against stand-in camera 1 (channels 1 and 2 paired). */
@RunWith( RobolectricTestRunner.class )
public class EventsTest
{
    /**
     * Set in connect and read by the list and playback helpers.
     */
    private MainActivity main;
    /**
     * Set by Play; tests drive PlaybackActivity's lifecycle through it.
     */
    private ActivityController<PlaybackActivity> shown;

    /** A fresh main screen connected to camera 1 as delivered, its channel 2 shown. */
    @Before
    public void connect()
    {
        // Code 000000 is what the camera accepts as delivered.
        main = FreshConnected( CAM1, "Home", "000000" );
        // Channel 1's holder appears only once the live view has laid it out with its event
        // button.
        Until( "CH2 shown", () -> Channel( 1 ) != null );
    }

    /**
     * Returns the first holder for the channel that has an event button, or null before layout.
     */
    private static LiveFragment.ViewHolder Channel( int ch )
    {
        for( LiveFragment.ViewHolder holder : LiveFragment._holderArrays )
            if( holder.CH == ch && holder.btnEvent != null )
                return holder;
        return null;
    }

    /** The recordings the stand-in holds for the channel on the day (0 today, 1 yesterday), newest first. */
    private static List<String> Held( int ch, int daysAgo )
    {
        Calendar day = Calendar.getInstance();
        day.add( Calendar.DAY_OF_MONTH, -daysAgo );
        // Calendar months start at 0, hence the +1: month index 0 gives 01, so the date reads
        // year/month/day, zero-padded.
        String date = String.format( Locale.US, "%04d/%02d/%02d", day.get( Calendar.YEAR ), day.get( Calendar.MONTH ) + 1, day.get( Calendar.DAY_OF_MONTH ) );
        List<String> held = new ArrayList<>();
        // The loop runs over a copy of the recordings taken at once.
        for( StandInCamera.Recording r : new ArrayList<>( StandInCameras.Find( CAM1 ).Recordings ) )
            if( r.Channel == ch && P2PCommand.STimeDay.from( r.Time ).toString().startsWith( date ) )
                held.add( P2PCommand.STimeDay.from( r.Time ).toString() );
        // Reverse string order, which matches newest first as long as the time strings stay
        // zero-padded and of fixed layout.
        Collections.sort( held, Collections.reverseOrder() );
        return held;
    }

    private ListView List()
    {
        // Null until tab 1's view exists; OpenTab checks for that.
        return main.findViewById( R.id.eventListView );
    }

    /** Times shown by the list's rows, each row checked for its title. */
    private List<String> Shown()
    {
        List<String> shown = new ArrayList<>();
        ListView list = List();
        for( int i = 0; i < list.getAdapter().getCount(); i++ )
        {
            // Each row is built straight from the adapter with no convertView, so rows the layout
            // has not shown are read as well.
            View row = list.getAdapter().getView( i, null, list );
            assertEquals( "Motion Detect", ( (TextView) row.findViewById( R.id.alertEventTitle ) ).getText().toString() );
            shown.add( ( (TextView) row.findViewById( R.id.alertEventCreateDatetime ) ).getText().toString() );
        }
        return shown;
    }

    private void OpenTab( List<String> expected )
    {
        // Tab 1 is the video-files tab.
        MainActivity.GetTabHost().setCurrentTab( 1 );
        // Listing is asynchronous, so the tab is polled until it shows exactly the expected times
        // in order.
        Until( "the day listed", () -> List() != null && Shown().equals( expected ) );
    }

    /** Taps the row of the time and starts the playback screen that the tap asks for. */
    private PlaybackActivity Play( String time )
    {
        // The time must be shown; otherwise indexOf gives -1.
        int position = Shown().indexOf( time );
        // The tap records the playback intent on main instead of starting it.
        List().performItemClick( null, position, 0 );
        Intent intent = shadowOf( main ).getNextStartedActivity();
        assertEquals( PlaybackActivity.class.getName(), intent.getComponent().getClassName() );
        // The tap sets the static _CurrentEvent before the screen is built.
        assertEquals( time, PlaybackActivity._CurrentEvent.eventTime.toString() );
        // setup runs create, start and resume.
        shown = Robolectric.buildActivity( PlaybackActivity.class, intent ).setup();
        return shown.get();
    }

    /**
     * Finds one of today's recordings on the channel, at least 6 seconds long and readable or not
     * as asked, or null.
     */
    private static StandInCamera.Recording Recording( int ch, boolean readable )
    {
        for( StandInCamera.Recording r : StandInCameras.Find( CAM1 ).Recordings )
            if( r.Channel == ch && r.Readable == readable && r.Seconds >= 6 && Held( ch, 0 ).contains( P2PCommand.STimeDay.from( r.Time ).toString() ) )
                return r;
        return null;
    }

    @Test
    public void tabListsTheDaysRecordingsNewestFirstAndAnEmptyDayEmpty()
    {
        // At least three of today's recordings on channel 0 are needed for a meaningful order
        // check.
        assertTrue( Held( 0, 0 ).size() >= 3 );
        OpenTab( Held( 0, 0 ) );

        ViewGroup days = main.findViewById( R.id.eventDayLayout );
        // Day child 5 lists yesterday, as the wait below asserts.
        days.getChildAt( 5 ).performClick();
        Until( "yesterday listed", () -> Shown().equals( Held( 0, 1 ) ) && !Shown().isEmpty() );

        // Day child 2 is a day with no recordings, and the empty text must show.
        days.getChildAt( 2 ).performClick();
        Until( "an empty day", () -> Shown().isEmpty() );
        assertEquals( View.VISIBLE, main.findViewById( R.id.eventEmptyText ).getVisibility() );
    }

    @Test
    public void liveViewsEventButtonOpensTheTabOnThatChannel()
    {
        // Channel index 1 is labelled CH 2; its event button switches to tab 1 listing that
        // channel's recordings.
        Channel( 1 ).btnEvent.performClick();
        Until( "CH2 listed", () -> MainActivity.GetTabHost().getCurrentTab() == 1 && List() != null && !Shown().isEmpty() && Shown().equals( Held( 1, 0 ) ) );
        assertTrue( ( (TextView) main.findViewById( R.id.eventMonthText ) ).getText().toString().endsWith( "CH 2" ) );
    }

    @Test
    public void tapPlaysWithPauseResumeAndStop()
    {
        OpenTab( Held( 0, 0 ) );
        // A readable recording of today on channel 0.
        PlaybackActivity play = Play( P2PCommand.STimeDay.from( Recording( 0, true ).Time ).toString() );
        ImageView monitor = play.findViewById( R.id.monitor );
        SeekBar seek = play.findViewById( R.id.seekbar );
        TextView now = play.findViewById( R.id.txt_now_time );
        View button = play.findViewById( R.id.play_and_pause );
        // Playing means a frame drawn, position past 0, a time other than 00:00 and frames
        // arriving.
        Until( "playing", () -> monitor.getDrawable() != null && seek.getProgress() >= 1 && !"00:00".equals( now.getText().toString() )
                && MainActivity._Tunnel.GetFPS() > 0 );
        // The maximum reflects the at least 6 seconds that Recording requires.
        assertTrue( seek.getMax() >= 6 );

        // The tag tracks the state: play, pause or stop.
        button.performClick();
        assertEquals( "pause", button.getTag() );
        // Paused, the device sends nothing: a whole second without frames, so the position holds
        Until( "no frames while paused", () -> MainActivity._Tunnel.GetFPS() == 0 );
        // Position captured while paused; resuming must move past it.
        int paused = seek.getProgress();

        button.performClick();
        Until( "resumed", () -> "play".equals( button.getTag() ) && seek.getProgress() > paused );

        // Paused, left and come back to, it plays from the start: the next tap pauses it
        button.performClick();
        // Paused and then taken through pause, stop and restart, playback begins anew.
        shown.pause().stop().restart().start().resume();
        Until( "playing again", () -> "play".equals( button.getTag() ) );
        button.performClick();
        // The next tap pauses, showing it was playing.
        assertEquals( "pause", button.getTag() );

        // Back stops playback and finishes the screen.
        play.onBackPressed();
        Until( "stopped", () -> play.isFinishing() && "stop".equals( button.getTag() ) );
    }

    @Test
    public void deleteAfterConfirmationRemovesTheRecording()
    {
        StandInCamera camera = StandInCameras.Find( CAM1 );
        // RecordEvent adds a recording now, so the test deletes one it made itself.
        StandInCameras.RecordEvent( CAM1, 0 );
        // The newest recording is the last one added.
        String made = P2PCommand.STimeDay.from( camera.Recordings.get( camera.Recordings.size() - 1 ).Time ).toString();
        OpenTab( Held( 0, 0 ) );
        PlaybackActivity play = Play( made );
        Until( "playing", () -> "play".equals( play.findViewById( R.id.play_and_pause ).getTag() ) );

        play.findViewById( R.id.btnDeletplayback ).performClick();
        // Deletion asks for confirmation first.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        // The screen finishes, and the list drops the time.
        Until( "deleted", () -> play.isFinishing() && !Shown().contains( made ) );
        assertFalse( Held( 0, 0 ).contains( made ) );
        // The camera's recordings and the list agree after the deletion.
        assertEquals( Held( 0, 0 ), Shown() );
    }

    @Test
    public void unreadableRecordingShowsItsMessage() throws Exception
    {
        // An unreadable recording of today on channel 0 is played.
        OpenTab( Held( 0, 0 ) );
        Play( P2PCommand.STimeDay.from( Recording( 0, false ).Time ).toString() );
        // The message arrives as a toast with a custom view.
        Until( "message", () -> ShadowToast.getLatestToast() != null );
        TextView message = ShadowToast.getLatestToast().getView().findViewById( R.id.tv_message_toast );
        assertEquals( main.getString( R.string.txtReadFileFail ), message.getText().toString() );

        // Leaving does not wait for the stop and the reconnect after the read failure
        long leaving = System.currentTimeMillis();
        // Pause and stop must return within 6 s even while the stop and reconnect are still in
        // progress.
        shown.pause().stop();
        // _StopThread is then joined so that work ends before the next test resets the shared
        // state.
        assertTrue( System.currentTimeMillis() - leaving < 6000 );
        ( (Thread) ReflectionHelpers.getStaticField( PlaybackActivity.class, "_StopThread" ) ).join();
    }
}
