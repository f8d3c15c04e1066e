package tw.com.synerix.eyeskyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.synerix.eyeskyview.AppTestSupport.*;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.torsavio.partial.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.camera.StandInCamera;
import standin.camera.StandInCameras;

/** The camera tab against the stand-in camera (issue 5). */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class LiveViewTest
{
    private MainActivity main;

    @Before
    public void freshProcess()
    {
        FreshProcess();
        StandInCameras.Reset();
    }

    private void Connect( String uid, String name, String code )
    {
        main = StartWith( uid, name, code );
        UntilTitle( main, name, R.string.connstus_connected );
    }

    private static LiveFragment.ViewHolder Slot( int ch )
    {
        return LiveFragment._holderArrays.get( ch );
    }

    private static Bitmap Shown( ImageView view )
    {
        return view.getDrawable() instanceof BitmapDrawable ? ( (BitmapDrawable) view.getDrawable() ).getBitmap() : null;
    }

    /** A touch on the view with one pointer at each x. */
    private static void Touch( View view, int action, float... xs )
    {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ xs.length ];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ xs.length ];
        for( int i = 0; i < xs.length; i++ )
        {
            properties[ i ] = new MotionEvent.PointerProperties();
            properties[ i ].id = i;
            coords[ i ] = new MotionEvent.PointerCoords();
            coords[ i ].x = xs[ i ];
            coords[ i ].y = 50;
        }
        view.dispatchTouchEvent( MotionEvent.obtain( 0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0 ) );
    }

    /** Two fingers spread from 10 to 20 px apart on the view. */
    private static void Pinch( View view )
    {
        Touch( view, MotionEvent.ACTION_DOWN, 100 );
        Touch( view, MotionEvent.ACTION_POINTER_DOWN | ( 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT ), 100, 110 );
        Touch( view, MotionEvent.ACTION_MOVE, 100, 110 );
        Touch( view, MotionEvent.ACTION_MOVE, 90, 110 );
        Touch( view, MotionEvent.ACTION_UP, 90 );
    }

    /** The zoom of the picture in the view, 1 when it fits. */
    private static float Zoom( ImageView view )
    {
        float[] matrix = new float[ 9 ];
        view.getImageMatrix().getValues( matrix );
        return matrix[ Matrix.MSCALE_X ] * 1280 / view.getWidth();
    }

    /** Plays a slot until the stand-in's frames are on it. */
    private static void Play( int ch, String resolution )
    {
        Slot( ch ).btnPlay.performClick();
        Until( "frames on CH" + ( ch + 1 ), () -> resolution.equals( Slot( ch ).TextResolution.getText().toString() )
                && Shown( Slot( ch ).ImageRender ) != null && Shown( Slot( ch ).ImageRender ).getWidth() == 1280 );
    }

    @Test
    public void slotsPlayAudioBatteryAndSnapshot()
    {
        // An earlier run kept a snapshot of CH2
        Store( CAM2, "Garage", "135790" ).Snapshots[ 1 ] = Bitmap.createBitmap( 32, 18, Bitmap.Config.ARGB_8888 );
        StandInCameras.Find( CAM2 ).Battery[ 0 ] = 3;
        Connect( CAM2, "Garage", "135790" );

        // CH1..CH3 are paired, CH4 is free
        for( int ch = 0; ch < 3; ch++ )
            assertEquals( View.VISIBLE, Slot( ch ).ChannelView.getVisibility() );
        assertEquals( View.GONE, Slot( 3 ).ChannelView.getVisibility() );
        assertEquals( 18, Shown( Slot( 1 ).ImageRender ).getHeight() );

        Play( 0, "1280x720" );
        // Two fingers spread on the playing picture zoom it, and the zoom stays as frames come
        ImageView render = Slot( 0 ).ImageRender;
        Pinch( render );
        Bitmap frame = Shown( render );
        Until( "a new frame", () -> Shown( render ) != frame );
        assertEquals( ImageView.ScaleType.MATRIX, render.getScaleType() );
        assertEquals( 2f, Zoom( render ), 0.01f );
        // After turning the phone and back, a pinch still zooms
        Rotate( Configuration.ORIENTATION_LANDSCAPE, "land" );
        Bitmap landscape = Shown( render );
        Rotate( Configuration.ORIENTATION_PORTRAIT, "port" );
        Until( "frames again", () -> Shown( render ) != landscape );
        Pinch( render );
        assertEquals( 4f, Zoom( render ), 0.01f );
        Until( "battery level 3", () -> Slot( 0 ).ImageBattery.getVisibility() == View.VISIBLE
                && shadowOf( Slot( 0 ).ImageBattery.getDrawable() ).getCreatedFromResId() == R.drawable.battery_3 );

        // The speaker button turns the sound on and off
        Slot( 0 ).btnAudio.performClick();
        assertTrue( MainActivity._Client.IsAudioEnable( 0 ) );
        Slot( 0 ).btnAudio.performClick();
        assertFalse( MainActivity._Client.IsAudioEnable( 0 ) );

        // Leaving the tab stops the stream; its last frame becomes the channel's snapshot
        MainActivity.GetTabHost().setCurrentTab( 2 );
        shadowOf( Looper.getMainLooper() ).idle();
        Bitmap snapshot = DatabaseManager.Get( CAM2, 0 ).Snapshots[ 0 ];
        assertEquals( 1280, snapshot.getWidth() );
        MainActivity.GetTabHost().setCurrentTab( 0 );
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( 1280, Shown( Slot( 0 ).ImageRender ).getWidth() );
    }

    @Test
    public void addPairsTheFreeChannelAndLongPressUnpairs()
    {
        Connect( CAM2, "Garage", "135790" );
        StandInCamera camera = StandInCameras.Find( CAM2 );

        main.findViewById( R.id.btnAdd ).performClick();
        ( (androidx.appcompat.app.AlertDialog) LatestDialog() ).getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        shadowOf( Looper.getMainLooper() ).idle();
        Until( "pairing", () -> main.getString( R.string.txtPairingSuccess ).equals( ShadowToast.getTextOfLatestToast() ) );
        assertEquals( "CAM4", camera.Names[ 3 ].trim() );
        assertEquals( View.VISIBLE, Slot( 3 ).ChannelView.getVisibility() );

        // The camera is busy when the removal is confirmed: the screen does not wait for it, and the
        // slot goes once it answers
        Slot( 3 ).TextCH.performLongClick();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) LatestDialog();
        synchronized( camera )
        {
            confirm.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
            shadowOf( Looper.getMainLooper() ).idle();
        }
        Until( "unpaired", () -> main.getString( R.string.tips_remove_camera_ok ).equals( ShadowToast.getTextOfLatestToast() ) );
        assertEquals( "", camera.Names[ 3 ].trim() );
        assertEquals( View.GONE, Slot( 3 ).ChannelView.getVisibility() );
    }

    @Test
    public void timeoutContinueFullScreenAndDebugFigures()
    {
        DatabaseManager._SystemInfo._IsDebuggerMode = true;
        Connect( CAM1, "Porch", "000000" );
        Play( 0, "1280x720" );

        // Debug mode writes the tunnel's figures over the picture in red, down to the last one
        Until( "debug figures", () -> {
            Bitmap b = Shown( Slot( 0 ).ImageRender );
            for( int x = 5; x < 150; x++ )
                for( int y = 360; y < 395; y++ )
                    if( b.getPixel( x, y ) == Color.RED )
                        return true;
            return false;
        } );

        // 120 s later the continue dialog asks; continue renews the live view on the device
        LiveFragment live = LiveFragment._this;
        ReflectionHelpers.setField( live, "_StreamingStartTime", System.currentTimeMillis() - 121000 );
        Until( "continue dialog", () -> LatestDialog() instanceof androidx.appcompat.app.AlertDialog && LatestDialog().isShowing() );
        ( (androidx.appcompat.app.AlertDialog) LatestDialog() ).getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        shadowOf( Looper.getMainLooper() ).idle();
        Until( "renewed", () -> StandInCameras.Find( CAM1 ).LiveViewRenewals[ 0 ] == 1 );

        // Landscape shows the picture full screen without the tabs; portrait brings them back
        Rotate( Configuration.ORIENTATION_LANDSCAPE, "land" );
        assertEquals( View.GONE, MainActivity.GetTabHost().getVisibility() );
        Until( "full screen picture", () -> Shown( MainActivity._renderFullScreen ) != null );
        Rotate( Configuration.ORIENTATION_PORTRAIT, "port" );
        assertEquals( View.VISIBLE, MainActivity.GetTabHost().getVisibility() );
        assertEquals( View.GONE, MainActivity._renderFullScreen.getVisibility() );

        // The network drops while CH1 plays: the stream stops and Reconnect is offered
        shadowOf( main.getSystemService( ConnectivityManager.class ) ).setActiveNetworkInfo( null );
        Until( "reconnect", () -> main.findViewById( R.id.btnReconnect ).getVisibility() == View.VISIBLE );
        assertEquals( -1, live._PlayingCH );
    }

    private void Rotate( int orientation, String qualifier )
    {
        RuntimeEnvironment.setQualifiers( qualifier );
        Configuration config = new Configuration( main.getResources().getConfiguration() );
        config.orientation = orientation;
        main.onConfigurationChanged( config );
        shadowOf( Looper.getMainLooper() ).idle();
    }
}
