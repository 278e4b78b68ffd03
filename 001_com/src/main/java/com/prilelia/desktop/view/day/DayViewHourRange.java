package com.prilelia.desktop.view.day;

import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;

import javafx.beans.property.DoubleProperty;
import javafx.scene.layout.Region;

/**
 * Sets the height of the region to the configured visible hour range.
 *
 */
public final class DayViewHourRange {

	/**
	 * The first whole hour shown; updateHeight may reset it to 0.
	 */
	public int startHour;
	private Region region;
	private DoubleProperty hourHeight;
	public int endHour;
	private final Redrawable layoutListener;

	public DayViewHourRange(Region region, DoubleProperty hourHeight) {
		this.region = region;
		this.hourHeight = hourHeight;
		this.updateHeight();
		
		this.layoutListener = () -> {
			this.updateHeight();
			region.requestLayout();
		};
		PropertyUtils.registerRedrawableForKeys(this.layoutListener, "dayviewstart", "dayviewend");
	}
	
	private void updateHeight() {
		startHour = PropertyUtils.getTimeOfDayProperty("dayviewstart", "00:00").x;
		endHour = PropertyUtils.getTimeOfDayProperty("dayviewend", "00:00").x;
		// An end of 00:00, which is also the default when unset, means midnight at the end of the
		// day.
		if (endHour == 0) {
			endHour = 24;
		}
		// Fall back to the whole day if the range is invalid or shorter than 4 hours.
		if (endHour > startHour && endHour - startHour >= 4) {
		} else {
			startHour = 0;
			endHour = 24;
		}
		// For example, 08:00 to 18:00 with an hour height of 60 gives 10 * 60 = 600.
		this.region.setPrefHeight((endHour - startHour) * this.hourHeight.get());
	}

	
	
}
