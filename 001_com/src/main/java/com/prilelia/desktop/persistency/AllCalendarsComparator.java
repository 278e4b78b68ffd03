package com.prilelia.desktop.persistency;

import com.prilelia.desktop.model.db.Calendar;

import java.util.Comparator;

/**
 * Orders calendars of all accounts: by the order of their accounts, then as within one account.
 */
final class AllCalendarsComparator implements Comparator<Calendar> {

	private final CalendarDataManager manager;

	private final AccountCalendarsComparator withinAccount;

	AllCalendarsComparator(CalendarDataManager manager) {
		this.manager = manager;
		this.withinAccount = new AccountCalendarsComparator(manager);
	}

	@Override
	public int compare(Calendar a, Calendar b) {
		int byAccount = Integer.compare(manager.getAccounts().indexOf(manager.getAccountOfCalendar(a)), manager.getAccounts().indexOf(manager.getAccountOfCalendar(b)));
		return byAccount != 0 ? byAccount : withinAccount.compare(a, b);
	}
}
