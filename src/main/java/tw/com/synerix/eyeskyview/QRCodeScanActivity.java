package tw.com.synerix.eyeskyview;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.Result;
import com.torsavio.cloud.Tools;

import tw.com.synerix.zxing.CameraManager;
import tw.com.synerix.zxing.DecodeThread;

/**
 * Reads a QR code with the phone camera for Add device. The text of the code is left in
 * _QRCodeScanResult and the activity finishes; AddDeviceActivity takes it from there.
 */
public class QRCodeScanActivity extends AppCompatActivity implements SurfaceHolder.Callback {
	/**
	 * Text of the last code read. AddDeviceActivity clears it to "" before it opens the scanner.
	 */
	public static String _QRCodeScanResult = "";

	private boolean _HasSurface = false;
	private DecodeThread _DecodeThread = null;

	// Answers the decode thread on the main thread.
	private final Handler _Handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case R.id.decode_succeeded:
						_QRCodeScanResult = ((Result)msg.obj).getText();
						Tools.Log.Print(3, "QRCodeScan result : " + _QRCodeScanResult);
						finish();
						break;
					case R.id.decode_failed:
						// No code in that frame: ask the camera for the next one
						if( _DecodeThread != null ) {
							CameraManager.get().requestPreviewFrame(_DecodeThread.getHandler(), R.id.decode);
						}
						break;
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}
	};

	public Handler getHandler() {
		return _Handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_qrcode_scan);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();

			// The camera needs the preview surface; without it yet, StartScan waits for surfaceCreated
			SurfaceHolder holder = ((SurfaceView)findViewById(R.id.svQRCodePreview)).getHolder();
			if( _HasSurface ) {
				StartScan(holder);
			} else {
				holder.addCallback(this);
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}

	@Override
	protected void onPause() {
		try {
			CameraManager.get().stopPreview();
			if( _DecodeThread != null ) {
				Message.obtain(_DecodeThread.getHandler(), R.id.quit).sendToTarget();
				_DecodeThread.join(500);
				_DecodeThread = null;
			}
			_Handler.removeMessages(R.id.decode_succeeded);
			_Handler.removeMessages(R.id.decode_failed);
			CameraManager.get().closeDriver();

			if( !_HasSurface ) {
				((SurfaceView)findViewById(R.id.svQRCodePreview)).getHolder().removeCallback(this);
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}

		super.onPause();
	}

	private void StartScan(SurfaceHolder holder) {
		try {
			CameraManager.get().openDriver(holder);
		} catch (Exception e) {
			// No camera to use: back to Add device with no result
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			finish();
			return;
		}

		_DecodeThread = new DecodeThread(this);
		_DecodeThread.start();
		CameraManager.get().startPreview();
		CameraManager.get().requestPreviewFrame(_DecodeThread.getHandler(), R.id.decode);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if( !_HasSurface ) {
			_HasSurface = true;
			StartScan(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		_HasSurface = false;
	}
}
