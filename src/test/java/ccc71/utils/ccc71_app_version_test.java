/*
 * Checks, under Robolectric, how ccc71_app_version answers in a lite, unlicensed build: the lite
 * flag and its forced override, license lookup through the static inAppPurchase billing object,
 * and purchase calls that start no activity. Tests change static state by reflection and undo it
 * in finally blocks, so later tests in the same JVM see the starting values.
 */
package ccc71.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import ccc71.utils.billing.ccc71_inapp;

@RunWith(RobolectricTestRunner.class)
public class ccc71_app_version_test {
	@Test public void lite_in_this_build_and_forced_lite_switches_and_restores() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// With no change made, this build reads as lite.
		assertTrue(ccc71_app_version.isLiteVersion(a));
		// the test's own call: the full version, as a paid build would read it
		ReflectionHelpers.setStaticField(ccc71_app_version.class, "is_lite_version", false);
		try {
			assertFalse(ccc71_app_version.isLiteVersion(a));
			// forceLiteVersion overrides the false flag until releaseLiteVersion, after which the
			// flag's own value shows again.
			ccc71_app_version.forceLiteVersion();
			assertTrue(ccc71_app_version.isLiteVersion(a));
			ccc71_app_version.releaseLiteVersion();
			assertFalse(ccc71_app_version.isLiteVersion(a));
		} finally {
			// Puts back the value the first assertion saw.
			ReflectionHelpers.setStaticField(ccc71_app_version.class, "is_lite_version", true);
		}
	}

	@Test public void license_reports_unpaid_until_the_test_owns_the_item() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// License state is ready straight after setup, yet nothing is owned.
		assertTrue(ccc71_app_version.licenseReady(a));
		assertFalse(ccc71_app_version.isLicensed(a, "pro"));
		// The shared billing object is read by reflection; adding "pro" to its owned set is the
		// only way the item counts as licensed here.
		ccc71_inapp inapp = ReflectionHelpers.getStaticField(ccc71_app_version.class, "inAppPurchase");
		inapp.mOwnedItems.add("pro");
		try {
			assertTrue(ccc71_app_version.isLicensed(a, "pro"));
		} finally {
			inapp.mOwnedItems.remove("pro");
		}
	}

	@Test public void request_purchase_starts_nothing() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ccc71_app_version.requestPurchase(a, "encoded-id");
		assertNull(shadowOf(a).getNextStartedActivity());
		// preparePurchase gives null for the same id that requestPurchase ignored.
		assertNull(ccc71_app_version.preparePurchase(a, "encoded-id"));
	}

	@Test public void purchase_screen_asks_the_stand_in_and_finishes() {
		// requested is static and shared across tests, so it is cleared to count only this
		// screen's request.
		ccc71_inapp.requested.clear();
		Intent intent = new Intent().putExtra(ccc71_data.EXTRA_PRODUCT_ID, "pro");
		// Launching ccc71_purchase with "pro" in EXTRA_PRODUCT_ID makes it record that one request
		// and finish during setup; the request grants no license.
		Activity p = Robolectric.buildActivity(ccc71_purchase.class, intent).setup().get();
		assertTrue(p.isFinishing());
		assertEquals("[pro]", ccc71_inapp.requested.toString());
		assertFalse(ccc71_app_version.isLicensed(p, "pro"));
	}
}
