/*
 * Replaces all stored templates with an imported set. It empties the folder, event, reminder and
 * attendee tables, then writes the imported folders, events, reminders and attendees. Each event's
 * calendar key is set from a local calendar whose display title matches the imported calendar
 * name, where one exists.
 */
package com.prilelia.desktop.view.templates;

import com.prilelia.desktop.model.db.TemplateAttendee;
import com.prilelia.desktop.model.db.TemplateEvent;
import com.prilelia.desktop.model.db.TemplateFolder;
import com.prilelia.desktop.model.db.TemplateReminder;
import com.prilelia.desktop.model.json.JsonTemplates;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.Database;

import org.apache.commons.lang.StringUtils;

final class TemplatesImporter implements Runnable {
    private JsonTemplates templates;

    private CalendarDataManager dataManager;

    TemplatesImporter(JsonTemplates templates, CalendarDataManager dataManager) {
        this.templates = templates;
        this.dataManager = dataManager;
    }

    @Override
    public final void run() {
        Database.getInstance().deleteWhere("1=1", TemplateFolder.class, null);
        Database.getInstance().deleteWhere("1=1", TemplateEvent.class, null);
        Database.getInstance().deleteWhere("1=1", TemplateReminder.class, null);
        Database.getInstance().deleteWhere("1=1", TemplateAttendee.class, null);
        // Folders are written first, before the events that may refer to them.
        for (var folder : templates.folders) {
            Database.getInstance().replace(folder);
        }
        for (var event : templates.events) {
            Integer fkCalendar = null;
            // Visible calendars of visible accounts are tried first. The break leaves only the
            // calendar loop, so a match in a later account replaces an earlier one.
            for (var account : dataManager.getAccounts()) {
                if (account.isVisible()) {
                    for (var calendar :
                            dataManager.getCalendarsOfAccount(account)) {
                        if (calendar.isVisible()) {
                            if (StringUtils.equals(event.get_fkCalendarName(), calendar.getDisplayTitle())) {
                                fkCalendar = calendar.getPk();
                                break;
                            }
                        }
                    }
                }
            }

            if (fkCalendar == null) {
                // Falls back to any calendar with that title, and then to the calendar key stored
                // in the import.
                for (var calendar :
                        dataManager.getCalendars()) {
                    if (StringUtils.equals(event.get_fkCalendarName(), calendar.getDisplayTitle())) {
                        fkCalendar = calendar.getPk();
                        break;
                    }
                }
            }

            if (fkCalendar == null) {
                fkCalendar = event.getFkCalendar();
            }

            event.setFkCalendar(fkCalendar);
            Database.getInstance().replace(event.asTemplateEvent());

            // Reminders and attendees are written as imported, with no key changes.
            for (var reminder : event.reminders) {
                Database.getInstance().replace(reminder);
            }

            for (var attendee : event.attendees) {
                Database.getInstance().replace(attendee);
            }
        }
    }
}
