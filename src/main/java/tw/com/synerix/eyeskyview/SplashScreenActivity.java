/*
 * Shows a fullscreen splash with the installed version, then checks for a newer version on a
 * background thread and either offers an update or goes on into the app. checkVersion runs
 * VersionChecker, waits for its result, compares it with the installed versionName, and posts
 * message 1 to the handler when the server is newer and message 2 otherwise or on failure. For
 * message 1 the handler shows an update dialog whose buttons lead to the store listing or to
 * intoApp; for any other message it calls intoApp directly. intoApp waits 500 ms, initializes
 * CameraSet, starts MainActivity unless one exists, and finishes the splash.
 */
package tw.com.synerix.eyeskyview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;

public class SplashScreenActivity extends AppCompatActivity
{

    private Splash splash;
    private static boolean isFirstLaunch = true;
    public static SplashScreenActivity _this;

    private static final int SPLASH_DISPLAY_TIME = 2000;

    /**
     * The handler is created while the activity is constructed on the main thread, so
     * handleMessage runs there even though checkVersion posts from a background thread.
     */
    Handler handler = new Handler()
    {
        public void handleMessage( Message msg )
        {
            super.handleMessage( msg );

            if( msg.what == 1 )
            {
                AlertDialog.Builder builder = new AlertDialog.Builder( SplashScreenActivity.this );
                builder.setMessage( getText( R.string.update_tip ) );

                builder.setPositiveButton( getText( R.string.update ), new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    {
                        dialog.dismiss();
                        Intent intent = new Intent( Intent.ACTION_VIEW );
                        // Opens this package's store listing; the resolveActivity check keeps a
                        // missing store app from throwing. Without a store app it goes on into the app.
                        intent.setData( Uri.parse( "market://details?id=" + getPackageName() ) );

                        if( intent.resolveActivity( getPackageManager() ) != null )
                            startActivity( intent );
                        else
                            intoApp();
                    }
                } );

                builder.setNegativeButton( getText( R.string.btnCancel ), new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    {
                        dialog.dismiss();
                        intoApp();
                    }
                } );

                AlertDialog alert = builder.create();
                // The dialog cannot be dismissed with back, so the user has to pick one of its two
                // buttons.
                alert.setCancelable( false );
                // A splash left with back has no window left to show it on.
                if( !isFinishing() )
                    alert.show();
            }
            else
                intoApp();
        }
    };

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        try
        {
            super.onCreate( savedInstanceState );

            // Swapping the window flags makes the splash fullscreen before the layout is set.
            getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );

            _this = this;
            setContentView( R.layout.splash );
            overridePendingTransition( R.anim.mainfadein, R.anim.splashfadeout );//淡入淡出效果

            String versionName = this.getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName;

            // 設置 splash screen的 view
            splash = findViewById( R.id.splash );

            // The version is shown only if the layout contains the splash view.
            if( splash != null )
            {
                splash.setVersion( versionName );//设置显示版本号
                splash.setVisibility( View.VISIBLE );
            }

            isFirstLaunch = false;

            Toast.makeText( this, "initializing...", Toast.LENGTH_SHORT ).show();

            // The check runs on its own thread because checkVersion blocks while waiting for the
            // task's result.
            new Thread( new Runnable()
            {
                @Override
                public void run()
                {
                    // 检查更新
                    checkVersion();
                }
            } ).start();
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object() {}.getClass() );
        }
    }

    @Override
    protected void onStart()
    {
        try
        {
            super.onStart();
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object() {}.getClass() );
        }
    }

    @Override
    protected void onResume()
    {
        try
        {
            super.onResume();
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object() {}.getClass() );
        }
    }

    @Override
    protected void onStop()
    {
        try
        {
            super.onStop();
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object() {}.getClass() );
        }
    }

    public void checkVersion()
    {
        try
        {
            VersionChecker checkTask = new VersionChecker(); //新建线程
            AsyncTask<String, Void, String> task = checkTask.execute(); // 执行

            String currentServerVersionName = task.get();   // 取得返回值(线程返回时需要时间，get为等待返回值并取得返回值)

            // The local version compared is the installed versionName, as shown on the splash.
            String currentPackageName = getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName;
            currentPackageName = currentPackageName.trim();   // 当前版本号

            // 把版本号转换成数值
            String[] currentVersion = currentPackageName.split( "\\." ); // 当前的軟件版本號

            // One Message carries the outcome: 1 shows the update prompt, and 2 goes straight into
            // the app.
            Message msg = new Message();

            if( currentServerVersionName == null )  // 無法與官網聯機
            {
                msg.what = 2;
                handler.sendMessage( msg );
            }
            else
            {
                String[] currentServerVersion = currentServerVersionName.split( "\\." ); // 最新的軟件版本號

                // Versions compare part by part, each part's digits as one number: "2.32.0" and
                // "3.0.0" are newer than "2.31.7", so those server versions trigger the update prompt.
                int diff = 0;
                // A part missing from either side counts as 0, so "2.31" and "2.31.0" compare
                // equal and give no prompt. The loop stops at the first part that differs.
                for( int i = 0; diff == 0 && i < Math.max( currentVersion.length, currentServerVersion.length ); i++ )
                    diff = ( i < currentServerVersion.length ? selectNum( currentServerVersion[ i ] ) : 0 ) - ( i < currentVersion.length ? selectNum( currentVersion[ i ] ) : 0 );
                if( diff > 0 )
                {
                    // update
                    msg.what = 1;
                    handler.sendMessage( msg );
                }
                else
                {
                    msg.what = 2;
                    handler.sendMessage( msg );
                }
            }
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object() {}.getClass() );
            // A reply without digits or a failed check also goes on as if no update exists.
            handler.sendEmptyMessage( 2 );
        }
    }

    /**
     * Keeps only ASCII digits and parses them as one number: "7b" gives 7 and "1a2" gives 12. A
     * part with no digits, or a digit run too long for an int, makes parseInt throw, and
     * checkVersion's catch handles it.
     */
    public int selectNum( String string )
    {
        String nums = "";
        for( int i = 0; i < string.length(); i++ )
        {
            if( ( string.charAt( i ) >= 48 ) && ( string.charAt( i ) <= 57 ) )
                nums = nums + string.charAt( i );
        }

        return Integer.parseInt( nums );
    }

    public void intoApp()
    {
        try
        {
            // intoApp is called from the handler or from dialog buttons, both on the main thread,
            // so this Handler posts the delayed step there.
            new Handler().postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        CameraSet.Initial( 0, 4, 3000 );

                        // A non-null MainActivity._this means an instance already exists, so no
                        // second one is started.
                        if( MainActivity._this == null )
                            startActivity( new Intent( SplashScreenActivity.this, MainActivity.class ) );

                        // The sleep runs on the main thread, so the splash stays visible for
                        // another 500 ms before it finishes.
                        Thread.sleep( 500 );

                        finish();
                    }
                    catch( Exception e )
                    {
                        Tools.ExceptionMsgPrintOut( e, new Object() {}.getClass() );
                    }
                }
            }, 500 );
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object() {}.getClass() );
        }
    }
}
