package ccc71.utils.billing;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the market's in-app billing client (the billing service is not rebuilt). It answers
 * unpaid: it is ready at once, nothing is ever owned, and a purchase request is only noted in
 * requested and starts nothing. Only a test's own call may add an owned item to mOwnedItems.
 */
public class ccc71_inapp {
	public static ccc71_inapp billing_svc = null;
	public static ArrayList<String> requested = new ArrayList<String>();
	public boolean ready = true;
	public Set<String> mOwnedItems = new HashSet<String>();

	public ccc71_inapp(Activity activity, Handler handler) {
		billing_svc = this;
	}

	public boolean requestPurchase(String product_id, String payload) {
		requested.add(product_id);
		return false;
	}

	public void dispose() {
		if (billing_svc == this)
			billing_svc = null;
	}
}
