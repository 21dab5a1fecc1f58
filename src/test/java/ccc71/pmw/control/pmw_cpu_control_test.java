/*
 * Robolectric tests of pmw_cpu_control against cpufreq files that are written through
 * pmw_cpu_test's read and write helpers. Each test rewrites or renames those files, calls fresh()
 * before it builds a new instance, and puts the files and the cache back afterwards, so later
 * tests find five frequencies again.
 */
package ccc71.pmw.control;

import static ccc71.pmw.lib.pmw_cpu_test.read;
import static ccc71.pmw.lib.pmw_cpu_test.write;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import ccc71.pmw.lib.pmw_voltage_table_test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class pmw_cpu_control_test {
	static final String CPU0 = "/sys/devices/system/cpu/cpu0/cpufreq/";

	/** A new process: nothing read yet. */
	static void fresh() {
		// These statics hold what pmw_cpu_control has read across instances; without clearing
		// them, a new instance would reuse the previous test's table or frequencies.
		ReflectionHelpers.setStaticField(pmw_cpu_control.class, "voltageTable", null);
		ReflectionHelpers.setStaticField(pmw_cpu_control.class, "cpu_volt_id", -1);
		ReflectionHelpers.setStaticField(pmw_cpu_control.class, "voltageOrderOK", true);
		ReflectionHelpers.setStaticField(pmw_cpu_control.class, "frequencies", null);
	}

	@Test public void voltage_table_is_read_ascending_and_written_back_in_the_kernels_order() throws Exception {
		String up = "200mhz: 950 mV\n400mhz: 1000 mV\n1200mhz: 1275 mV";
		String down = "1200mhz: 1275 mV\n400mhz: 1000 mV\n200mhz: 950 mV";
		// The same rows are written once ascending and once descending. Both must read back
		// ascending, as in 200000 kHz with 950 in both voltage columns, and must be written back
		// in the file's order.
		for (String order : new String[] { up, down }) {
			write(CPU0 + "UV_mV_table", order + "\n");
			fresh();
			pmw_cpu_control pcc = new pmw_cpu_control();
			int[][] table = pcc.getVoltages(true);
			assertEquals(3, table.length);
			assertArrayEquals(new int[] { 200000, 950, 950 }, Arrays.copyOf(table[0], 3));
			assertArrayEquals(new int[] { 1200000, 1275, 1275 }, Arrays.copyOf(table[2], 3));
			int[][] changed = pcc.getCurrentVoltages();
			changed[0][1] = 900;
			assertEquals(900, pcc.setVoltages(changed)[0][1]);
			// Only the 200 MHz row changed, so the file must equal the text that was written, with
			// 950 replaced by 900.
			assertEquals(order.replace("950", "900"), read(CPU0 + "UV_mV_table"));
		}
		write(CPU0 + "UV_mV_table", pmw_voltage_table_test.table(950, 1000, 1100, 1200, 1275) + "\n");
		fresh();
	}

	@Test public void available_frequencies_stay_the_list_whatever_the_voltage_table_holds() throws Exception {
		try {
			// A table with frequencies other than those in the available list, and one with an
			// unparsable voltage, must both leave the five listed frequencies unchanged.
			for (String uv : new String[] { "200mhz: 950 mV\n300mhz: 1000 mV", "200mhz: low mV" }) {
				write(CPU0 + "UV_mV_table", uv + "\n");
				fresh();
				assertArrayEquals(new int[] { 200000, 400000, 800000, 1000000, 1200000 }, new pmw_cpu_control().getFrequencies());
			}
		} finally {
			write(CPU0 + "UV_mV_table", pmw_voltage_table_test.table(950, 1000, 1100, 1200, 1275) + "\n");
			fresh();
		}
	}

	@Test public void frequencies_from_time_in_state_or_min_max_steps() throws Exception {
		String[] hidden = { "scaling_available_frequencies", "UV_mV_table", "stats/time_in_state" };
		try {
			// With the available list and the voltage table renamed away, the frequencies come
			// from time_in_state sorted ascending, and its times stay paired with them: 200000
			// with 7.
			for (String f : new String[] { hidden[0], hidden[1] })
				new File(CPU0 + f).renameTo(new File(CPU0 + f + ".hidden"));
			write(CPU0 + "stats/time_in_state", "1200000 5\n200000 7\n800000 9\n");
			fresh();
			assertArrayEquals(new int[] { 200000, 800000, 1200000 }, new pmw_cpu_control().getFrequencies());
			ArrayList<int[]> times = new pmw_cpu_control().getTimeInState(0);
			assertArrayEquals(new int[] { 200000, 7 }, times.get(0));
			assertArrayEquals(new int[] { 1200000, 5 }, times.get(2));
			// With time_in_state gone as well, the list steps by 100000 from 200000 up to
			// cpuinfo_max_freq: 1000000 gives 9 entries.
			new File(CPU0 + hidden[2]).renameTo(new File(CPU0 + hidden[2] + ".hidden"));
			write(CPU0 + "cpuinfo_max_freq", "1000000\n");
			fresh();
			assertArrayEquals(new int[] { 200000, 300000, 400000, 500000, 600000, 700000, 800000, 900000, 1000000 }, new pmw_cpu_control().getFrequencies());
			// A maximum off that grid, 1050000, is added after 1000000 as a tenth entry.
			write(CPU0 + "cpuinfo_max_freq", "1050000\n");
			fresh();
			int[] f = new pmw_cpu_control().getFrequencies();
			assertEquals(10, f.length);
			assertEquals(1050000, f[9]);
		} finally {
			for (String f : hidden)
				new File(CPU0 + f + ".hidden").renameTo(new File(CPU0 + f));
			write(CPU0 + "cpuinfo_max_freq", "1200000\n");
			write(CPU0 + "stats/time_in_state", "200000 52000\n400000 8100\n800000 20400\n1000000 3300\n1200000 12900\n");
			fresh();
		}
	}

	@Test public void cpus_online_files_are_made_writable() throws Exception {
		for (String f : new String[] { "online", "offline", "cpu1/online" })
			Files.setPosixFilePermissions(Paths.get("/sys/devices/system/cpu/" + f), PosixFilePermissions.fromString("r--r--r--"));
		// The three files are read-only here, and resetAllCPUOnline must leave each of them
		// rw-rw-rw-.
		new pmw_cpu_control().resetAllCPUOnline();
		for (String f : new String[] { "online", "offline", "cpu1/online" })
			assertEquals("rw-rw-rw-", PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get("/sys/devices/system/cpu/" + f))));
	}

	@Test public void each_cpus_voltages_load_back_on_their_rows() throws Exception {
		String cpu1 = CPU0.replace("cpu0", "cpu1");
		File uv = new File(CPU0 + "UV_mV_table"), hidden = new File(CPU0 + "UV_mV_table.hidden");
		File saved = File.createTempFile("voltages", ".sh");
		try {
			// Without UV_mV_table, the per-CPU vdd_levels files are read instead: two CPUs are
			// counted, and each row holds the frequency, then cpu0's and cpu1's voltages, such as
			// 400000, 1000, 1025.
			uv.renameTo(hidden);
			write(CPU0 + "vdd_levels", "200000: 950\n400000: 1000\n1200000: 1275\n");
			write(cpu1 + "vdd_levels", "200000: 900\n400000: 1025\n1200000: 1250\n");
			fresh();
			pmw_cpu_control pcc = new pmw_cpu_control();
			assertEquals(2, pcc.getMaxCPUCount());
			int[][] table = pcc.getVoltages(true);
			assertArrayEquals(new int[] { 400000, 1000, 1025 }, table[1]);
			assertTrue(pcc.saveVoltage(saved.getPath()));
			// A table saved to a script and loaded back must equal the original, row by row.
			assertTrue(Arrays.deepEquals(table, pcc.loadVoltageData(saved.getPath())));
		} finally {
			new File(CPU0 + "vdd_levels").delete();
			new File(cpu1 + "vdd_levels").delete();
			hidden.renameTo(uv);
			saved.delete();
			fresh();
		}
	}
}
