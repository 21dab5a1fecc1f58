package ccc71.utils;

import android.view.View;

/**
 * Told of a graph's zoom or shift by touch, with the graph's new zoom factor or shift.
 */
public interface ccc71_graph_view_listener {
	public void OnZoom(View v, float zoom);
	public void OnMove(View v, int shift);
}
