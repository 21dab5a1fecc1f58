/*
 * Maps the monitored phone states, identified by negative pseudo process ids, and their current
 * values to ARGB colors for display, and converts the TelephonyManager data state into the index
 * used by the data colors. Some states use the local tables and formulas, others delegate to the
 * state classes of the phone utilities.
 */
package ccc71.pmw.data;

import android.content.Context;
import android.telephony.TelephonyManager;

import ccc71.utils.phone.states.ccc71_bt_state;
import ccc71.utils.phone.states.ccc71_gps_state;
import ccc71.utils.phone.states.ccc71_phone_call_state;
import ccc71.utils.phone.states.ccc71_phone_signal_state;
import ccc71.utils.phone.states.ccc71_screen_state;
import ccc71.utils.phone.states.ccc71_wifi_state;

public class pmw_phone_states {
    private static TelephonyManager phoneMgr = null;
        
    /**
     * Index 0 is transparent; other indexes are plug states supplied by the caller, and any value
     * outside the table gets entry 0.
     */
    private static int[] plug_state_colors = new int[] { 
        0, 
        0xff00aa00, 
        0xff007700, 
        0xff0000aa, 
        0xff000077,  
        0xff00aaaa, 
        0xff007777
    };
    
    /**
     * Indexed by the value getDataState returns: 1 connecting or connected, 2 disconnected, 3
     * suspended.
     */
    static int[] data_state_color = new int[] { 
        0, 
        0xff0000ff, 
        0xff000044, 
        0xff000088
    };
    
    // pid values are the pseudo process ids of the monitored phone states
    public static int getStateColor(int pid, int state) {
        switch(pid) {
            case -136:
                return getScreenStateColor(state);
            case -135:
                return getPlugStateColor(state);
            case -134:
                return getDataStateColor(state);
            case -133:
                return ccc71_gps_state.getStateColor(state);
            case -132:
                return ccc71_phone_call_state.getStateColor(state);
            case -131:
                return ccc71_phone_signal_state.getStateColor(state);
            case -130:
                return ccc71_bt_state.getStateColor(state);
            case -129:
                return ccc71_wifi_state.getStateColor(state);
            case -128:
                return ccc71_screen_state.getStateColor(state);
        }
        
        // An unknown pid gets 0, a fully transparent color.
        return 0;
    }
    
    /**
     * Scales a value in 0..1000 to an alpha of 0..127 over a fixed yellow-tinted base; for example
     * 500 gives alpha 63, and 0x3f000000 + 0x60cccc00 = 0x9fcccc00.
     */
    public static int getScreenStateColor(int screen_state) {
        if (screen_state < 0) screen_state = 0;
        else if (screen_state > 1000) screen_state = 1000;
        int alpha = screen_state * 127 / 1000;
        // Values 0 to 7 scale to alpha 0 and return plain 0 instead of the base color.
        if (alpha == 0) return 0;
        // With alpha at most 127 the top byte is at most 0xdf, so the addition never carries out of
        // the int.
        return (alpha << 24) + 0x60cccc00;
    }
    
    public static int getPlugStateColor(int plug_state) {
        if (plug_state>=0 && plug_state< plug_state_colors.length) return plug_state_colors[plug_state];
        return plug_state_colors[0];
    }

    public static int getDataStateColor(int data_state) {
        if (data_state>=0 && data_state< data_state_color.length) return data_state_color[data_state];
        return data_state_color[0];
    }
    
    public static int getDataState(Context ctx) {
        // The manager is fetched once from the first context passed in and reused by all later
        // calls.
        if (phoneMgr == null) phoneMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        switch(phoneMgr.getDataState()) {
        case TelephonyManager.DATA_CONNECTING:
        case TelephonyManager.DATA_CONNECTED:
            return 1;
        case TelephonyManager.DATA_DISCONNECTED:
            return 2;
        case TelephonyManager.DATA_SUSPENDED:
            return 3;
        }
        return 0;
    }
}
