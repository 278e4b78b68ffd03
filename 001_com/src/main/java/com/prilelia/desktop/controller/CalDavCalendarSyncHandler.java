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

    private CalDavSyncer controller;
    private int[] calendarIndexes;
    private List createdCalendars;

    CalDavCalendarSyncHandler(CalDavSyncer controller, int[] calendarIndexes, List createdCalendars) {
        this.controller = controller;
        this.calendarIndexes = calendarIndexes;
        this.createdCalendars = createdCalendars;
    }

    @Override
    public boolean matches(@NotNull Object e1, @NotNull Object e2) {
        CalDavCalendarEntry e1c = (CalDavCalendarEntry)e1;
        Calendar e2c = (Calendar)e2;
        return StringUtils.equals(e1c.url, e2c.getIdurl());

    }

    @Override
    public void onRemoved(@NotNull Object e) {
        Calendar c2 = (Calendar)e;
        controller.dataStore.deleteCalendar(c2);
    }

    @Override
    public void onUpdated(@NotNull Object e1, @NotNull Object e2) {
        CalDavCalendarEntry e1c = (CalDavCalendarEntry)e1;
        Calendar c2 = (Calendar)e2;

        // a missing or changed sync token means the calendar's events have to be synced
        if (StringUtils.isBlank(e1c.syncToken) || !StringUtils.equals(e1c.syncToken, c2.getSyncToken())) {
            this.createdCalendars.add(c2);
        }

        applyServerData(e1c, c2);


        controller.dataStore.updateCalendar(c2);
    }

    private void applyServerData(@NotNull CalDavCalendarEntry e1c, Calendar c2) {
        c2.setName(e1c.name);
        c2.setIdurl(e1c.url);
        c2.setFkAccount(controller.account.pk);
        c2.setCalendarType(Calendar.CalendarType.CALDAV);
        c2._newCalDAVSyncToken = e1c.syncToken;
        if (c2.getTimezone() == null) {
            c2.setTimezone(controller.dataStore.getTimeZone().getID());
        }
        if (! StringUtils.isBlank(e1c.color)) {
            int ic = UiUtils.parseHexColor(e1c.color);
            c2.setOrigColorR(UiUtils.red(ic));
            c2.setOrigColorG(UiUtils.green(ic));
            c2.setOrigColorB(ic & 0xff);
            if (! c2.isCustomColor()) {
                c2.setColorR(c2.getOrigColorR());
                c2.setColorG(c2.getOrigColorG());
                c2.setColorB(c2.getOrigColorB());
            }
        }
    }

    @Override
    public void onAdded(@NotNull Object e) {
        CalDavCalendarEntry e1c = (CalDavCalendarEntry)e;
        Calendar c2 = new Calendar();
        c2.setDownloadconfig(Downloadconfig.DOWNLOAD_VISIBLE);
        c2.setAccesslevel(Calendar.Accesslevel.OWNER);
        applyServerData(e1c, c2);


        if (StringUtils.isBlank(e1c.color)) {
            Utils.assignCalendarColor(c2, calendarIndexes[0]++);
        }
        controller.dataStore.addCalendar(c2);
        createdCalendars.add(c2);
    }
}
