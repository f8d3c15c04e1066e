/*
 * Checks that the splash screen offers an update only for certain served versions and otherwise
 * goes on to MainActivity, and that the support screen starts mail, FAQ and website intents. The
 * update test runs a loopback HttpServer whose /version reply is the served field and points
 * VersionChecker's system property at it, restoring that property afterwards. Splash builds a new
 * splash screen for each case and idles until it either shows an alert dialog or starts an
 * activity.
 */
package tw.com.synerix.eyeskyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The splash's update check against a loopback version server, and the support screen. */
@RunWith( RobolectricTestRunner.class )
public class SplashSupportTest
{
    /**
     * volatile because the server's handler thread reads the text that the test thread sets.
     */
    private volatile String served = "";

    @Test
    public void splashOffersOnlyANewerVersionAndOtherwiseGoesIntoTheApp() throws Exception
    {
        // Port 0 lets the system pick a free port, read back from getAddress for the URL.
        HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        server.createContext( "/version", exchange -> {
            byte[] body = served.getBytes( StandardCharsets.UTF_8 );
            exchange.sendResponseHeaders( 200, body.length );
            exchange.getResponseBody().write( body );
            exchange.close();
        } );
        server.start();
        // The address the build sets (or none) is put back afterwards
        String configured = System.getProperty( VersionChecker.VERSION_URL_PROPERTY );
        System.setProperty( VersionChecker.VERSION_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/version" );
        try
        {
            try
            {
                // 2.32.0 and 3.0.0 must bring the update dialog, while "beta" and 2.31.7 must go
                // on to MainActivity.
                served = "2.32.0\n";
                AlertDialog offer = (AlertDialog) Splash( true );
                assertEquals( "2.32.0 offers the update", offer.getContext().getString( R.string.update_tip ), shadowOf( offer ).getMessage().toString() );
                served = "3.0.0\n";
                Splash( true );
                served = "beta\n";
                assertEquals( MainActivity.class.getName(), ( (Intent) Splash( false ) ).getComponent().getClassName() );

                served = "2.31.7\n";
                assertEquals( MainActivity.class.getName(), ( (Intent) Splash( false ) ).getComponent().getClassName() );

                // A splash left with back before its check finds an update offers nothing
                ShadowAlertDialog.reset();
                SplashScreenActivity left = Robolectric.buildActivity( SplashScreenActivity.class ).setup().get();
                // Back is pressed before the check runs, so even 3.0.0, which brings an offer
                // above, must show no dialog.
                left.onBackPressed();
                served = "3.0.0\n";
                left.checkVersion();
                shadowOf( Looper.getMainLooper() ).idle();
                assertNull( ShadowAlertDialog.getLatestAlertDialog() );
            }
            finally
            {
                server.stop( 0 );
            }
            // Unreachable: nothing listens there any more
            assertEquals( MainActivity.class.getName(), ( (Intent) Splash( false ) ).getComponent().getClassName() );
        }
        finally
        {
            // The property goes back to what the build set, or is cleared if it was unset.
            if( configured == null )
                System.clearProperty( VersionChecker.VERSION_URL_PROPERTY );
            else
                System.setProperty( VersionChecker.VERSION_URL_PROPERTY, configured );
        }
    }

    /** Runs the splash until it offers the update (a dialog) or starts the next screen (an intent). */
    private Object Splash( boolean expectOffer ) throws Exception
    {
        // Each run starts with _this cleared and no dialogs, so whatever appears belongs to this
        // splash.
        MainActivity._this = null;
        ShadowAlertDialog.reset();
        SplashScreenActivity splash = Robolectric.buildActivity( SplashScreenActivity.class ).setup().get();
        // Polls for up to ten seconds, idling 100 ms of looper time and sleeping 20 ms of real
        // time per round, since the reply comes over the network.
        for( long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep( 20 ) )
        {
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 100 ) );
            Intent next = shadowOf( splash ).getNextStartedActivity();
            if( next != null || ShadowAlertDialog.getLatestAlertDialog() != null )
            {
                // Whichever appears first must match the expectation; a dialog when an intent was
                // expected fails here.
                assertEquals( expectOffer, next == null );
                return next != null ? next : ShadowAlertDialog.getLatestAlertDialog();
            }
        }
        throw new AssertionError( "the splash neither offered an update nor went on" );
    }

    @Test
    public void supportOpensMailFormFaqAndWebsite()
    {
        AppTestSupport.FreshProcess();
        MainActivity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
        // The toolbar's support item starts SupportActivity, built from the intent it started.
        assertTrue( main._Toolbar.getMenu().performIdentifierAction( R.id.menu_item_support, 0 ) );
        SupportActivity support = Robolectric.buildActivity( SupportActivity.class, shadowOf( main ).getNextStartedActivity() ).setup().get();

        support.findViewById( R.id.txtemail ).performClick();
        Intent next = shadowOf( support ).getNextStartedActivity();
        SendmailActivity mail = Robolectric.buildActivity( SendmailActivity.class, next ).setup().get();
        ( (EditText) mail.findViewById( R.id.edtMailSubject ) ).setText( "Camera offline" );
        ( (EditText) mail.findViewById( R.id.edtMailMessage ) ).setText( "It stays offline." );
        // Send must start an ACTION_SENDTO mailto intent carrying the subject and message typed
        // into the fields.
        mail.findViewById( R.id.btnMailSend ).performClick();
        Intent send = shadowOf( mail ).getNextStartedActivity();
        assertEquals( Intent.ACTION_SENDTO, send.getAction() );
        assertEquals( "mailto:" + mail.getString( R.string.support_mail_address ), send.getDataString() );
        assertEquals( "Camera offline", send.getStringExtra( Intent.EXTRA_SUBJECT ) );
        assertEquals( "It stays offline.", send.getStringExtra( Intent.EXTRA_TEXT ) );

        support.findViewById( R.id.iconfaqs ).performClick();
        assertEquals( FAQActivity.class.getName(), shadowOf( support ).getNextStartedActivity().getComponent().getClassName() );

        support.findViewById( R.id.iconwebsite ).performClick();
        Intent web = shadowOf( support ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, web.getAction() );
        // The website intent is only checked to be a VIEW whose address starts with http.
        assertTrue( web.getDataString().startsWith( "http" ) );
    }
}
