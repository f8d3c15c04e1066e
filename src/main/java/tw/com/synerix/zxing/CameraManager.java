package tw.com.synerix.zxing;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * The phone camera of the QR code scanner. It opens the back camera for a portrait screen, runs
 * its preview, hands one preview frame per request to the decode handler and crops a frame to the
 * framing rectangle.
 */
public final class CameraManager {

	private static CameraManager cameraManager = null;

	private Camera camera = null;
	private boolean previewing = false;
	// Size of the frames as the camera gives them (sensor orientation, before DecodeHandler rotates them)
	private int previewWidth;
	private int previewHeight;
	// The one buffer the camera fills; it is handed back to the camera for each requested frame
	private byte[] previewBuffer;
	private Handler previewHandler = null;
	private int previewMessage;

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Only the first frame after a request goes to the decode handler
			if (previewHandler != null) {
				previewHandler.obtainMessage(previewMessage, previewWidth, previewHeight, data).sendToTarget();
				previewHandler = null;
			}
		}
	};

	public static synchronized CameraManager get() {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
		return cameraManager;
	}

	private CameraManager() {
	}

	/**
	 * Opens the back camera (if not open yet) and shows its preview on the holder's surface, turned
	 * for a portrait screen.
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("No back-facing camera");
			}
		}
		camera.setPreviewDisplay(holder);
		camera.setDisplayOrientation(90);

		Camera.Parameters parameters = camera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(parameters);
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			previewBuffer = new byte[previewWidth * previewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];
			camera.setPreviewCallbackWithBuffer(previewCallback);
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.setPreviewCallbackWithBuffer(null);
			camera.stopPreview();
			previewHandler = null;
			previewing = false;
		}
	}

	/**
	 * Asks for the next preview frame; it goes to the handler as message what (obj the frame,
	 * arg1 its width, arg2 its height).
	 */
	public void requestPreviewFrame(Handler handler, int message) {
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = message;
			camera.addCallbackBuffer(previewBuffer);
		}
	}

	/**
	 * Wraps a frame already turned to portrait (width and height as given) in a luminance source
	 * cropped to the framing rectangle: a centred square of three quarters of the shorter side.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		int side = Math.min(width, height) * 3 / 4;
		return new PlanarYUVLuminanceSource(data, width, height, (width - side) / 2, (height - side) / 2, side, side);
	}
}
