package ccc71.utils.phone.states;

/**
 * Indexed by signal level: none, poor, moderate, good, great.
 * Index 0 is transparent and is also returned for any out-of-range state.
 */
public class ccc71_phone_signal_state {
	private static int[] state_colors = new int[] { 0, 0xffaa0000, 0xffaa5500, 0xffaaaa00, 0xff00aa00 };

	public static int getStateColor(int state) {
		if (state>=0 && state< state_colors.length) return state_colors[state];
		return state_colors[0];
	}
}
