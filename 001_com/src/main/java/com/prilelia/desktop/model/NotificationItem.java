package com.prilelia.desktop.model;

import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.Reminder;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarDataManager;

import org.apache.commons.lang.StringUtils;

/**
 * A notification item.
 */
public final class NotificationItem {

    /**
     * Title.
     */
    public final CharSequence title;
    /**
     * Intent PK.
     */
    public final String intentPk;
    /**
     * Position.
     */
    public final int position;
    /**
     * Selected or not.
     */
    public boolean selected;

    private Reminder reminder;

    /**
     * Constructor.
     *
     * @param title    Title.
     * @param intentPk Intent PK.
     * @param position Position.
     * @param selected Selected or not.
     */
    public NotificationItem(
            CharSequence title, String intentPk, int position, boolean selected) {
        this.title = title;
        this.intentPk = intentPk;
        this.position = position;
        this.selected = selected;
    }

    public NotificationItem(CalendarItem ti, CalendarDataManager manager) {
        title = ti.getDisplayTitle(manager);
        position = 0;
        if (ti instanceof GTasksTask) {
            intentPk = ((GTasksTask) ti).getIntentPk();
        } else {
            intentPk = null;
        }
    }

    public NotificationItem(Reminder reminder, SimpleEvent event,
                            CalendarDataManager manager) {
        this.reminder = reminder;
        title = event.getDisplayTitle(manager);
        intentPk = event.getIntentPk(manager.getAccountOf(event), manager.getCalendarOf(event));
        position = 0;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof NotificationItem)) {
            return false;
        }

        NotificationItem o = (NotificationItem) other;
        if (!StringUtils.equals(title.toString(), o.title.toString())) {
            return false;
        }

        if (!StringUtils.equals(intentPk, o.intentPk)) {
            return false;
        }

        if (position != o.position) {
            return false;
        }


        return true;
    }
}
