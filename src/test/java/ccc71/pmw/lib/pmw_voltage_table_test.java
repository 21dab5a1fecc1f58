/*
 * Robolectric tests for pmw_voltage_table, run against the voltage table file at UV. They cover
 * the slider, the step buttons, manual entry, shifting every row, reset, save and load, leaving
 * the screen, and a phone without the file. fresh writes the file and clears pmw_cpu_control's
 * static voltage state, so each activity reads the table anew. phone() does this before each test
 * with five rows of 950 to 1275 mV, then waits until the screen is built. Writes happen in the
 * background, so checks poll with until, and uv also requires that the latest dialog has closed.
 * The private arrays seekBars and buttons are read by reflection.
 */
package ccc71.pmw.lib;

import static ccc71.pmw.lib.pmw_cpu_test.read;
import static ccc71.pmw.lib.pmw_cpu_test.until;
import static ccc71.pmw.lib.pmw_cpu_test.write;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ccc71.pmw.control.pmw_cpu_control;

import java.io.File;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class pmw_voltage_table_test {
	/**
	 * The file the screen reads and writes; tests compare its text with table().
	 */
	static final String UV = "/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table";
	/**
	 * Row frequencies, in order; table indexes this array, so it takes at most five values.
	 */
	static final int[] MHZ = { 200, 400, 800, 1000, 1200 };

	/** The table as the kernel shows it, one mV per row. */
	public static String table(int... mv) {
		// For example, table(950, 1000) gives "200mhz: 950 mV\n400mhz: 1000 mV". trim drops the
		// final newline.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mv.length; i++)
			sb.append(MHZ[i] + "mhz: " + mv[i] + " mV\n");
		return sb.toString().trim();
	}

	/** A phone on which the app has not read the voltage table yet. */
	static void fresh(String uv) throws Exception {
		// null deletes the file, which models a kernel without a voltage table.
		if (uv == null)
			new File(UV).delete();
		else
			write(UV, uv + "\n");
		// These statics keep what pmw_cpu_control read in an earlier test; without resetting them,
		// a new activity would show the old table.
		ReflectionHelpers.setStaticField(pmw_cpu_control.class, "voltageTable", null);
		ReflectionHelpers.setStaticField(pmw_cpu_control.class, "cpu_volt_id", -1);
		ReflectionHelpers.setStaticField(pmw_cpu_control.class, "voltageOrderOK", true);
		ReflectionHelpers.setStaticField(pmw_cpu_control.class, "frequencies", null);
	}

	ActivityController<pmw_voltage_table> c;
	pmw_voltage_table vt;

	@Before public void phone() throws Exception {
		fresh(table(950, 1000, 1100, 1200, 1275));
		// Removes any saved reset script and saved table, so the reset and load tests start with
		// none.
		new File(pmw_cpu_control.getVoltageResetScriptPath(RuntimeEnvironment.getApplication())).delete();
		new File("/sdcard/pmw/voltages/new_table").delete();
		c = Robolectric.buildActivity(pmw_voltage_table.class).setup();
		vt = c.get();
		// The screen is ready once the table has five rows and the load button has a click
		// listener.
		assertTrue(until(() -> ((TableLayout) vt.findViewById(R.id.voltage_table)).getChildCount() == 5 && vt.findViewById(R.id.button_load).hasOnClickListeners()));
	}

	SeekBar seek(int row) {
		return ((SeekBar[]) ReflectionHelpers.getField(vt, "seekBars"))[row];
	}

	String value(int row) {
		return ((Button[]) ReflectionHelpers.getField(vt, "buttons"))[row].getText().toString();
	}

	String label(int row) {
		ViewGroup r = (ViewGroup) ((ViewGroup) vt.findViewById(R.id.voltage_table)).getChildAt(row);
		// The row label is the first text view, three groups deep in the row.
		return ((TextView) ((ViewGroup) ((ViewGroup) r.getChildAt(0)).getChildAt(0)).getChildAt(0)).getText().toString();
	}

	/** The table reads mv, and the apply that wrote it has finished. */
	static boolean uv(int... mv) throws Exception {
		// getLatestDialog must be non-null here, so this may only be called after some dialog has
		// been shown.
		return read(UV).equals(table(mv)) && !ShadowDialog.getLatestDialog().isShowing();
	}

	void click(int id) {
		vt.findViewById(id).performClick();
	}

	static EditText edit(View v) {
		// Depth-first search for the first EditText under v; null when there is none.
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (edit(((ViewGroup) v).getChildAt(i)) != null)
					return edit(((ViewGroup) v).getChildAt(i));
		return null;
	}

	static void enter(String text) {
		// Fills the latest alert dialog's field, presses its positive button, and idles the looper
		// so the result is handled.
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		edit(ad.getWindow().getDecorView()).setText(text);
		ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test public void slider_images_and_manual_entry_change_one_row() throws Exception {
		assertEquals("200 MHz", label(0));
		assertEquals("950 mV", value(0));
		assertEquals("1275 mV", value(4));
		// range 750..1475: the thumb at 150 is 900 mV, and 900 mV is written
		SeekBar sb = seek(0);
		// The listener is driven as a drag would drive it: start, user progress 150, then stop;
		// the file check waits until after stop.
		SeekBar.OnSeekBarChangeListener l = Shadows.shadowOf(sb).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(sb);
		l.onProgressChanged(sb, 150, true);
		assertEquals("900 mV", value(0));
		assertEquals(150, sb.getProgress());
		l.onStopTrackingTouch(sb);
		assertTrue(until(() -> uv(900, 1000, 1100, 1200, 1275)));
		((ViewGroup) seek(4).getParent()).getChildAt(0).performClick();
		assertTrue(until(() -> uv(900, 1000, 1100, 1200, 1250)));
		((ViewGroup) seek(2).getParent()).getChildAt(2).performClick();
		assertTrue(until(() -> uv(900, 1000, 1125, 1200, 1250) && value(2).equals("1125 mV")));
		((Button[]) ReflectionHelpers.getField(vt, "buttons"))[1].performClick();
		enter("1010");
		assertEquals("1010 mV", value(1));
		assertEquals(table(900, 1000, 1125, 1200, 1250), read(UV));
	}

	@Test public void shift_all_buttons_move_every_row() throws Exception {
		assertEquals("+25mV", ((Button) vt.findViewById(R.id.button_increase_voltage)).getText().toString());
		// Each shift moves every row by 25 mV: up gives 975 to 1300, and two steps down end 25
		// below the start.
		click(R.id.button_increase_voltage);
		assertTrue(until(() -> uv(975, 1025, 1125, 1225, 1300) && value(0).equals("975 mV")));
		click(R.id.button_decrease_voltage);
		assertTrue(until(() -> uv(950, 1000, 1100, 1200, 1275)));
		click(R.id.button_decrease_voltage);
		assertTrue(until(() -> uv(925, 975, 1075, 1175, 1250)));
	}

	@Test public void reset_button_saves_resets_and_clears_the_reset_table() throws Exception {
		Button b = (Button) vt.findViewById(R.id.button_reset_voltage);
		assertEquals("Save as reset", b.getText().toString());
		// The first press saves the current table as the reset script; labels then show the saved
		// value, e.g. "200 MHz (950 mV)", and the button changes role.
		b.performClick();
		File reset = new File(pmw_cpu_control.getVoltageResetScriptPath(vt));
		assertTrue(until(() -> reset.exists() && label(0).equals("200 MHz (950 mV)")));
		assertEquals("Reset (hold to clear)", b.getText().toString());
		click(R.id.button_decrease_voltage);
		assertTrue(until(() -> uv(925, 975, 1075, 1175, 1250)));
		// A press restores the saved values, and a long press deletes the script, which returns
		// the button to "Save as reset".
		b.performClick();
		assertTrue(until(() -> uv(950, 1000, 1100, 1200, 1275) && value(0).equals("950 mV")));
		b.performLongClick();
		assertTrue(until(() -> !reset.exists() && b.getText().toString().equals("Save as reset")));
	}

	@Test public void table_saved_to_sdcard_loads_back() throws Exception {
		click(R.id.button_save);
		enter("new_table");
		File saved = new File("/sdcard/pmw/voltages/new_table");
		assertTrue(until(() -> saved.exists() && "Voltage table saved".equals(ShadowToast.getTextOfLatestToast())));
		// The saved file opens with a "#! " line holding the five values in row order.
		assertTrue(read(saved.getPath()).startsWith("#! 950 1000 1100 1200 1275\n"));
		click(R.id.button_decrease_voltage);
		assertTrue(until(() -> uv(925, 975, 1075, 1175, 1250)));
		click(R.id.button_load);
		Dialog browser = ShadowDialog.getLatestDialog();
		GridView grid = ReflectionHelpers.getField(browser, "mGrid");
		// The count of one holds only when no other file lies in /sdcard/pmw/voltages.
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("new_table", ((TextView) grid.getAdapter().getView(0, null, grid)).getText().toString());
		grid.performItemClick(null, 0, 0);
		assertTrue(until(() -> uv(950, 1000, 1100, 1200, 1275) && value(0).equals("950 mV")));
		assertEquals("Voltage table loaded", ShadowToast.getTextOfLatestToast());
	}

	@Test public void leaving_stores_the_table_in_boot_settings() throws Exception {
		((ViewGroup) seek(0).getParent()).getChildAt(0).performClick();
		assertTrue(until(() -> value(0).equals("925 mV")));
		c.pause();
		int[][] boot = pmw_settings.getBootSettings(vt).frequency_voltage_table;
		assertEquals(200000, boot[0][0]);
		assertEquals(925, boot[0][1]);
		assertEquals(1275, boot[4][1]);
	}

	@Test public void manual_entry_left_empty_keeps_the_value() throws Exception {
		((Button[]) ReflectionHelpers.getField(vt, "buttons"))[1].performClick();
		// An empty entry leaves the row at 1000 mV.
		enter("");
		assertEquals("1000 mV", value(1));
	}

	@Test public void leaving_at_once_with_boot_mode_2_writes_the_boot_script() throws Exception {
		// cpu_boot "2" is the mode under which leaving must produce /system/etc/init.d/99pmwcpu.
		PreferenceManager.getDefaultSharedPreferences(vt).edit().putString("cpu_boot", "2").commit();
		File script = new File("/system/etc/init.d/99pmwcpu");
		script.delete();
		// the background queue is held until the screen is destroyed
		CountDownLatch hold = new CountDownLatch(1);
		// The latch blocks AsyncTask's serial executor, so the script can appear only from work
		// that still runs after destroy.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException e) {} });
		c.pause().stop().destroy();
		hold.countDown();
		assertTrue(until(() -> script.exists()));
	}

	@Test public void phone_without_voltage_table_shows_not_available() throws Exception {
		fresh(null);
		pmw_voltage_table none = Robolectric.buildActivity(pmw_voltage_table.class).setup().get();
		// Without the file, the table holds a single row with the not-available text.
		assertTrue(until(() -> ((ViewGroup) none.findViewById(R.id.voltage_table)).getChildCount() == 1));
		assertEquals("Not available on this phone", ((TextView) ((ViewGroup) none.findViewById(R.id.voltage_table)).getChildAt(0)).getText().toString());
	}
}
