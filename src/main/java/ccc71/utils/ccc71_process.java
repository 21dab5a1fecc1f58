/*
 * Wraps a Process so that callers write its stdin through getOutputStream, read its stdout and
 * stderr, wait for its exit code, and end it through destroy.
 */
package ccc71.utils;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A child process started by ccc71_os.exec, with its three streams.
 */
public class ccc71_process {
	private Process process;

	ccc71_process(Process p) {
		process = p;
	}

	public OutputStream getOutputStream() {
		return process.getOutputStream();
	}

	public InputStream getInputStream() {
		return process.getInputStream();
	}

	public InputStream getErrorStream() {
		return process.getErrorStream();
	}

	public int waitFor() throws InterruptedException {
		return process.waitFor();
	}

	public void kill() {
		process.destroy();
	}
}
