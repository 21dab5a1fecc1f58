package ccc71.pmw.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import ccc71.pmw.control.pmw_boot_control_data;
import ccc71.pmw.data.pmw_backup_schedule;
import ccc71.utils.android.ccc71_activity;
import ccc71.utils.android.ccc71_levels;
import ccc71.utils.ccc71_sdk;

import java.util.List;

/**
 * The app's settings, kept in the default SharedPreferences. Numbers are stored as text, as the
 * preference screens keep them. As a screen: one header per group of settings, plus the
 * notification icon packages; the boolean extra "ccc71.pmw.boot_settings" opens the boot group.
 */
public class pmw_settings extends PreferenceActivity {
	/**
	 * The groups' screens, indexed by the "group" extra of their headers.
	 */
	private static final int[] groups = { R.xml.pmw_settings_general, R.xml.pmw_settings_colors,
		R.xml.pmw_settings_files, R.xml.pmw_settings_cpu, R.xml.pmw_settings_boot };
	private List<Header> headers;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Below API 11 there are no headers: every group is on this one screen.
		if (!ccc71_sdk.isMinSDKVersion(11)) {
			for (int xml : groups)
				addPreferencesFromResource(xml);
			Preference icons = new Preference(this);
			icons.setTitle(R.string.activity_icon_packages);
			icons.setIntent(new Intent(this, pmw_icon_package_list.class));
			getPreferenceScreen().addPreference(icons);
		}
		else if (getIntent().getBooleanExtra("ccc71.pmw.boot_settings", false))
			ccc71_activity.switchToHeader(this, headers, boot.class.getName());
	}

	/**
	 * The boot receiver is on only while a boot setting needs it (needBootCompleted).
	 */
	@Override protected void onPause() {
		super.onPause();
		pmw_booter_service.updateServiceEnableState(this, false);
	}

	@Override public void onBuildHeaders(List<Header> target) {
		headers = target;
		ccc71_activity.loadHeadersFromResource(this, R.xml.pmw_settings_headers, (List) target);
		ccc71_activity.addHeader(target, R.string.activity_icon_packages, R.string.prefs_icon_packages, null,
				new Intent(this, pmw_icon_package_list.class));
	}

	@Override protected boolean isValidFragment(String name) {
		return name.startsWith(pmw_settings.class.getName());
	}

	/**
	 * One group's settings, the screen that its header's "group" extra names.
	 */
	public static class group extends PreferenceFragment {
		@Override public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(groups[getArguments().getInt("group")]);
		}
	}

	/**
	 * The boot group, under a name of its own so that switchToHeader finds its header.
	 */
	public static class boot extends group {
	}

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

	private static void putString(Context ctx, String key, String value) {
		SharedPreferences.Editor editor = getPrefs(ctx).edit();
		editor.putString(key, value);
		ccc71_levels.newInstance().commitEditorChanges(editor);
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

	public static float getUsageFontSize(Context ctx) {
		return getInt(ctx, "usage_font_size", 12);
	}

	public static float getLogFontSize(Context ctx) {
		return getInt(ctx, "log_font_size", 12);
	}

	// Colours are kept as ints (the colour dialog stores them).
	public static int getUsageColor(Context ctx) {
		return getPrefs(ctx).getInt("usage_color", 0xff40a0ff);
	}

	public static int getBackColor(Context ctx) {
		return getPrefs(ctx).getInt("back_color", 0xff303030);
	}

	public static int getUserColor(Context ctx) {
		return getPrefs(ctx).getInt("user_color", 0xff00a000);
	}

	public static int getSystemColor(Context ctx) {
		return getPrefs(ctx).getInt("system_color", 0xffd03030);
	}

	public static int getLogInfoColor(Context ctx) {
		return getPrefs(ctx).getInt("log_info_color", 0xff80ff80);
	}

	public static int getLogDebugColor(Context ctx) {
		return getPrefs(ctx).getInt("log_debug_color", 0xff8080ff);
	}

	public static int getLogWarnColor(Context ctx) {
		return getPrefs(ctx).getInt("log_warn_color", 0xffffff80);
	}

	public static int getLogErrorColor(Context ctx) {
		return getPrefs(ctx).getInt("log_error_color", 0xffff8080);
	}

	public static String getBackupLocation(Context ctx) {
		return getPrefs(ctx).getString("backup_location", "/sdcard/pmw/backups");
	}

	public static String getLogLocation(Context ctx) {
		return getPrefs(ctx).getString("log_location", "/sdcard/pmw/logs");
	}

	public static boolean getAutoBackup(Context ctx) {
		return getPrefs(ctx).getBoolean("auto_backup", false);
	}

	public static pmw_backup_schedule getBackupSchedule(Context ctx) {
		return new pmw_backup_schedule(getPrefs(ctx).getString("backup_schedule", ""));
	}

	public static void setBackupSchedule(Context ctx, pmw_backup_schedule schedule) {
		putString(ctx, "backup_schedule", schedule.toString());
	}

	public static boolean getRestorePopup(Context ctx) {
		return getPrefs(ctx).getBoolean("restore_popup", false);
	}

	public static boolean getMainTM(Context ctx) {
		return getPrefs(ctx).getBoolean("main_tm", false);
	}

	public static boolean getMainPopup(Context ctx) {
		return getPrefs(ctx).getBoolean("main_popup", false);
	}

	/**
	 * 0 Celsius, 1 Fahrenheit.
	 */
	public static int getTemperatureUnit(Context ctx) {
		return getInt(ctx, "temperature_unit", 0);
	}

	public static float getActualTemperature(int unit, int celsius) {
		return unit == 1 ? celsius * 9f / 5 + 32 : celsius;
	}

	public static String getTemperatureString(int unit, int celsius) {
		return (int) getActualTemperature(unit, celsius) + (unit == 1 ? "\u00b0F" : "\u00b0C");
	}

	public static String getTemperatureString(Context ctx, int celsius) {
		return getTemperatureString(getTemperatureUnit(ctx), celsius);
	}

	/**
	 * The settings that the boot-time service and scripts apply, in pmw_boot_control_data's text
	 * form.
	 */
	public static pmw_boot_control_data getBootSettings(Context ctx) {
		String data = getPrefs(ctx).getString("boot_settings", null);
		return data == null ? new pmw_boot_control_data() : new pmw_boot_control_data(data);
	}

	public static void setBootSettings(Context ctx, pmw_boot_control_data bcd) {
		putString(ctx, "boot_settings", bcd.toString());
	}

	public static void setCpuGov(Context ctx, String governor) {
		putString(ctx, "cpu_gov", governor);
	}

	public static void setCpuMax(Context ctx, int frequency) {
		putString(ctx, "cpu_max", String.valueOf(frequency));
	}

	/**
	 * 0 off, 1 applied by the boot service, 2 by an init.d script.
	 */
	public static int getCpuBoot(Context ctx) {
		return getInt(ctx, "cpu_boot", 0);
	}

	public static int getCpuAll(Context ctx) {
		return getInt(ctx, "cpu_all", 0);
	}

	public static int getSysCtlBoot(Context ctx) {
		return getInt(ctx, "sysctl_boot", 0);
	}

	public static int getMemoryBoot(Context ctx) {
		return getInt(ctx, "memory_boot", 0);
	}

	public static int getAppBoost(Context ctx) {
		return getInt(ctx, "app_boost", 0);
	}

	public static int getSDBoot(Context ctx) {
		return getInt(ctx, "sd_boot", 0);
	}

	public static boolean getRecordBoot(Context ctx) {
		return getPrefs(ctx).getBoolean("record_boot", false);
	}

	/**
	 * True while any boot action or the backup schedule is on; pmw_booter_service enables the boot
	 * receiver only then.
	 */
	public static boolean needBootCompleted(Context ctx) {
		return getCpuBoot(ctx) != 0 || getCpuAll(ctx) == 1 || getSysCtlBoot(ctx) == 1 || getMemoryBoot(ctx) == 1
				|| getAppBoost(ctx) == 1 || getSDBoot(ctx) == 1 || getRecordBoot(ctx) || !getBackupSchedule(ctx).isDisabled();
	}

	/**
	 * The activated notification icon packages, as one space-separated string.
	 */
	public static String getNotificationPackages(Context ctx) {
		return getPrefs(ctx).getString("notification_packages", "");
	}

	public static void setNotificationPackage(Context ctx, String packages) {
		putString(ctx, "notification_packages", packages);
	}
}
