package ccc71.utils;

import android.view.View;

/**
 * Told when a graph is zoomed (its new zoom factor) or shifted (its new shift, in samples).
 */
public interface ccc71_graph_view_listener {
	void OnZoom(View v, float zoom_factor);
	void OnMove(View v, int shift);
}
