package com.prilelia.desktop.view.day;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a list of overlapping entries, and the maximum number of overlapping
 * entries for the events in this list.
 *
 */
final class EventColumnGroup {

	public List<EventPlacement> entries = new ArrayList<EventPlacement>();
	public int columnIndex;
	/**
	 * The maximum overlap count, shared by every entry in this group.
	 */
	public int columnCount;

}
