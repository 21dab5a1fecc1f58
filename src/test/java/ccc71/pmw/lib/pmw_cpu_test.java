/*
 * Robolectric tests of the pmw_cpu screen against cpufreq nodes for two cores, which are reset
 * before each test. They cover how load, per-core frequency, temperature and times are shown, and
 * that governor and frequency changes are written to both cores. They also cover the boot settings
 * button with the init.d script it leads to, and shortcut results that open pmw_tweaks on the
 * matching tab. Changes are checked by polling the files through until rather than reading them
 * once.
 */
package ccc71.pmw.lib;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import ccc71.pmw.data.pmw_recorder_process;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class pmw_cpu_test {
	/**
	 * Per-core cpufreq directory; String.format with the core number, 0 or 1, gives the path.
	 */
	static final String CPU = "/sys/devices/system/cpu/cpu%d/cpufreq/";

	public static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path))).trim();
	}

	public static void write(String path, String text) throws Exception {
		Files.write(Paths.get(path), text.getBytes());
	}

	/** True once both cores' node reads value. */
	static boolean cores(String node, String value) throws Exception {
		return read(String.format(CPU, 0) + node).equals(value) && read(String.format(CPU, 1) + node).equals(value);
	}

	/**
	 * Idles the main looper before each check so posted work can land, then sleeps 50 ms; after
	 * 200 rounds, about 10 seconds, it gives up and returns false, so the caller's assertTrue
	 * fails.
	 */
	static boolean until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (done.call())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Before each test, both cores run ondemand between 200000 and 1200000 kHz; the trailing
	 * newlines are trimmed by read.
	 */
	@Before public void phone() throws Exception {
		pmw_voltage_table_test.fresh(pmw_voltage_table_test.table(950, 1000, 1100, 1200, 1275));
		for (int n = 0; n < 2; n++) {
			write(String.format(CPU, n) + "scaling_governor", "ondemand\n");
			write(String.format(CPU, n) + "scaling_min_freq", "200000\n");
			write(String.format(CPU, n) + "scaling_max_freq", "1200000\n");
		}
	}

	@Test public void cpu_screen_shows_load_cores_temperature_times_graphs_and_histogram() throws Exception {
		pmw_cpu cpu = Robolectric.buildActivity(pmw_cpu.class).setup().get();
		ShadowLooper.idleMainLooper();
		// The load appears in one of the two graph labels, so their joined text must contain a
		// number followed by a percent sign.
		assertTrue((text(cpu, R.id.used_cpu_gfx) + text(cpu, R.id.free_cpu_gfx)).matches(".*[0-9]+%.*"));
		ViewGroup cores = (ViewGroup) cpu.findViewById(R.id.cpu_freqs);
		// One row per core, each with a label and two texts; 800 MHz may appear in either text.
		assertEquals(2, cores.getChildCount());
		for (int i = 0; i < 2; i++) {
			ViewGroup row = (ViewGroup) cores.getChildAt(i);
			assertEquals("CPU" + i + " ", ((TextView) row.getChildAt(0)).getText().toString());
			assertTrue((((TextView) row.getChildAt(1)).getText() + "" + ((TextView) row.getChildAt(2)).getText()).contains("800 MHz"));
		}
		assertEquals("41°C", text(cpu, R.id.cpu_temp));
		assertTrue(text(cpu, R.id.up_time).matches("[0-9:d ]+"));
		assertTrue(text(cpu, R.id.deep_sleep).matches("[0-9:d ]+"));
		assertTrue(text(cpu, R.id.start_time).length() > 0);
		for (int id : new int[] { R.id.cpu_load_gfx, R.id.cpu_freq_gfx, R.id.cpu_temp_gfx, R.id.cpu_timing })
			assertEquals(View.VISIBLE, cpu.findViewById(id).getVisibility());
		// freqData is private and read by reflection; keyed by core index, core 1's first consumed
		// value must be 80000, and the two cores must be drawn in different colors.
		HashMap<Integer, pmw_recorder_process> freqs = ReflectionHelpers.getField(cpu, "freqData");
		assertEquals(80000, (int) freqs.get(1).cpu_consumed.get(0));
		assertNotEquals(freqs.get(0).color, freqs.get(1).color);
		// Tapping the histogram must open pmw_tweaks on tweak 3, and the intent is also checked
		// with pmw_main_test.resolves.
		cpu.findViewById(R.id.pmw_histo).performClick();
		Intent tweaks = Shadows.shadowOf(cpu).getNextStartedActivity();
		assertEquals("ccc71.pmw.lib.pmw_tweaks", tweaks.getComponent().getClassName());
		assertEquals(3, tweaks.getIntExtra("ccc71.pmw.tweak_id", 0));
		assertTrue(pmw_main_test.resolves(tweaks));
	}

	@Test public void governor_choice_is_written_to_both_cores() throws Exception {
		pmw_cpu cpu = Robolectric.buildActivity(pmw_cpu.class).setup().get();
		Spinner s = (Spinner) cpu.findViewById(R.id.cpu_governor);
		assertEquals("ondemand", s.getSelectedItem());
		int pos = ((ArrayAdapter<String>) s.getAdapter()).getPosition("performance");
		// The listener is called directly with the adapter position of performance; the new
		// governor must then reach both cores.
		s.getOnItemSelectedListener().onItemSelected(s, null, pos, pos);
		assertTrue(until(() -> cores("scaling_governor", "performance")));
	}

	@Test public void sliders_and_steps_write_min_and_max() throws Exception {
		pmw_cpu cpu = Robolectric.buildActivity(pmw_cpu.class).setup().get();
		for (int id : new int[] { R.id.cpu_max_freq, R.id.cpu_min_freq }) {
			SeekBar sb = (SeekBar) cpu.findViewById(id);
			SeekBar.OnSeekBarChangeListener l = Shadows.shadowOf(sb).getOnSeekBarChangeListener();
			l.onStartTrackingTouch(sb);
			// snaps to the nearest frequency: 200000 + 790000 to 1000000, + 190000 to 400000
			l.onProgressChanged(sb, id == R.id.cpu_max_freq ? 790000 : 190000, true);
			l.onStopTrackingTouch(sb);
		}
		// The snapped drag values must reach both cores, max 1000000 and min 400000, and be shown
		// as 1000 MHz and 400 MHz.
		assertTrue(until(() -> cores("scaling_max_freq", "1000000") && cores("scaling_min_freq", "400000")));
		assertTrue(until(() -> text(cpu, R.id.text_cpu_max_freq).equals("1000 MHz") && text(cpu, R.id.text_cpu_min_freq).equals("400 MHz")));
		// Each step button moves one available frequency: max minus goes from 1000000 to 800000
		// and min plus from 400000 to 800000, so min may reach max; min minus and max plus then
		// undo those steps.
		cpu.findViewById(R.id.cpu_max_freq_minus).performClick();
		assertTrue(until(() -> cores("scaling_max_freq", "800000")));
		cpu.findViewById(R.id.cpu_min_freq_plus).performClick();
		assertTrue(until(() -> cores("scaling_min_freq", "800000")));
		cpu.findViewById(R.id.cpu_min_freq_minus).performClick();
		assertTrue(until(() -> cores("scaling_min_freq", "400000")));
		cpu.findViewById(R.id.cpu_max_freq_plus).performClick();
		assertTrue(until(() -> cores("scaling_max_freq", "1000000") && text(cpu, R.id.text_cpu_max_freq).equals("1000 MHz")));
	}

	@Test public void boot_settings_button_opens_settings_and_boot_mode_2_writes_init_d_script() throws Exception {
		// Boot mode 2 is set before the screen opens; after the pause, /system/etc/init.d/99pmwcpu
		// must appear holding the current governor, ondemand from setup.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("cpu_boot", "2").commit();
		ActivityController<pmw_cpu> c = Robolectric.buildActivity(pmw_cpu.class).setup();
		c.get().findViewById(R.id.button_boot_settings).performClick();
		Intent settings = Shadows.shadowOf(c.get()).getNextStartedActivity();
		assertEquals(pmw_settings.class.getName(), settings.getComponent().getClassName());
		assertTrue(settings.getBooleanExtra("ccc71.pmw.boot_settings", false));
		assertTrue(pmw_main_test.resolves(settings));
		c.pause();
		File script = new File("/system/etc/init.d/99pmwcpu");
		assertTrue(until(() -> script.exists() && read(script.getPath()).contains("scaling_governor")));
		assertTrue(read(script.getPath()).contains("ondemand"));
	}

	@Test public void cpu_and_voltage_shortcuts_open_tweaks_on_their_tab() {
		// Started with ACTION_CREATE_SHORTCUT, each screen finishes at once and returns a shortcut
		// intent; launching pmw_tweaks with it selects tab 2 for the CPU screen and tab 4 for the
		// voltage table.
		for (Class<? extends Activity> screen : new Class[] { pmw_cpu.class, pmw_voltage_table.class }) {
			Activity a = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
			assertTrue(a.isFinishing());
			Intent shortcut = Shadows.shadowOf(a).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			pmw_tweaks tweaks = Robolectric.buildActivity(pmw_tweaks.class, shortcut).setup().get();
			assertEquals(screen == pmw_cpu.class ? "2" : "4", tweaks.getTabHost().getCurrentTabTag());
		}
	}
}
