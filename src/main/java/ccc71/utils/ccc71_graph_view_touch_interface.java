package ccc71.utils;

/**
 * A graph that ccc71_graph_view_touch zooms and shifts.
 */
public interface ccc71_graph_view_touch_interface {
	public void addZoomFactor(float factor);
	public float getZoomFactor();
	public float addShift(float shift);
	public float getShift();
	public ccc71_graph_view_listener getOnEvent();
}
