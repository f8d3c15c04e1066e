package tw.com.synerix.eyeskyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import tw.com.synerix.zxing.CameraManager;

/**
 * Add device's Scan button: the scanner reads a QR code from the phone camera (Robolectric's
 * camera stand-in, shown frames made here) and Add device takes the UID from it.
 */
@RunWith( RobolectricTestRunner.class )
public class QRCodeScanTest
{
    private static final String UID = "ABCD1234EFGH5678JK9L";

    private ActivityController<AddDeviceActivity> addDevice;
    private Intent scanIntent;
    private ActivityController<QRCodeScanActivity> scanner;
    private Camera camera;

    @Test
    public void twentyCharacterCodeFillsUidAndMovesToSecurityCode() throws Exception
    {
        openScanner();
        showFrame( UID );
        AddDeviceActivity activity = backToAddDevice();

        assertEquals( UID, ( (EditText) activity.findViewById( R.id.edtUID ) ).getText().toString() );
        assertTrue( activity.findViewById( R.id.edtSecurityCode ).hasFocus() );

        // A UID typed afterwards stays when the screen comes back
        ( (EditText) activity.findViewById( R.id.edtUID ) ).setText( "ZZZZ1234EFGH5678JK9L" );
        addDevice.pause().stop().restart().resume();
        assertEquals( "ZZZZ1234EFGH5678JK9L", ( (EditText) activity.findViewById( R.id.edtUID ) ).getText().toString() );
    }

    @Test
    public void frameWithoutCodeKeepsScanningAndLongerCodeKeepsLettersAndDigits() throws Exception
    {
        openScanner();
        showFrame( null );
        assertFalse( scanner.get().isFinishing() );
        assertEquals( "", QRCodeScanActivity._QRCodeScanResult );
        assertEquals( 2, shadowOf( camera ).getAddedCallbackBuffers().size() );

        showFrame( "uid:ABCD-1234-EFGH-5678-JK9L;" );
        AddDeviceActivity activity = backToAddDevice();

        assertEquals( UID, ( (EditText) activity.findViewById( R.id.edtUID ) ).getText().toString() );
    }

    // Add device as the app opens it, its Scan button, and the scanner it starts with its preview surface made.
    private void openScanner()
    {
        addDevice = Robolectric.buildActivity( AddDeviceActivity.class ).setup();
        addDevice.get().findViewById( R.id.btnScan ).performClick();
        scanIntent = shadowOf( addDevice.get() ).getNextStartedActivityForResult().intent;
        addDevice.pause().stop();

        scanner = Robolectric.buildActivity( QRCodeScanActivity.class, scanIntent ).setup();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf( (SurfaceView) scanner.get().findViewById( R.id.svQRCodePreview ) ).getFakeSurfaceHolder();
        for( SurfaceHolder.Callback callback : new ArrayList<>( holder.getCallbacks() ) )
            callback.surfaceCreated( holder );
        camera = ReflectionHelpers.getField( CameraManager.get(), "camera" );
    }

    // Shows the camera one preview frame (NV21, the QR code of text in its middle, or blank) and waits
    // until the scanner has answered it: finished, or asked the camera for another frame.
    private void showFrame( String text ) throws Exception
    {
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill( frame, 0, size.width * size.height, (byte) 255 );
        if( text != null )
        {
            BitMatrix code = new QRCodeWriter().encode( text, BarcodeFormat.QR_CODE, 200, 200 );
            int left = ( size.width - 200 ) / 2, top = ( size.height - 200 ) / 2;
            for( int y = 0; y < 200; y++ )
                for( int x = 0; x < 200; x++ )
                    if( code.get( x, y ) )
                        frame[( top + y ) * size.width + left + x] = 0;
        }

        int requests = shadowOf( camera ).getAddedCallbackBuffers().size();
        shadowOf( camera ).invokePreviewCallback( frame );
        for( int i = 0; i < 500 && !scanner.get().isFinishing() && shadowOf( camera ).getAddedCallbackBuffers().size() == requests; i++ )
        {
            Thread.sleep( 5 );
            shadowOf( Looper.getMainLooper() ).idle();
        }
    }

    // Android's return to Add device once the scanner has finished.
    private AddDeviceActivity backToAddDevice()
    {
        assertTrue( scanner.get().isFinishing() );
        scanner.pause().stop().destroy();
        addDevice.restart();
        shadowOf( addDevice.get() ).receiveResult( scanIntent, Activity.RESULT_CANCELED, null );
        addDevice.resume();
        shadowOf( Looper.getMainLooper() ).idle();
        return addDevice.get();
    }
}
