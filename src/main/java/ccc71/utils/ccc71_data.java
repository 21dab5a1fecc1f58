/*
 * Holds the log tag and the intent extra key that carries a product id to the purchase activity.
 */
package ccc71.utils;

public class ccc71_data {
	public static final String UTILS_TAG = "ccc71_utils";
	static final String EXTRA_PRODUCT_ID = "ccc71_extra_id";
}
