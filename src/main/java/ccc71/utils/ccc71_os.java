package ccc71.utils;

import java.io.IOException;

public class ccc71_os {
	/**
	 * Starts cmd as a child process; the command line is split on white space.
	 */
	public static ccc71_process exec(String cmd) throws IOException {
		return new ccc71_process(Runtime.getRuntime().exec(cmd));
	}
}
