package ccc71.utils;

/**
 * A graph that ccc71_graph_view_touch zooms and shifts.
 */
public interface ccc71_graph_view_touch_interface {
	void addZoomFactor(float factor);
	float getZoomFactor();
	float addShift(float shift);
	float getShift();
	ccc71_graph_view_listener getOnEvent();
}
