/*
 * Runs the app's start under Robolectric and saves a picture of each screen. It opens the launcher
 * activity named by the launch intent, then advances the main looper until that activity starts
 * another one. It builds the activity that was started, shows each of the first three tabs in
 * turn, and writes each screen to a PNG file.
 */
package tw.com.synerix.eyeskyview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the host's part only. Launches the manifest's launcher activity, lets the splash go on to
 * MainActivity and writes a PNG of each screen under target/screens. Not run by the test command:
 * mvn test -Dtest=StartApp
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
        // The setup() call runs the activity through create, start and resume, so its views exist
        // before the first shot.
        Activity splash = Robolectric.buildActivity( Class.forName( launch.getComponent().getClassName() ).asSubclass( Activity.class ), launch ).setup().get();
        shot( splash, "splash" );

        Intent next = null;
        // Waits up to 20 seconds of real time. Each round advances the paused main looper by 100
        // ms so the splash's delayed posts run. If nothing starts in time, next stays null and the
        // next build throws a NullPointerException.
        for( long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; )
        {
            Thread.sleep( 100 );
            shadowOf( Looper.getMainLooper() ).idleFor( java.time.Duration.ofMillis( 100 ) );
            next = shadowOf( splash ).getNextStartedActivity();
        }
        Activity main = Robolectric.buildActivity( Class.forName( next.getComponent().getClassName() ).asSubclass( Activity.class ), next ).setup().get();
        for( int tab = 0; tab < 3; tab++ )
        {
            MainActivity.GetTabHost().setCurrentTab( tab );
            // Two seconds of looper time let the work posted by the tab switch run before the
            // screen is drawn.
            shadowOf( Looper.getMainLooper() ).idleFor( java.time.Duration.ofSeconds( 2 ) );
            shot( main, "main-tab" + tab );
        }
    }

    private static void shot( Activity activity, String name ) throws Exception
    {
        View root = activity.getWindow().getDecorView();
        // Measures and lays out the decor view at exactly 480x800, the same size as the bitmap, so
        // the drawing fills it.
        root.measure( View.MeasureSpec.makeMeasureSpec( 480, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 800, View.MeasureSpec.EXACTLY ) );
        root.layout( 0, 0, 480, 800 );
        Bitmap bitmap = Bitmap.createBitmap( 480, 800, Bitmap.Config.ARGB_8888 );
        root.draw( new Canvas( bitmap ) );
        File dir = new File( "target/screens" );
        // The path is relative to the working directory, and a file with the same name is
        // overwritten. PNG is lossless, so the quality value of 100 has no effect.
        dir.mkdirs();
        try( FileOutputStream out = new FileOutputStream( new File( dir, name + ".png" ) ) )
        {
            bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
        }
    }
}
