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

	/**
	 * A size given in KB, as du -s prints it, in KB, MB or GB: 512 gives "512 KB", 1536 "1.5 MB".
	 */
	public static String getAdvancedMb(int kb) {
		if (kb < 1024)
			return kb + " KB";
		if (kb < 1024 * 1024)
			return String.format("%.1f MB", kb / 1024f);
		return String.format("%.2f GB", kb / 1048576f);
	}
}
