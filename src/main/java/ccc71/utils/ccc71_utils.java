package ccc71.utils;

import java.util.ArrayList;

public class ccc71_utils {
	/**
	 * Splits s on each sep; empty pieces are dropped, so "1 2/ 3 4" split on '/' then ' ' gives
	 * "3" and "4" for the second piece.
	 */
	public static String[] split(String s, char sep) {
		ArrayList<String> result = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == sep) {
				if (i > start)
					result.add(s.substring(start, i));
				start = i + 1;
			}
		}
		return result.toArray(new String[result.size()]);
	}
}
