/*
 * Wraps the ZXing scan starter so that each kind of scan reports back under a request code of its
 * own, limited to product barcodes.
 */
package at.telrilix.appv11;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

/** The barcode scanner for product codes, with a request code of its own for each page that a scan opens. */
public class IntentIntegrator extends com.google.zxing.integration.android.IntentIntegrator {

	public static final int REQUEST_CODE_EAN_ARTIKEL = 1;
	public static final int REQUEST_CODE_EAN_ALARM = 2;
	private final int requestCode;

	IntentIntegrator(Activity activity, int requestCode) {
		super(activity);
		this.requestCode = requestCode;
		// The scanner receives all product formats as one comma-joined extra.
		addExtra("SCAN_FORMATS", TextUtils.join(",", PRODUCT_CODE_TYPES));
	}

	@Override
	protected void startActivityForResult(Intent intent, int code) {
		super.startActivityForResult(intent, requestCode);
	}

	public static class EAN_ARTIKEL extends IntentIntegrator {
		public EAN_ARTIKEL(Activity activity) {
			super(activity, REQUEST_CODE_EAN_ARTIKEL);
		}
	}

	public static class EAN_ALARM extends IntentIntegrator {
		public EAN_ALARM(Activity activity) {
			super(activity, REQUEST_CODE_EAN_ALARM);
		}
	}
}
