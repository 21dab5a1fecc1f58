package ccc71.utils.phone.states;

/**
 * Indexed by bluetooth state: off, on, connected.
 * Index 0 is transparent and is also returned for any out-of-range state.
 */
public class ccc71_bt_state {
	private static int[] state_colors = new int[] { 0, 0xff000077, 0xff0000aa };

	public static int getStateColor(int state) {
		if (state>=0 && state< state_colors.length) return state_colors[state];
		return state_colors[0];
	}
}
