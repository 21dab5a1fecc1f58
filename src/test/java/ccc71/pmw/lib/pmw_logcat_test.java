/*
 * Tests the logcat screen under Robolectric, on a buffer file that the logcat command reads and
 * that the tests write and append to. start() writes the buffer, builds the activity through a
 * controller kept for @After, and polls until the table holds the expected number of rows.
 * wait_for, menu and answer drive the looper, context menus and dialogs. shown() and highlight()
 * read what the rows display. The tests cover newest-first order, level ids and colours,
 * following, clearing, the saved-file format, loading, filters, search, freezing, the pid extra,
 * the shortcut, rotation, line parsing and the retriever.
 */
package ccc71.pmw.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ccc71.pmw.data.pmw_logcat_retriever;
import ccc71.utils.ccc71_browse;
import ccc71.utils.ccc71_text_view;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The logcat screen on the stand-in phone's log buffer (/data/log/main, read by stubs/bin/logcat).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class pmw_logcat_test {
	/**
	 * Written by start() and appended to by append(). Lines appended while a screen is open reach
	 * its live capture.
	 */
	static final Path BUFFER = Paths.get("/data/log/main");
	static final List<String> LINES = Arrays.asList(
		"12-16 07:00:01.100 V/Settings( 1123): onResume",
		"12-16 07:00:01.200 I/ActivityManager(  212): Start proc com.android.settings",
		"12-16 07:00:01.300 D/dalvikvm(11123): GC_CONCURRENT freed 312K",
		"12-16 07:00:01.400 W/InputManager(  212): Window already focused",
		"12-16 07:00:01.500 E/AndroidRuntime( 1123): FATAL EXCEPTION: main");
	/**
	 * Its pid 1123 matches the Settings and AndroidRuntime lines, and its own pid 212 matches
	 * ActivityManager. The running- and killed-app filters use this pair.
	 */
	static final String DIED = "12-16 07:00:01.600 I/ActivityManager(  212): Process com.android.settings (pid 1123) has died.";
	/**
	 * Null when a test does not call start(), and then stop() has nothing to tear down.
	 */
	ActivityController<pmw_logcat> controller;

	/** Waits for the screen's capture to end, so that it adds no rows to the next test's table. */
	@After public void stop() throws Exception {
		if (controller != null) {
			pmw_logcat act = controller.pause().stop().destroy().get();
			// Reads the private logger field by reflection. Once it is null after destroy, capture
			// has ended and cannot add rows to the next test's table.
			wait_for(() -> ReflectionHelpers.getField(act, "logger") == null);
		}
	}

	pmw_logcat start(Intent intent, int rows, List<String> lines) throws Exception {
		// The buffer is written before the activity is built, so the first capture finds exactly
		// these lines.
		Files.write(BUFFER, lines);
		controller = Robolectric.buildActivity(pmw_logcat.class, intent).setup();
		pmw_logcat act = controller.get();
		wait_for(() -> table(act).getChildCount() == rows);
		return act;
	}

	static List<String> with_died() {
		List<String> lines = new ArrayList<String>(LINES);
		lines.add(DIED);
		return lines;
	}

	static void append(String line) throws Exception {
		Files.write(BUFFER, Arrays.asList(line), StandardOpenOption.APPEND);
	}

	static void wait_for(BooleanSupplier condition) throws Exception {
		// Polls up to 200 times, with 50 ms sleeps, about ten seconds. The final assert makes a
		// timeout fail the test instead of letting it go on.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	static LinearLayout table(Activity a) {
		return (LinearLayout) a.findViewById(R.id.logcat_table);
	}

	static ccc71_text_view row(Activity a, int i) {
		return (ccc71_text_view) table(a).getChildAt(i);
	}

	/** The texts of the rows shown, top first. */
	static List<String> shown(Activity a) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < table(a).getChildCount(); i++)
			if (row(a, i).getVisibility() == View.VISIBLE)
				texts.add(row(a, i).getText());
		return texts;
	}

	static int highlight(View v) {
		// 0 stands for no highlight, when the background is not a ColorDrawable.
		return v.getBackground() instanceof ColorDrawable ? ((ColorDrawable) v.getBackground()).getColor() : 0;
	}

	/** Clicks the button, then the item titled title in the context menu it opens. */
	static void menu(Activity a, int button, String title) {
		a.findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		int i = 0;
		// The search has no bound, so a title missing from the menu runs past the adapter's end
		// and throws.
		while (!((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString().equals(title))
			i++;
		menu.clickOnItem(i);
		ShadowLooper.idleMainLooper();
	}

	/** Clicks item title of the latest list dialog, or types text in its field and clicks OK. */
	static void answer(String title, String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (title != null)
			shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(title));
		else {
			((EditText) shadowOf(d).getView()).setText(text);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		ShadowLooper.idleMainLooper();
	}

	@Test public void live_log_newest_on_top_coloured_by_level_and_followed() throws Exception {
		pmw_logcat act = start(new Intent(), 6, with_died());
		// Newest on top: DIED, the last line in the buffer, is row 0. A row shows the time without
		// the date, then tag(pid), then \r\n, then the message.
		assertEquals("07:00:01.600 ActivityManager(  212)\r\nProcess com.android.settings (pid 1123) has died.", row(act, 0).getText());
		// Row ids hold the level, read from the rows' letters: V 0, I 1, D 2, W 3, E 4. Colours
		// come from the settings per level, and V gets 0.
		int[] levels = { 1, 4, 3, 2, 1, 0 };
		int[] colours = { pmw_settings.getLogInfoColor(act), pmw_settings.getLogErrorColor(act), pmw_settings.getLogWarnColor(act),
			pmw_settings.getLogDebugColor(act), pmw_settings.getLogInfoColor(act), 0 };
		for (int i = 0; i < 6; i++) {
			assertEquals(levels[i], row(act, i).getId());
			assertEquals(colours[i], row(act, i).getTextColor());
		}
		append("12-16 07:00:02.000 W/Later(   99): one more");
		// A line appended while the screen is open is captured and shown on top.
		wait_for(() -> table(act).getChildCount() == 7);
		assertEquals("07:00:02.000 Later(   99)\r\none more", row(act, 0).getText());
	}

	@Test public void clear_empties_the_phone_log_and_goes_on() throws Exception {
		pmw_logcat act = start(new Intent(), 5, LINES);
		assertEquals(View.VISIBLE, act.findViewById(R.id.button_reset).getVisibility());
		act.findViewById(R.id.button_reset).performClick();
		// Reset must empty both the table and the buffer file. Capture continues, so the next
		// appended line shows as the only row.
		wait_for(() -> table(act).getChildCount() == 0 && BUFFER.toFile().length() == 0);
		append(DIED);
		wait_for(() -> table(act).getChildCount() == 1);
	}

	@Test public void save_writes_every_row_to_the_log_folder() throws Exception {
		pmw_logcat act = start(new Intent(), 6, with_died());
		act.findViewById(R.id.button_savelog).performClick();
		wait_for(() -> ShadowToast.getTextOfLatestToast() != null);
		String toast = ShadowToast.getTextOfLatestToast();
		// The toast gives the full path of the saved file inside the log location, and the test
		// reads that file back.
		assertTrue(toast, toast.startsWith("Log saved to " + pmw_settings.getLogLocation(act) + "/"));
		List<String> saved = Files.readAllLines(Paths.get(toast.substring("Log saved to ".length())));
		// After two header lines, each row is written newest first as "level/time tag(pid)"
		// followed by its message line. The \r\n in the row text becomes a line break, with the
		// level letter put in front.
		assertEquals(Arrays.asList("System Tuner (logcat)", "=====================",
			"I/07:00:01.600 ActivityManager(  212)", "Process com.android.settings (pid 1123) has died.",
			"E/07:00:01.500 AndroidRuntime( 1123)", "FATAL EXCEPTION: main",
			"W/07:00:01.400 InputManager(  212)", "Window already focused",
			"D/07:00:01.300 dalvikvm(11123)", "GC_CONCURRENT freed 312K",
			"I/07:00:01.200 ActivityManager(  212)", "Start proc com.android.settings",
			"V/07:00:01.100 Settings( 1123)", "onResume"), saved);
	}

	@Test public void load_shows_a_saved_log_then_back_to_live() throws Exception {
		pmw_logcat act = start(new Intent(), 5, LINES);
		// Loaded rows keep the file's order and join the header line and message with a space, not
		// \r\n. The E row gets id 4.
		Button load = load_file(act, "E/07:00:00.100 Old(    7)", "crash", "I/07:00:00.200 Old(    7)", "started");
		assertEquals(Arrays.asList("07:00:00.100 Old(    7) crash", "07:00:00.200 Old(    7) started"), shown(act));
		assertEquals(4, row(act, 0).getId());
		// Saving is off while a loaded file is shown. Clicking the button, now reading "Live",
		// goes back to capture, which refills the five rows and enables saving again.
		assertFalse(act.findViewById(R.id.button_savelog).isEnabled());
		load.performClick();
		assertEquals("Load", load.getText().toString());
		wait_for(() -> table(act).getChildCount() == 5);
		assertTrue(act.findViewById(R.id.button_savelog).isEnabled());
	}

	/** Picks a saved log of these rows in the load browser; returns the load button once it reads "Live". */
	static Button load_file(pmw_logcat act, String... rows) throws Exception {
		// mkdirs because the log location folder may not exist yet.
		File log = new File(pmw_settings.getLogLocation(act), "old.log");
		log.getParentFile().mkdirs();
		List<String> lines = new ArrayList<String>(Arrays.asList("System Tuner (logcat)", "====================="));
		lines.addAll(Arrays.asList(rows));
		Files.write(log.toPath(), lines);
		Button load = (Button) act.findViewById(R.id.button_loadlog);
		load.performClick();
		ccc71_browse browse = (ccc71_browse) ShadowDialog.getLatestDialog();
		GridView grid = find_grid(browse.getWindow().getDecorView());
		int pos = 0;
		// Unbounded, so the file must be among the browser's items.
		while (!grid.getAdapter().getItem(pos).equals(log))
			pos++;
		grid.performItemClick(null, pos, pos);
		// The load button's text changes to "Live" once the file has been loaded.
		wait_for(() -> load.getText().toString().equals("Live"));
		return load;
	}

	@Test public void load_keeps_one_line_rows_apart() throws Exception {
		pmw_logcat act = start(new Intent(), 5, LINES);
		// In a file, a line without a level prefix joins the prefixed line before it as its
		// message. Here each prefixed line is followed by another prefixed one, so each stands
		// alone. The leading unprefixed line has no line to join and is not among the shown rows.
		load_file(act, "Process Settings(com.android.settings)", "E/07:00:00.100 crash", "I/07:00:00.200 started", "U/--------- beginning of main");
		assertEquals(Arrays.asList("07:00:00.100 crash", "07:00:00.200 started", "--------- beginning of main"), shown(act));
	}

	@Test public void root_browse_lists_a_link_under_its_own_name() throws Exception {
		pmw_logcat act = start(new Intent(), 5, LINES);
		File dir = Files.createTempDirectory("logs").toFile();
		new File(dir, "real.log").createNewFile();
		// The link's target is relative. The grid must list the parent folder first, then link.log
		// under its own name, then real.log.
		Files.createSymbolicLink(new File(dir, "link.log").toPath(), Paths.get("real.log"));
		GridView grid = find_grid(new ccc71_browse(act, "Logs", dir.getPath(), false, true, act.new browser_events()).getWindow().getDecorView());
		wait_for(() -> grid.getAdapter() != null);
		assertEquals(Arrays.asList(dir.getParentFile(), new File(dir, "link.log"), new File(dir, "real.log")),
			Arrays.asList(grid.getAdapter().getItem(0), grid.getAdapter().getItem(1), grid.getAdapter().getItem(2)));
	}

	static GridView find_grid(View v) {
		if (v instanceof GridView)
			return (GridView) v;
		// Searches depth first and returns the first GridView, or null when the tree holds none.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			GridView g = find_grid(((ViewGroup) v).getChildAt(i));
			if (g != null)
				return g;
		}
		return null;
	}

	@Test public void row_wraps_again_for_new_text_and_width() throws Exception {
		ccc71_text_view r = row(start(new Intent(), 5, LINES), 0);
		int wide = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), any = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		r.measure(wide, any);
		// A two-line row measures twice textHeight at 2000 px wide. After setText with one line it
		// measures once textHeight. At 40 px the text wraps, so the height grows, which shows that
		// measure recomputes for both new text and new width.
		assertEquals((int) (2 * ccc71_text_view.textHeight), r.getMeasuredHeight());
		r.setText("one line");
		r.measure(wide, any);
		assertEquals((int) ccc71_text_view.textHeight, r.getMeasuredHeight());
		r.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), any);
		assertTrue(r.getMeasuredHeight() > ccc71_text_view.textHeight);
	}

	@Test public void level_and_text_filters() throws Exception {
		pmw_logcat act = start(new Intent(), 6, with_died());
		// "Warning" keeps only the W and E rows, and the filter button stays pressed while a
		// filter is active.
		menu(act, R.id.button_filter, "Warning");
		assertEquals(Arrays.asList("07:00:01.500 AndroidRuntime( 1123)\r\nFATAL EXCEPTION: main",
			"07:00:01.400 InputManager(  212)\r\nWindow already focused"), shown(act));
		assertTrue(act.findViewById(R.id.button_filter).isPressed());
		menu(act, R.id.button_filter, "Text…");
		answer(null, "com.android.settings");
		// The Info-level "Start proc" line is among the two shown, so the text filter takes the
		// place of the Warning filter. "Verbose" then shows all six rows and releases the button.
		assertEquals(2, shown(act).size());
		assertTrue(shown(act).get(1).endsWith("Start proc com.android.settings"));
		menu(act, R.id.button_filter, "Verbose");
		assertEquals(6, shown(act).size());
		assertFalse(act.findViewById(R.id.button_filter).isPressed());
	}

	@Test public void running_app_filter_keeps_its_pid_only() throws Exception {
		pmw_logcat act = start(new Intent(), 6, with_died());
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// Choosing the process keeps only rows whose own pid is 1123. DIED names 1123 in its text
		// but has pid 212, so it is dropped.
		shadowOf(am).setProcesses(Arrays.asList(new RunningAppProcessInfo("com.android.settings", 1123, null)));
		menu(act, R.id.button_filter, "Running app…");
		answer("com.android.settings", null);
		assertEquals(Arrays.asList("07:00:01.500 AndroidRuntime( 1123)\r\nFATAL EXCEPTION: main",
			"07:00:01.100 Settings( 1123)\r\nonResume"), shown(act));
	}

	@Test public void killed_app_filter_lists_the_dead_processes() throws Exception {
		pmw_logcat act = start(new Intent(), 5, LINES);
		menu(act, R.id.button_filter, "Killed app…");
		// Without a died line the filter only shows a toast. After DIED is captured, choosing its
		// process shows that process's two rows.
		assertEquals("No killed app in the log", ShadowToast.getTextOfLatestToast());
		append(DIED);
		wait_for(() -> table(act).getChildCount() == 6);
		menu(act, R.id.button_filter, "Killed app…");
		answer("com.android.settings", null);
		assertEquals(2, shown(act).size());
		assertTrue(shown(act).get(1).endsWith("onResume"));
	}

	@Test public void search_highlights_steps_and_cancels() throws Exception {
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < 60; i++)
			lines.add(String.format("12-16 07:01:%02d.000 I/Tag(    1): line %d%s", i, i, i == 10 || i == 30 ? " needle" : ""));
		pmw_logcat act = start(new Intent(), 60, lines);
		ScrollView sv = (ScrollView) act.findViewById(R.id.scrolling_text);
		act.findViewById(R.id.button_search).performClick();
		answer(null, "needle");
		int search_colour = highlight(row(act, 29));
		// The search highlight must differ from the content view's own background.
		assertNotEquals(highlight(((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0)), search_colour);
		assertEquals(search_colour, highlight(row(act, 49)));
		assertEquals(0, highlight(row(act, 28)));
		int first = sv.getScrollY();
		// The first match scrolls the view down. "Next" must scroll further, towards row 49.
		assertTrue(first > 0);
		menu(act, R.id.button_search, "Next");
		assertTrue(sv.getScrollY() > first);
		menu(act, R.id.button_search, "Cancel search");
		assertEquals(0, highlight(row(act, 29)));
		assertEquals(0, highlight(row(act, 49)));
		act.findViewById(R.id.button_search).performClick();
		answer(null, "haystack");
		// A search with no match shows a toast.
		assertEquals("Nothing found", ShadowToast.getTextOfLatestToast());
	}

	@Test public void freeze_keeps_the_rows_and_stops_capture() throws Exception {
		pmw_logcat act = start(new Intent(), 5, LINES);
		act.findViewById(R.id.checkbox_freeze).performClick();
		append(DIED);
		// About 1.5 seconds of polling without a new row shows that capture is stopped while
		// frozen. Unfreezing then adds the appended line.
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertEquals(5, table(act).getChildCount());
		act.findViewById(R.id.checkbox_freeze).performClick();
		wait_for(() -> table(act).getChildCount() == 6);
	}

	@Test public void open_with_pid_shows_its_lines_only_and_open_starts_its_app() throws Exception {
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Arrays.asList(new RunningAppProcessInfo("ccc71.pmw.lib", 1123, null)));
		// The pid extra is a string. resolveActivity confirms that this explicit intent resolves
		// before the screen is opened with it.
		Intent intent = new Intent().setClassName("ccc71.pmw.lib", "ccc71.pmw.lib.pmw_logcat").putExtra("ccc71.pmw.pid", "1123");
		assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
		pmw_logcat act = start(intent, 2, with_died());
		// With a pid, only that pid's rows are shown, and without the tag(pid) part.
		assertEquals(Arrays.asList("07:00:01.500 FATAL EXCEPTION: main", "07:00:01.100 onResume"), shown(act));
		Button open = (Button) act.findViewById(R.id.button_open);
		// The open button becomes visible with a top drawable. Clicking it starts pmw_main_popup.
		wait_for(() -> open.getVisibility() == View.VISIBLE && open.getCompoundDrawables()[1] != null);
		open.performClick();
		assertEquals("ccc71.pmw.lib.pmw_main_popup", shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test public void tab_and_shortcut_open_this_screen() {
		pmw_main main = Robolectric.buildActivity(pmw_main.class).setup().get();
		Intent tab = pmw_main_test.tab_intent(main.getTabHost(), "logcat");
		assertEquals("ccc71.pmw.lib.pmw_logcat", tab.getComponent().getClassName());
		assertTrue(pmw_main_test.resolves(tab));
		// On ACTION_CREATE_SHORTCUT only create() runs. The result intent carries the name "Log"
		// and an intent that opens this screen.
		Activity a = Robolectric.buildActivity(pmw_logcat.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).create().get();
		Intent result = shadowOf(a).getResultIntent();
		assertEquals("Log", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("ccc71.pmw.lib.pmw_logcat", shortcut.getComponent().getClassName());
		assertTrue(pmw_main_test.resolves(shortcut));
	}

	@Test public void rotation_keeps_every_row() throws Exception {
		pmw_logcat act = start(new Intent(), 6, with_died());
		// A landscape configuration change must keep all six rows and give the load button a left
		// drawable.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertEquals(6, table(act).getChildCount());
		assertNotNull(((Button) act.findViewById(R.id.button_loadlog)).getCompoundDrawables()[0]);
	}

	@Test public void lines_parsed_by_form_and_level() throws Exception {
		pmw_logcat act = start(new Intent(), 4, Arrays.asList(
			"12-16 07:00:01.100 F/Fatal(    5): gone",
			"12-16 07:00:01.200 X/Odd(    5) no colon",
			"W/saved row",
			"short"));
		// A full line with a colon after tag(pid) splits into two lines. Without the colon it
		// stays one line with its message. "W/saved row" is read as a saved row, and "short" is
		// shown as it stands.
		assertEquals(Arrays.asList("short", "saved row", "07:00:01.200 Odd(    5) no colon", "07:00:01.100 Fatal(    5)\r\ngone"), shown(act));
		// The ids are: short 5, W 3, X 0, F 4. The Info filter therefore drops only the level-0
		// row, leaving three.
		assertEquals(5, row(act, 0).getId());
		assertEquals(3, row(act, 1).getId());
		assertEquals(0, row(act, 2).getId());
		assertEquals(4, row(act, 3).getId());
		menu(act, R.id.button_filter, "Info");
		assertEquals(3, shown(act).size());
	}

	@Test public void records_taken_are_the_reader_s_own() throws Exception {
		Files.write(BUFFER, LINES);
		pmw_logcat_retriever r = new pmw_logcat_retriever(RuntimeEnvironment.getApplication(), null, new Handler(Looper.getMainLooper()));
		ArrayList<String> taken = r.getRecordings();
		// getRecordings is called repeatedly and its results collected. Since the collected list
		// must equal LINES, each call returns only lines not returned before, unchanged and in
		// buffer order.
		wait_for(() -> { taken.addAll(r.getRecordings()); return taken.size() >= 5; });
		r.cancel();
		assertEquals(LINES, taken);
	}
}
