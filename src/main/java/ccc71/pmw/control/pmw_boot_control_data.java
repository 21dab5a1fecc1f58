/*
 * Holds boot-time CPU, SD and memory settings and converts them to and from one
 * underscore-separated string laid out as governor_min_max_sdcache_autokill_table_scheduler. The
 * parsing constructor fills fields by position, each group only when enough fields exist. A group
 * whose numbers fail to parse falls back to 0 or null. toString writes the table as its width,
 * "x", then every value followed by "=". The is*Valid checks tell callers which groups hold usable
 * values.
 */
package ccc71.pmw.control;

/**
 * A class to keep all data associated to the boot control.
 */
public class pmw_boot_control_data {
	public String governor;
	public int max_frequency;
	public int min_frequency;
	public int sd_read_cache_size;
	public String memory_autokill_limits;
	public int[][] frequency_voltage_table;
	public String sd_io_scheduler = null;
	
	public pmw_boot_control_data() {		
	}
	
	public pmw_boot_control_data(String input) {
		if (input != null && input.length()!= 0) {
			//at least one item
			String[] values = input.split("_");
			
			if (values.length >= 3) {
				governor = values[0];
				//parse int 
				try {
					min_frequency= Integer.parseInt(values[1]);
					max_frequency = Integer.parseInt(values[2]);
				} catch (Exception e) {
					min_frequency = 0;
					max_frequency = 0;
				}				
			}
			
			if (values.length >= 5) {
				try {
					sd_read_cache_size = Integer.parseInt(values[3]);
					memory_autokill_limits = values[4];
				} catch (Exception e) {
					sd_read_cache_size = 0;
					memory_autokill_limits = null;
				}
			}
			
			if (values.length >= 6) {
				//frequency voltage table: "<width>x<v>=<v>=..." as written by toString(),
				//or "<freq>=<mV>=..." pairs without the width prefix
				String[] freq_data = values[5].split("x");
				if (freq_data.length == 1) {
					//no width prefix: pairs of frequency and voltage
					String[] freq_mV = values[5].split("=");
					int nb_pairs = freq_mV.length/2;
					try {
						// Rows are sized to 3 columns, and the third column stays 0 in this form.
						int[][] res = new int[nb_pairs][3];
						for (int i=0; i<nb_pairs; i++) {
							res[i][0] = Integer.parseInt(freq_mV[i*2]);
							res[i][1] = Integer.parseInt(freq_mV[i*2+1]);
						}
						frequency_voltage_table = res;
					} catch (Exception e) {
						frequency_voltage_table = null;
					}
				} else if (freq_data.length == 2) {
					String[] freq_mV = freq_data[1].split("=");
					//parse the splitted array
					try {						
						//read the table width
						int widthf_mV = Integer.parseInt(freq_data[0]);
						// Row count is value count divided by width, and leftover values are
						// dropped. For example, "3x1000=1100=0=2000=1200=0=" yields 6 values and 2
						// rows of 3. A width of 0 throws, and the table becomes null.
						int[][] res = new int[freq_mV.length/widthf_mV][widthf_mV];
						
						//fill the output built array
						for (int i=0, size=res.length; i<size; i++) {
							for (int j=0; j< widthf_mV; j++) {								
								res[i][j] = Integer.parseInt(freq_mV[i*widthf_mV+j]);
							}
						}
						frequency_voltage_table = res;
					} catch (Exception e) {
						frequency_voltage_table = null;
					}
				}
			}
			
			if (values.length>=7) {
				sd_io_scheduler = values[6];
			}
		}
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(governor == null ? "" : governor);
		sb.append("_");
		sb.append(min_frequency);
		sb.append("_");
		sb.append(max_frequency);
		sb.append("_");
		sb.append(sd_read_cache_size);
		sb.append("_");
		sb.append(memory_autokill_limits == null ? "" : memory_autokill_limits);
		sb.append("_");
		
		if (frequency_voltage_table != null && frequency_voltage_table.length != 0) {
			// The width written is taken from the first row, so every row is assumed to have at
			// least that many columns.
			int m = frequency_voltage_table[0].length;
			sb.append(m);
			sb.append("x");
			for (int i = 0, size = frequency_voltage_table.length; i<size; i++) {
				for (int j = 0; j < m; j++) {
					sb.append(frequency_voltage_table[i][j]);
					sb.append("=");
				}
			}
		}
		sb.append("_");
		sb.append(sd_io_scheduler == null ? "" : sd_io_scheduler);
		return sb.toString();
	}
	
	public boolean isCpuValid() {
		// Both frequencies must be non-zero, so a failed parse, which sets them to 0, marks CPU
		// settings invalid.
		return governor != null && min_frequency != 0 && max_frequency != 0;
	}
	
	public boolean isSDValid() {
		return sd_read_cache_size!=0;
	}
	public boolean isIOValid() {
		return sd_io_scheduler!=null;
	}
	public boolean isMemoryValid() {
		return memory_autokill_limits != null && memory_autokill_limits.length()!=0;
	}
}
