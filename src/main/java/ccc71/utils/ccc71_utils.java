package ccc71.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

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

	/** kHz as "1200 MHz". */
	public static String getMhz(int kHz) {
		return (kHz / 1000) + " MHz";
	}

	/** A voltage as "1250 mV"; values above 10000 are taken as µV, as in µV voltage tables. */
	public static String getMV(int v) {
		return (v > 10000 ? v / 1000 : v) + " mV";
	}

	/** Seconds as "2d 03:04:05", the days only when there are some. */
	public static String getDuration(long seconds) {
		String hms = String.format("%02d:%02d:%02d", seconds / 3600 % 24, seconds / 60 % 60, seconds % 60);
		return seconds >= 86400 ? (seconds / 86400) + "d " + hms : hms;
	}

	/** The used part of a bar: the colour, lighter at the top. */
	public static Drawable getGradientUse(int color) {
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { color | 0xff404040, color });
	}

	/** The free part of a bar: the colour darkened. */
	public static Drawable getGradientFree(int color) {
		int dark = 0xff000000 | ((color >> 2) & 0x3f3f3f);
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { dark, 0xff000000 });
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
