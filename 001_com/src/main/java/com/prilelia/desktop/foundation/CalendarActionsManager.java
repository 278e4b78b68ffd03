package com.prilelia.desktop.foundation;

import com.prilelia.desktop.controller.TimedReminder;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Contact;
import com.prilelia.desktop.model.db.ContactGroup;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.model.db.mails.MailAccount;
import com.prilelia.desktop.model.db.mails.MailLabel;
import com.prilelia.desktop.model.db.mails.MailThread2;
import com.prilelia.desktop.network.DropTarget;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.view.contacts.ContactDetails;
import com.prilelia.desktop.view.detail.DetailView;
import com.prilelia.desktop.view.mails.EmailView;
import com.prilelia.desktop.view.mails.MailListView;

import java.util.Date;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.mail.internet.InternetAddress;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provided various tasks over event management.
 */
public interface CalendarActionsManager {
    enum ViewType {
        DAY,
        WEEK,
        MONTH,
        AGENDA,
        YEAR,
        WEEKBOXES
    }

    enum SettingsType {
        ACCOUNTS,
        REMINDERS
    }

    enum EventType {
        SINGLE,
        THIS_FUTURE,
        WHOLE
    }

    void deleteEvent(SimpleEvent event);

    void editEvent(SimpleEvent event);

    void openEvent(SimpleEvent event, boolean replaceExisting);

    void showEventMenu(SimpleEvent event, boolean editable, boolean replaceExisting, Node sourceNode);

    void openEventDetails(Event event);

    void openEventDetailsWith(Event event, Runnable runnable, DetailView detailView);

    void setMailList(@NotNull MailListView list);

    void closeMailList(MailListView list);

    void refreshView();

    void refreshAll();

    void openMailThread(@NotNull MailThread2 thread2);

    void openMailThreadMode(@NotNull MailThread2 thread, @NotNull EmailView.DisplayMode displayMode);

    void openTaskList(@NotNull GTasksList list);

    void showStatus(String msg);

    void goToDate(Date date);

    void filterByMailLabel(@NotNull MailLabel label);

    void reloadMail();

    void copyEvent(SimpleEvent event);

    void createEvent();

    void addContactToGroup(ContactGroup group, @Nullable InternetAddress internetAddress);

    void openContact(ContactDetails contactDetails);

    void showContacts(ObservableList<Contact> filteredList);

    void showContactsView();

    void selectMailAccount(@Nullable MailAccount mailAccount);

    void openUrl(@Nullable String artistUrl);

    void copyText(@Nullable String messageId);

    void deleteContacts(List<Contact> selectedValues);

    void mailContacts(List<Contact> selectedValues);

    void attachToStage(Stage stage);

    void editContact(Contact contact);

    void showCalendar(Calendar calendar);

    List<TimedReminder> getSelectedItems();

    SimpleObjectProperty<Color> getPrimaryColorProperty();

    SimpleObjectProperty<Color> getSecondaryColorProperty();

    SimpleObjectProperty<Color> getTertiaryColorProperty();

    SimpleObjectProperty<Color> getAccentColorProperty();

    void toggleSidebar();

    void showNodeMenu(Node button);

    void openSettings(SettingsType settingType);

    void openEventDetail(Event event, EventType eventType, DetailView detailView);

    void undo();

    void editTask(GTasksTask task, Runnable runnable);

    void redraw();

    void closeDetails();

    void confirmEvent(Event event, @javax.annotation.Nullable Window window, @javax.annotation.Nullable Runnable runnable);

    void applyEventChange(Event event, EventType eventType);

    void setTaskListDate(GTasksList t, Date date);

    void openTask(GTasksTask t);

    void navigateToDate(Date d, boolean ensureSized);

    void printView();

    void navigateBy(Date d, boolean calendarSearch);

    void startSync(boolean showErrors, SyncType syncType);

    void deleteTask(GTasksTask task);

    void switchView(Date date, ViewType viewType);

    void applyDragPreview(@Nullable DragPreview dragPreview, @NotNull DropTarget dropTarget);

    void setNavigationHandler(@NotNull Task2 t);

    void showToday();

    void refreshCalendars();

    ObjectProperty<Date> selectedDateProperty();

    ChangeNotifier2 getViewModel();

    ChangeNotifier2 getFilterModel();

    void openMailInList(@Nullable MailThread2 thread, MailListView mailListView, boolean isSameList);

    void updateMenus();

    com.prilelia.desktop.view.MainView getMainView();
}
