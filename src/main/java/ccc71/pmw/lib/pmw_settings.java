package ccc71.pmw.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences. Numbers are stored as text, as the
 * preference screens keep them.
 */
public class pmw_settings extends PreferenceActivity {

	private static SharedPreferences getPrefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
	}

	private static int getInt(Context ctx, String key, int def) {
		try {
			return Integer.parseInt(getPrefs(ctx).getString(key, String.valueOf(def)).trim());
		}
		catch (Exception e) {
			return def;
		}
	}

	public static float getFontSize(Context ctx) {
		return getInt(ctx, "font_size", 14);
	}

	public static boolean getDisableOCDeamon(Context ctx) {
		return getPrefs(ctx).getBoolean("disable_oc_deamon", false);
	}

	// The governor tunables: 0 leaves the kernel's value unchanged.
	public static int getGovSampling(Context ctx) {
		return getInt(ctx, "gov_sampling", 0);
	}

	public static int getGovDemandUp(Context ctx) {
		return getInt(ctx, "gov_demand_up", 0);
	}

	public static int getGovDemandSave(Context ctx) {
		return getInt(ctx, "gov_demand_save", 0);
	}

	public static int getGovInteractiveMax(Context ctx) {
		return getInt(ctx, "gov_interactive_max", 0);
	}

	public static int getGovConservativeUp(Context ctx) {
		return getInt(ctx, "gov_conservative_up", 0);
	}

	public static int getGovConservativeDown(Context ctx) {
		return getInt(ctx, "gov_conservative_down", 0);
	}
}
