package billing;

import android.app.Activity;

/** Stand-in for Google Play billing: there is no store here, so every purchase answers unpaid. */
public class PlayBilling {
	public interface PurchaseListener {
		void onPurchase(String product, boolean paid);
	}

	public static void buy(Activity activity, String product, PurchaseListener listener) {
		listener.onPurchase(product, false);
	}
}
