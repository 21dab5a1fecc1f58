package ccc71.utils.phone.states;

/**
 * Indexed by TelephonyManager's call state: idle, ringing, off hook.
 * Index 0 is transparent and is also returned for any out-of-range state.
 */
public class ccc71_phone_call_state {
	private static int[] state_colors = new int[] { 0, 0xffaa00aa, 0xff770077 };

	public static int getStateColor(int state) {
		if (state>=0 && state< state_colors.length) return state_colors[state];
		return state_colors[0];
	}
}
