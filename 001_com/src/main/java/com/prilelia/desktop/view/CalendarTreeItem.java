/*
 * Check-box tree item for one calendar, whose check state drives that calendar's download
 * configuration. Toggling the box saves the calendar and makes a hidden parent account visible. It
 * then refreshes the data manager and notifies day listeners. For a calendar whose configuration
 * downloads, it also asks the layout's actions to show it.
 */
package com.prilelia.desktop.view;

import com.prilelia.common.formatting.DayEntry;
import com.prilelia.desktop.model.Downloadconfig;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.CheckBoxTreeItem;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public final class CalendarTreeItem extends CheckBoxTreeItem<String> {
    public Calendar calendar;
    public final Account account;

    public CalendarTreeItem(Calendar calendar, @Nullable Account account, LayoutContext layoutContext) {
        // For example, title Work with calbar name " Team " gives the label Work(Team); a blank or
        // null calbar name adds nothing.
        super(calendar.getDisplayTitle() + (StringUtils.trimToNull(calendar.getCalbarName()) != null ? "(" + StringUtils.trimToNull(calendar.getCalbarName()) + ")" : ""));
        this.account = account;
        // Independent, so checking this item does not change the check state of parent or child
        // items.
        this.setIndependent(true);
        CalendarDataManager persistency = layoutContext.database;
        this.calendar = calendar;
        // Set before the listener is added, so the initial state neither saves the calendar nor
        // triggers a refresh.
        this.selectedProperty().setValue(this.calendar.isVisible());
        this.selectedProperty().addListener((ChangeListener)((c, o, n) -> {
            boolean checkBoxChecked = (Boolean)n;
            calendar.setDownloadconfig(checkBoxChecked ? Downloadconfig.DOWNLOAD_VISIBLE : Downloadconfig.NO_DOWNLOAD_INVISIBLE);
            Database.getInstance().save(calendar);
            // A checked calendar makes its hidden parent account visible again
            if (checkBoxChecked && !persistency.getAccountByPk(calendar.getFkAccount()).isVisible()) {
                Account parentAccount;
                (parentAccount = persistency.getAccountByPk(calendar.getFkAccount())).setVisible(true);
                Database.getInstance().save(parentAccount);
            }

            persistency.refresh();
            persistency.notifyDaysChanged(new DayEntry[0]);
            if (calendar.getDownloadconfig().isDownload()) {
                layoutContext.actions.showCalendar(calendar);
            }

        }));
    }
}
