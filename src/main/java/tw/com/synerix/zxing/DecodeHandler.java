/*
 * Decodes camera frames into barcode results on the thread whose looper this handler serves, and
 * reports back through QRCodeScanActivity's handler. Each decode message's frame is rotated 90
 * degrees for portrait use and decoded by a MultiFormatReader that is set up once from the given
 * hints. The activity then gets decode_succeeded with the result and a greyscale crop, or
 * decode_failed. A quit message stops the looper.
 */
package tw.com.synerix.zxing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.u.eyeskyview.R;

import java.util.Hashtable;

import tw.com.synerix.eyeskyview.QRCodeScanActivity;

final class DecodeHandler extends Handler {

    private static final String TAG = "DecodeHandler";

	private final QRCodeScanActivity activity;
	private final MultiFormatReader multiFormatReader;

	/**
	 * The hints are applied once here, and the same reader is reused for every frame.
	 */
	DecodeHandler(QRCodeScanActivity activity, Hashtable<DecodeHintType, Object> hints) {
		multiFormatReader = new MultiFormatReader();
		multiFormatReader.setHints(hints);
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case R.id.decode:
			// The frame bytes arrive in obj, with the width in arg1 and the height in arg2.
			decode((byte[]) message.obj, message.arg1, message.arg2);
			break;
		case R.id.quit:
			// Stops the looper of the thread running this handler, so it handles no further
			// messages.
			Looper.myLooper().quit();
			break;
		}
	}

	/**
	 * Decode the data within the viewfinder rectangle, and time the decode.
	 */
	private void decode(byte[] data, int width, int height) {
		// 竖屏: rotate the frame 90 degrees for portrait orientation
		byte[] rotatedData = new byte[data.length];
		// Only the first width*height bytes are rotated, and any later bytes of the copy stay
		// zero. Source pixel (x, y) lands at row x, column height-1-y, a clockwise turn: with
		// width 4 and height 3, pixel (1, 2) at index 9 moves to index 1*3+0 = 3.
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++)
				rotatedData[x * height + height - y - 1] = data[x + y * width];
		}
		int tmp = width;// swap dimensions after rotation
		width = height;
		height = tmp;
		data = rotatedData;
		long start , end ;
		start = System.currentTimeMillis() ;
		
		Result rawResult = null;
		PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			// A ReaderException means no barcode was found, which leaves rawResult null.
			rawResult = multiFormatReader.decodeWithState(bitmap);
		} catch (ReaderException re) {
			// continue
		} finally {
			// Resetting after every attempt, found or not, keeps decoding state from carrying over
			// into the next frame.
			multiFormatReader.reset();
		}

		if (rawResult != null) {
			end = System.currentTimeMillis() ;
			Log.d(TAG , "Found barcode (" + (end - start) + " ms):\n" + rawResult.toString()) ;
			// The Result travels as obj, and the greyscale crop of the decoded area is attached
			// under "barcode_bitmap".
			Message message = Message.obtain(activity.getHandler(), R.id.decode_succeeded, rawResult);
			Bundle bundle = new Bundle();
			bundle.putParcelable("barcode_bitmap", source.renderCroppedGreyscaleBitmap());
			message.setData(bundle);
			message.sendToTarget();
		} else {
			Message message = Message.obtain(activity.getHandler(), R.id.decode_failed);
			message.sendToTarget();
		}
	}
}
