package tw.com.synerix.zxing;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.Collections;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

import tw.com.synerix.eyeskyview.QRCodeScanActivity;

/**
 * The thread the scanner decodes on. It makes DecodeHandler, set for QR codes only, on its own
 * looper; R.id.quit to that handler ends the thread.
 */
public final class DecodeThread extends Thread {

	private final QRCodeScanActivity activity;
	private final Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
	private Handler handler;

	public DecodeThread(QRCodeScanActivity activity) {
		super("DecodeThread");
		this.activity = activity;
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
	}

	/**
	 * The decode handler; waits until the thread has made it.
	 */
	public Handler getHandler() {
		try {
			handlerInitLatch.await();
		} catch (InterruptedException ie) {
			// continue
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new DecodeHandler(activity, hints);
		handlerInitLatch.countDown();
		Looper.loop();
	}
}
