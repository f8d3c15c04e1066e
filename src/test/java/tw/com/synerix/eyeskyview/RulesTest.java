/*
 * Checks three rules that other code relies on. DatabaseManager must refuse a truncated or absent
 * device file and keep the devices it already holds. A Tools.SafeThread must run its UI step on
 * the main looper, and only if it was not stopped. The waiting dialog must stay a single dialog
 * when it is shown twice from a worker thread. Each test starts from AppTestSupport.FreshProcess
 * and a plain Activity built in fresh(), which supplies the files directory and the context that
 * the threads and dialogs take.
 */
package tw.com.synerix.eyeskyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.torsavio.cloud.Tools;
import com.torsavio.partial.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/** Rules the jobs rest on: a damaged device file, the worker threads and the one waiting dialog. */
@RunWith( RobolectricTestRunner.class )
public class RulesTest
{
    private Activity activity;

    @Before
    public void fresh()
    {
        // FreshProcess runs before the activity is built, so each test starts from the state it
        // sets up and not from what an earlier test left.
        AppTestSupport.FreshProcess();
        activity = Robolectric.buildActivity( Activity.class ).setup().get();
    }

    @Test
    public void damagedDeviceFileIsRefusedAndKeepsTheDevicesInMemory() throws Exception
    {
        File file = new File( activity.getFilesDir(), "DevInfo.dat" );
        // One device is stored and saved, then the last three bytes are cut off the file so its
        // saved data is incomplete.
        AppTestSupport.Store( AppTestSupport.CAM2, "Garage", "135790" );
        DatabaseManager.SaveData( file.getAbsolutePath() );
        try( RandomAccessFile cut = new RandomAccessFile( file, "rw" ) )
        {
            cut.setLength( cut.length() - 3 );
        }

        // The truncated file and a path that does not exist must both make LoadData return false.
        assertFalse( DatabaseManager.LoadData( file.getAbsolutePath() ) );
        assertFalse( DatabaseManager.LoadData( new File( activity.getFilesDir(), "none.dat" ).getAbsolutePath() ) );
        // The one device stored before saving is still there with its nickname, so neither failed
        // load may replace or clear the list held in memory.
        assertEquals( 1, DatabaseManager.DataCount() );
        assertEquals( "Garage", DatabaseManager.Get( AppTestSupport.CAM2, 3 ).NickName );
    }

    @Test
    public void safeThreadRunsItsUiStepOnTheMainThreadUnlessStopped() throws Exception
    {
        final List<String> steps = new ArrayList<String>();
        // This thread records "work" from its own thread, then "ui" only if PostProcessorUI runs
        // on the main looper.
        Tools.SafeThread done = new Tools.SafeThread( activity, "done" )
        {
            @Override
            public void Processor() { steps.add( "work" ); }

            @Override
            public void PostProcessorUI() { steps.add( Looper.myLooper() == Looper.getMainLooper() ? "ui" : "not ui" ); }
        };
        // This thread sleeps in Processor far longer than the test waits, so it is still working
        // when StopAllThreads is called.
        Tools.SafeThread stopped = new Tools.SafeThread( activity, "stopped" )
        {
            @Override
            public void Processor() { Sleep( 10000 ); }

            @Override
            public void PostProcessorUI() { steps.add( "stopped ui" ); }
        };
        done.start();
        stopped.start();
        done.join( 5000 );
        // StopAllThreads must end the sleeping thread within its 500 wait, as the isAlive check
        // below requires.
        Tools.StopAllThreads( true, 500 );
        assertFalse( stopped.isAlive() );
        // Idling runs whatever UI steps were posted; the expected list shows that only the
        // finished thread's step ran and the stopped one added nothing.
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( List.of( "work", "ui" ), steps );
    }

    @Test
    public void waitingDialogIsOneDialogShownAndClosedFromAnyThread() throws Exception
    {
        // Both calls come from a thread other than the main one, and the second, with another
        // message, must reuse the dialog rather than add one.
        Thread worker = new Thread( () ->
        {
            Tools.ShowWaitingDialog( activity, "", "first" );
            Tools.ShowWaitingDialog( activity, "", "second", false );
        } );
        worker.start();
        worker.join();
        // The visible flag is already true before the main looper runs, while the dialog itself
        // appears only after idling.
        assertTrue( Tools.IsWaitingDialogVisible() );
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( 1, ShadowDialog.getShownDialogs().size() );
        assertTrue( ShadowDialog.getLatestDialog().isShowing() );

        // Closing clears the flag at once and dismisses the dialog when the looper runs; the
        // second close, with nothing open, must not throw.
        Tools.CloseWaitingDialog();
        assertFalse( Tools.IsWaitingDialogVisible() );
        shadowOf( Looper.getMainLooper() ).idle();
        assertFalse( ShadowDialog.getLatestDialog().isShowing() );
        Tools.CloseWaitingDialog();
        shadowOf( Looper.getMainLooper() ).idle();
    }
}
