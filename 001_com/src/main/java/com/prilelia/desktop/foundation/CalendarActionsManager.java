/*
 * Declares the application-wide actions that views call instead of talking to each other:
 * selecting, editing and deleting events and tasks, opening mail threads and contacts, moving
 * between dates and view types, syncing, and exposing the shared date and color properties.
 * Implementations supply the abstract methods. The default methods at the end only forward to them
 * under other names, so an implementer does not override them and a view may call either name. The
 * three enums are the arguments of showDateInView, showSettings, editEventOfType and
 * deleteEventOfType.
 */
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
import com.prilelia.desktop.network.NewEventData;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.view.DateListHolder;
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
    /**
     * Layout argument of showDateInView; CalendarViewTypes maps its own constants onto these, with
     * XDAYS giving WEEK and WEEK giving WEEKBOXES.
     */
    enum ViewType {
        DAY,
        WEEK,
        MONTH,
        AGENDA,
        YEAR,
        WEEKBOXES
    }

    /**
     * Argument of showSettings and of its alias openSettings.
     */
    enum SettingsType {
        ACCOUNTS,
        REMINDERS
    }

    /**
     * Argument of editEventOfType and deleteEventOfType, which both require a non-null event
     * together with one of these values.
     */
    enum EventType {
        SINGLE,
        THIS_FUTURE,
        WHOLE
    }

    DateListHolder visibleDays();

    /**
     * updateMenus, updateDateDisplay and onScrollPositionChanged all forward here, so one
     * implementation serves all three names.
     */
    void updateVisibleDays();

    void selectEvent(@Nullable SimpleEvent event);

    void selectEventWithoutEditing(@Nullable SimpleEvent event);

    /**
     * addToSelection chooses between extending the current selection and starting a new one;
     * openEvent reaches this with the inverse of its own flag.
     */
    void selectOrAddEvent(@Nullable SimpleEvent event, boolean addToSelection);

    /**
     * Widest selection entry point: the event and the target node may both be null, and the caller
     * decides both whether to extend the selection and whether to open the editor.
     */
    void selectEventFrom(@Nullable SimpleEvent event, boolean addToSelection, boolean openEditor, @Nullable Node targetNode);

    /**
     * Accepts null, and DragDropContainer.handleDrop calls it with null after every completed
     * drop; openEventDetails and setEditedEvent forward here as well.
     */
    void editEvent(@Nullable Event event);

    /**
     * Both the callback and the source view are optional here.
     */
    void editEventWithCallback(@Nullable Event event, @Nullable Runnable callback, @Nullable DetailView sourceView);

    void registerMailListView(@NotNull MailListView view);

    void editEventOfType(@NotNull Event event, @NotNull EventType type, @Nullable DetailView sourceView);

    void bringToFront();

    void editTask(@Nullable GTasksTask task, @Nullable Runnable callback);

    void uploadChanges();

    void uploadTasks();

    /**
     * Only the event is required; the parent window and the onReload runnable may be null.
     */
    void deleteEvent(@NotNull Event event, @Nullable Window parentWindow, @Nullable Runnable onReload);

    void deleteEventOfType(@NotNull Event event, @NotNull EventType type);

    void newTask(@Nullable GTasksList list, @Nullable Date date);

    void deleteTask(@NotNull GTasksTask task);

    void showDate(@Nullable Date date, boolean onlyIfVisible);

    void showTasksView();

    void jumpToDate(@Nullable Date date, boolean onlyIfVisible);

    /**
     * startSync and sync both forward here with their two arguments unchanged.
     */
    void syncAll(boolean ask, @NotNull SyncType syncType);

    void addTask(@NotNull GTasksTask task);

    void showDateInView(@Nullable Date start, @NotNull ViewType type);

    /**
     * The preview may be null while the event data must not.
     */
    void createEvent(@Nullable DragPreview preview, @NotNull NewEventData data);

    void createTask(@NotNull NewTaskData task);

    void showPrevious();

    void showNext();

    /**
     * selectedDateProperty and selectedDayProperty both hand out whatever this returns.
     */
    ObjectProperty<Date> currentDateProperty();

    /**
     * getViewModel forwards here; getFilterModel forwards to mailListNotifier.
     */
    ChangeNotifier2 selectedMailNotifier();

    ChangeNotifier2 mailListNotifier();

    void openMailThread(@Nullable MailThread2 email, @Nullable MailListView mailsListView, boolean withMenuEmails);

    void updateEmails();

    void newContact(@NotNull ContactGroup group, @Nullable InternetAddress defaultEmailToAdd);

    void editContact(@NotNull ContactDetails contactDetails);

    void deleteContacts(@NotNull ObservableList<Contact> contacts);

    void syncContacts();

    void editMailAccount(@Nullable MailAccount mailAccount);

    void subscribeIcs(@NotNull String url);

    void importIcs(@NotNull String account);

    void exportContacts(@NotNull List<Contact> contacts);

    void shareContacts(@NotNull List<Contact> contacts);

    void initOwner(@NotNull Stage stage);

    void showContact(@NotNull Contact contact);

    void createCalendar(@NotNull Calendar calendar);

    List<TimedReminder> pendingNotifications();

    /**
     * Each color property has aliases below: startColorProperty backs weekTodayColorProperty and
     * getTodayFontColorWeek, endColorProperty backs monthTodayColorProperty, textColorProperty
     * backs weekHeadlineColorProperty and getDateFontColorWeek, and secondaryTextColorProperty
     * backs monthDateColorProperty.
     */
    SimpleObjectProperty<Color> startColorProperty();

    SimpleObjectProperty<Color> endColorProperty();

    SimpleObjectProperty<Color> textColorProperty();

    SimpleObjectProperty<Color> secondaryTextColorProperty();

    void dismissNotifications();

    void closeDetails(@Nullable Node node);

    void deselectOtherMailLists(@Nullable MailListView sourceMailsView);

    void addEmailsListToLayout();

    void updateViews();

    void openMailThreadWindow(@NotNull MailThread2 email);

    void openMailThreadWindowInMode(@NotNull MailThread2 email, @NotNull EmailView.DisplayMode displayMode);

    void deleteTaskList(@NotNull GTasksList list);

    void layoutViewAdded(@NotNull String newLayout);

    void showDateInCurrentView(@Nullable Date date);

    void selectMailFolder(@NotNull MailLabel folder);

    void syncManually();

    void multiselectEvent(@NotNull SimpleEvent selectedEvent);

    void showSettings(@NotNull SettingsType which);

    // The names the views call these actions by.

    default void openEvent(SimpleEvent event, boolean replaceExisting) {
        // The flag is inverted on the way through: openEvent(e, true) passes addToSelection false,
        // and openEvent(e, false) passes true.
        selectOrAddEvent(event, !replaceExisting);
    }

    default void openEventDetails(Event event) {
        editEvent(event);
    }

    /**
     * refreshAll, refreshViews and refresh all end in updateViews, so changing updateViews changes
     * all three.
     */
    default void refreshAll() {
        updateViews();
    }

    default void goToDate(Date date) {
        showDateInCurrentView(date);
    }

    default void copyEvent(SimpleEvent event) {
        multiselectEvent(event);
    }

    default void openContact(ContactDetails contactDetails) {
        editContact(contactDetails);
    }

    default void showCalendar(Calendar calendar) {
        createCalendar(calendar);
    }

    default void toggleSidebar() {
        dismissNotifications();
    }

    default void openSettings(SettingsType settingType) {
        showSettings(settingType);
    }

    default void undo() {
        bringToFront();
    }

    default void redraw() {
        uploadChanges();
    }

    default void setTaskListDate(GTasksList list, Date date) {
        newTask(list, date);
    }

    default void openTask(GTasksTask task) {
        deleteTask(task);
    }

    default void navigateToDate(Date date, boolean ensureSized) {
        showDate(date, ensureSized);
    }

    default void printView() {
        showTasksView();
    }

    default void navigateBy(Date date, boolean calendarSearch) {
        jumpToDate(date, calendarSearch);
    }

    default void startSync(boolean showErrors, SyncType syncType) {
        syncAll(showErrors, syncType);
    }

    default void switchView(Date date, ViewType viewType) {
        showDateInView(date, viewType);
    }

    default void showToday() {
        showPrevious();
    }

    default void refreshCalendars() {
        showNext();
    }

    default ObjectProperty<Date> selectedDateProperty() {
        return currentDateProperty();
    }

    default ChangeNotifier2 getViewModel() {
        return selectedMailNotifier();
    }

    default ChangeNotifier2 getFilterModel() {
        return mailListNotifier();
    }

    default void updateMenus() {
        updateVisibleDays();
    }

    default DateListHolder getMainView() {
        return visibleDays();
    }

    default void sync(boolean showErrors, SyncType syncType) {
        syncAll(showErrors, syncType);
    }

    default void refreshViews() {
        updateViews();
    }

    default void refresh() {
        updateViews();
    }

    default ObjectProperty<Date> selectedDayProperty() {
        return currentDateProperty();
    }

    default void setSelectedEvent(SimpleEvent event) {
        selectEvent(event);
    }

    default void setEditedEvent(Event event) {
        editEvent(event);
    }

    default void updateDateDisplay() {
        updateVisibleDays();
    }

    default SimpleObjectProperty<Color> weekTodayColorProperty() {
        return startColorProperty();
    }

    default SimpleObjectProperty<Color> monthTodayColorProperty() {
        return endColorProperty();
    }

    default SimpleObjectProperty<Color> weekHeadlineColorProperty() {
        return textColorProperty();
    }

    default SimpleObjectProperty<Color> monthDateColorProperty() {
        return secondaryTextColorProperty();
    }

    default SimpleObjectProperty<Color> getTodayFontColorWeek() {
        return startColorProperty();
    }

    default SimpleObjectProperty<Color> getDateFontColorWeek() {
        return textColorProperty();
    }

    /** A view was scrolled: the days it shows changed. */
    default void onScrollPositionChanged() {
        updateVisibleDays();
    }

    /** Unsubscribes the public holiday calendar of the URL. */
    void removeHolidayCalendar(@Nullable String url);

    /** Asks the licence server again for the state of the licence (after a licence was imported). */
    void refreshLicense();
}
