package ccc71.utils.phone.states;

/**
 * Indexed by screen state: off, on.
 * Index 0 is transparent and is also returned for any out-of-range state.
 */
public class ccc71_screen_state {
	private static int[] state_colors = new int[] { 0, 0xffcccc00 };

	public static int getStateColor(int state) {
		if (state>=0 && state< state_colors.length) return state_colors[state];
		return state_colors[0];
	}
}
