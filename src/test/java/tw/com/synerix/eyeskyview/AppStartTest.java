/*
 * Robolectric tests that start the app the way the launcher does and then check the main screen.
 * Before each test, AppTestSupport.FreshProcess runs and the launcher activity is built; it must
 * be SplashScreenActivity. The setup polls the main looper until the splash starts MainActivity,
 * then builds a visible MainActivity from that intent for the test to use. The tests click tabs,
 * press back and open the About dialog. After each step they idle the main looper for a second so
 * that posted work runs before the checks.
 */
package tw.com.synerix.eyeskyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TabWidget;
import android.widget.TextView;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The start (issue 2): splash to main screen, the tabs, back on the first tab, the About dialog. */
@RunWith( RobolectricTestRunner.class )
public class AppStartTest
{
    /**
     * Set afresh in startFromLauncher before each test.
     */
    private MainActivity main;

    @Before
    public void startFromLauncher() throws Exception
    {
        AppTestSupport.FreshProcess();

        Context context = RuntimeEnvironment.getApplication();
        // The launcher activity is looked up through the package manager rather than named in the
        // test.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
        Activity splash = Robolectric.buildActivity( Class.forName( launch.getComponent().getClassName() ).asSubclass( Activity.class ), launch ).setup().get();
        assertTrue( splash instanceof SplashScreenActivity );

        Intent next = null;
        // Real sleeps let background work go on while idleFor runs main-thread work that is posted
        // or delayed. The loop ends at the first started activity or after 20 s; after a timeout,
        // next is still null and the check below fails.
        for( long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; )
        {
            Thread.sleep( 50 );
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 100 ) );
            next = shadowOf( splash ).getNextStartedActivity();
        }
        assertEquals( MainActivity.class.getName(), next.getComponent().getClassName() );
        assertTrue( splash.isFinishing() );
        // visible() attaches the window so that clicks reach the views.
        main = Robolectric.buildActivity( MainActivity.class, next ).setup().visible().get();
    }

    private void idle()
    {
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
    }

    @Test
    public void tabsSwitchAndHighlight()
    {
        TabWidget tabs = MainActivity.GetTabHost().getTabWidget();
        // The order 1, 2, 0 switches from a different tab each time and ends on the first tab.
        assertEquals( 3, tabs.getChildCount() );
        for( int tab : new int[] { 1, 2, 0 } )
        {
            tabs.getChildAt( tab ).performClick();
            idle();
            assertEquals( tab, MainActivity.GetTabHost().getCurrentTab() );
            for( int i = 0; i < 3; i++ )
            {
                int color = ( (TextView) tabs.getChildAt( i ).findViewById( R.id.tvTab ) ).getCurrentTextColor();
                // Only the current tab's label is #33CCFF; the other two must be grey.
                assertEquals( i == tab ? Color.parseColor( "#33CCFF" ) : Color.GRAY, color );
            }
        }
    }

    @Test
    public void backOnFirstTabAsksBeforeExitingAndCancelStays()
    {
        MainActivity.GetTabHost().setCurrentTab( 2 );
        idle();
        // From a tab other than the first, back only returns to tab 0.
        main.onBackPressed();
        idle();
        assertEquals( 0, MainActivity.GetTabHost().getCurrentTab() );

        // On tab 0, back asks with a dialog instead of closing.
        main.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue( ask.isShowing() );
        assertEquals( main.getText( R.string.dialog_Exit ), shadowOf( ask ).getMessage() );
        // The negative button must close the dialog and leave the activity running.
        ask.getButton( AlertDialog.BUTTON_NEGATIVE ).performClick();
        idle();
        assertFalse( ask.isShowing() );
        assertFalse( main.isFinishing() );
    }

    @Test
    public void aboutShowsAppAndLibraryVersions() throws Exception
    {
        ViewGroup toolbar = main.findViewById( R.id.mainToolbar );
        View navigation = null;
        // The toolbar's navigation icon is its ImageButton child; if there are several, the last
        // one found is clicked.
        for( int i = 0; i < toolbar.getChildCount(); i++ )
            if( toolbar.getChildAt( i ) instanceof ImageButton )
                navigation = toolbar.getChildAt( i );
        navigation.performClick();
        idle();

        AboutDialog about = (AboutDialog) ShadowDialog.getLatestDialog();
        assertNotNull( about );
        assertTrue( about.isShowing() );
        // The About texts must match the package versionName and the version strings the two
        // native libraries report.
        String version = main.getPackageManager().getPackageInfo( main.getPackageName(), 0 ).versionName;
        assertEquals( version, ( (TextView) about.findViewById( R.id.txtVersion ) ).getText().toString() );
        assertEquals( IOTCAPIs.GetVersion(), ( (TextView) about.findViewById( R.id.txtIOTCAPIs ) ).getText().toString() );
        assertEquals( AVAPIs.GetVersion(), ( (TextView) about.findViewById( R.id.txtAVAPIs ) ).getText().toString() );
    }
}
