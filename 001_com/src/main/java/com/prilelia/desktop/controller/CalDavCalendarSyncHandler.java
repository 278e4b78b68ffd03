/*
 * Reconciles the server's CalDAV calendar list with local calendars through list-sync callbacks.
 * Server entries and local calendars are paired when the entry URL equals the calendar's id URL.
 * Unpaired local calendars are deleted, paired ones are refreshed from the entry, and new entries
 * become local calendars. The update and add paths share applyServerData and write through the
 * syncer's data store. Calendars whose events need syncing are appended to the caller's
 * createdCalendars list.
 */
package com.prilelia.desktop.controller;

import app.content.UiUtils;
import com.prilelia.common.formatting.ListSyncCallback;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.Downloadconfig;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.network.tasks.CalDavCalendarEntry;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

class CalDavCalendarSyncHandler implements ListSyncCallback {

    private CalDavSyncer syncer;
    /**
     * Only element 0 is used, as a counter that onAdded post-increments. Because the array is
     * shared with the caller, the next index survives across calls and stays visible to the
     * caller.
     */
    private int[] calendarIndexes;
    private List createdCalendars;

    CalDavCalendarSyncHandler(CalDavSyncer syncer, int[] calendarIndexes, List createdCalendars) {
        this.syncer = syncer;
        this.calendarIndexes = calendarIndexes;
        this.createdCalendars = createdCalendars;
    }

    @Override
    public boolean matches(@NotNull Object e1, @NotNull Object e2) {
        CalDavCalendarEntry serverEntry = (CalDavCalendarEntry)e1;
        Calendar calendar = (Calendar)e2;
        return StringUtils.equals(serverEntry.url, calendar.getIdurl());

    }

    @Override
    public void onRemoved(@NotNull Object e) {
        Calendar calendar = (Calendar)e;
        syncer.dataStore.deleteCalendar(calendar);
    }

    @Override
    public void onUpdated(@NotNull Object e1, @NotNull Object e2) {
        CalDavCalendarEntry serverEntry = (CalDavCalendarEntry)e1;
        Calendar calendar = (Calendar)e2;

        // a missing or changed sync token means the calendar's events have to be synced
        if (StringUtils.isBlank(serverEntry.syncToken) || !StringUtils.equals(serverEntry.syncToken, calendar.getSyncToken())) {
            this.createdCalendars.add(calendar);
        }

        applyServerData(serverEntry, calendar);


        syncer.dataStore.updateCalendar(calendar);
    }

    private void applyServerData(@NotNull CalDavCalendarEntry serverEntry, Calendar calendar) {
        calendar.setName(serverEntry.name);
        calendar.setIdurl(serverEntry.url);
        calendar.setFkAccount(syncer.account.pk);
        calendar.setCalendarType(Calendar.CalendarType.CALDAV);
        calendar._newCalDAVSyncToken = serverEntry.syncToken;
        if (calendar.getTimezone() == null) {
            calendar.setTimezone(syncer.dataStore.getTimeZone().getID());
        }
        if (! StringUtils.isBlank(serverEntry.color)) {
            int color = UiUtils.parseHexColor(serverEntry.color);
            calendar.setOrigColorR(UiUtils.red(color));
            calendar.setOrigColorG(UiUtils.green(color));
            // Blue is the low byte of the parsed colour, for example 0x3366CC gives 0xCC = 204.
            calendar.setOrigColorB(color & 0xff);
            // A custom-coloured calendar keeps its displayed colour, and only the original server
            // colour is refreshed.
            if (! calendar.isCustomColor()) {
                calendar.setColorR(calendar.getOrigColorR());
                calendar.setColorG(calendar.getOrigColorG());
                calendar.setColorB(calendar.getOrigColorB());
            }
        }
    }

    @Override
    public void onAdded(@NotNull Object e) {
        CalDavCalendarEntry serverEntry = (CalDavCalendarEntry)e;
        Calendar calendar = new Calendar();
        calendar.setDownloadconfig(Downloadconfig.DOWNLOAD_VISIBLE);
        calendar.setAccesslevel(Calendar.Accesslevel.OWNER);
        applyServerData(serverEntry, calendar);


        if (StringUtils.isBlank(serverEntry.color)) {
            // A colour is assigned only when the server sent none. The index is post-incremented,
            // so each such new calendar takes the next index.
            Utils.assignCalendarColor(calendar, calendarIndexes[0]++);
        }
        syncer.dataStore.addCalendar(calendar);
        createdCalendars.add(calendar);
    }
}
