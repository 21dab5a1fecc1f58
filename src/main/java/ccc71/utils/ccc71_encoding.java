package ccc71.utils;

/**
 * The product ids come encoded; no decoder is written for them, so decrypt refuses.
 */
public class ccc71_encoding {
	public static String decrypt(String seed, String data) {
		throw new UnsupportedOperationException("encoded ids are not decoded");
	}
}
