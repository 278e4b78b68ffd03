/*
 * Pairs a monthly recurrence type with its display label. toString returns the label, so lists and
 * combo boxes show that text.
 */
package com.prilelia.desktop.view.edit;

public final class MonthRecurrenceOption {

	public RecurrencePane.MonthRecurrenceType monthType;
	private String label;
	private RecurrencePane pane;

	public MonthRecurrenceOption(RecurrencePane pane,
			RecurrencePane.MonthRecurrenceType monthType, String label) {
		this.pane = pane;
		this.monthType = monthType;
		this.label = label;
	}
	
	@Override
	public final String toString() {
		return label;
	}

}
