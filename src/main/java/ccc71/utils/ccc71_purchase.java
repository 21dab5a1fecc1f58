/*
 * A short-lived activity: it creates a billing helper, starts a purchase for the product id in its
 * intent extra if the static billing service exists, then disposes the helper and finishes at
 * once.
 */
package ccc71.utils;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import ccc71.utils.billing.ccc71_inapp;

public class ccc71_purchase extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Handler inAppResponse = new Handler();
		ccc71_inapp cia = new ccc71_inapp(this, inAppResponse);													
		// The static service is read after the helper is built; when it is null, no purchase is
		// requested.
		if (ccc71_inapp.billing_svc!=null)
			//need to launch purchase now
			ccc71_inapp.billing_svc.requestPurchase(getIntent().getStringExtra(ccc71_data.EXTRA_PRODUCT_ID), null);		
		cia.dispose();
		finish();
	}
}
