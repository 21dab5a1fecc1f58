package ccc71.pmw.data;

import java.util.ArrayList;

/**
 * One recorded series: its name, id (a pid, or a negative id for pseudo series such as CPU
 * frequencies, temperature and phone states), colour, and samples in recording order.
 */
public class pmw_recorder_process {
	public String name;
	public int pid;
	public int color;
	public ArrayList<Integer> cpu_consumed = new ArrayList<Integer>();
}
