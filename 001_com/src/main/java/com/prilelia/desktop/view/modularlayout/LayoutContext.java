package com.prilelia.desktop.view.modularlayout;

import app.content.UiUtils;
import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.model.db.AccountManager;
import com.prilelia.desktop.persistency.CalendarDataManager;

import com.prilelia.notshared.CalendarSettings;

import java.util.ResourceBundle;

/**
 * What a view of the modular layout is handed: the translations, the calendar data and the calendar actions.
 * Callers read each under more than one name, so each is kept under the names they use.
 */
public class LayoutContext implements CalendarSettings {
    public final ResourceBundle bundle;
    public final ResourceBundle resourceBundle;

    public final CalendarDataManager database;
    public final CalendarDataManager calendarData;
    public final CalendarDataManager dataManager;
    public final CalendarDataManager db;

    public final CalendarActionsManager actions;
    public final CalendarActionsManager calendarActionsManager;

    public LayoutContext(ResourceBundle bundle, CalendarDataManager database, CalendarActionsManager actions) {
        this.bundle = bundle;
        this.resourceBundle = bundle;
        this.database = database;
        this.calendarData = database;
        this.dataManager = database;
        this.db = database;
        this.actions = actions;
        this.calendarActionsManager = actions;
    }

    /** The accounts, shared by the whole program. */
    public AccountManager getAccountManager() {
        return AccountManager.getInstance(bundle);
    }

    // What the shared calendar sync code needs (CalendarSettings).

    @Override
    public ConvertTranslations getContext() {
        return new ConvertTranslations();
    }

    @Override
    public UiUtils<?> getPasswordKey() {
        return new UiUtils<>();
    }

    @Override
    public UiUtils<?> getContentResolver() {
        return new UiUtils<>();
    }

    @Override
    public CalendarActionsManager getCalendarActionsManager() {
        return actions;
    }

    @Override
    public ResourceBundle resourceBundle() {
        return bundle;
    }
}
