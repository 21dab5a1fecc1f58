package ccc71.pmw.lib;

/**
 * The reload flag of the event apps screen, which is not part of this program: the screens that
 * change the installed apps set it.
 */
public class pmw_event_apps {
	public static boolean needRefresh = true;
}
