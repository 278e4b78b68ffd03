package com.prilelia.desktop.model;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.formatting.DateContext;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.CalendarEventStore;

import app.content.UiUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.annotation.Nullable;

/**
 * A task.
 */
public interface TaskItem extends CalendarItem {

	/**
	 * @return Tasks list PK.
	 */
	int getFkTasksList();
	
	/**
	 * @return Name.
	 */
	String getName();
	
	/**
	 * Returns the display title.
	 * 
	 * @param manager Calendar data manager.
	 * @return Display title.
	 */
	@Override
	String getDisplayTitle(CalendarDataManager manager);
	String getDisplayTitleWithPriority(CalendarDataManager manager);
	String getDisplayTitleWithoutPriority(CalendarDataManager manager);
	
	String getDueDate();
	
	boolean isHasDueDate();
	
	boolean isHasDueTime();
	
	String getNote();

	String getDisplayNote();

	int getParentId();

	boolean isNeedsUpload();

	boolean isCompleted();

	boolean isCollapsed();

	void setCollapsed(boolean collapsed);

	boolean isHasChildren();

	boolean isHasUncompletedChildren();

	String getDueDateLabel(CalendarDataManager manager);

	int getIndent();

	void setCompletedAndPerformUpload(boolean selected, UiUtils uiutil, ConvertTranslations convertTranslations, CalendarDataManager manager, boolean buzz);

	boolean isOverdueColor(Date now, CalendarDataManager cdm);

	int getPk();
	
	Date getDueDateAsDate(TimeZone timeZone);

	Date getDueDateAndTimeAsDate(TimeZone timeZone);

	@Nullable
	List<Date> getReminders(TimeZone timeZone, DateContext dateContext, boolean avoidAlarms,
							Calendar startdatetime);

	String getIdentifier();

	String getIntentPk();

	boolean isHasReminders();

	boolean isHasPastReminders(CalendarEventStore eventStore);

	boolean isHasNote();

	boolean isDeleted();
	
	/**
	 * @return Task color.
	 */
	int getColor();

	int getPriority();

	boolean isSameAs(TaskItem taskitem);

	Object clone() throws CloneNotSupportedException;

}
