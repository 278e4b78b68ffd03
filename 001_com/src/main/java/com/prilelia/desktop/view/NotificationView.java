package com.prilelia.desktop.view;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.NotificationItem;
import com.prilelia.desktop.model.TaskItem;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.agenda.AgendaViewTextEventView;
import com.prilelia.desktop.view.custom.BaseControlVBox;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.prilelia.desktop.view.tasks.UnindentedTaskListEntry;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.event.ActionEvent;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * An embeddable representation of a reminder from the reminder list.
 *
 */
public class NotificationView extends BaseControlVBox {

    /**
     * The corresponding event.
     */
    private Event calendarEvent = null;

    /**
     * The corresponding task.
     */
    private TaskItem task = null;

    /**
     * Buttons for dismiss and snooze?
     */
    public HBox hBoxButtons;

    /**
     * The container for the views.
     */
    public Pane anchorPane;

    /**
     * The embedded view for the event or task.
     */
    public Pane anchorPaneEvent;

    /**
     * The corresponding entry item, for snoozes.
     */
    private NotificationItem entry;

    /**
     * The CalendarDataManager.
     */
    private CalendarDataManager repository;

    /**
     * The {@link CalendarActionsManager}.
     */
    private CalendarActionsManager actionsManager;

    private ResourceBundle resourceBundle;

    private boolean compact;

    private LayoutContext layoutContext;

    /**
     * Kept as a field because the font properties only hold it through a WeakChangeListener;
     * without this strong reference the listener could be collected and font changes would stop
     * arriving.
     */
    private ChangeListener<Font> fontListener = new NotificationFontListener(this);

    private ObjectProperty<Font> titleFont;
    private ObjectProperty<Font> descriptionFont;

    /**
     * The constructor.
     *
     * @param entry         The reminder.
     * @param repository    The CalendarDataManager.
     * @param actionsManager The {@link CalendarActionsManager}.
     * @param resourceBundle     The resource bundle.
     * @param showButtons      Show the Snooze and Dismiss buttons?
     * @param context The layout context.
     */
    public NotificationView(NotificationItem entry, CalendarDataManager repository, CalendarActionsManager actionsManager, ResourceBundle resourceBundle, boolean showButtons, boolean compact, LayoutContext context) {
        super(resourceBundle);
        this.entry = entry;
        this.repository = repository;
        this.actionsManager = actionsManager;
        this.resourceBundle = resourceBundle;
        this.compact = compact;
        this.layoutContext = context;

        // hBoxButtons is not assigned here, so it must already be set when super returns. Clearing
        // managed as well as visible keeps hidden buttons from taking layout space.
        hBoxButtons.setManaged(showButtons);
        hBoxButtons.setVisible(showButtons);

        // If getEventByUrl throws, the task lookup is skipped too. Both fields then stay null and
        // buildView falls back to the title label.
        try {
            calendarEvent = repository.getEventByUrl(entry.intentPk);
            task = repository.getNetworkService().findTaskByIntentPk(entry.intentPk);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Populates the internal container with the event or task view.
     *
     * @return The view.
     */
    public NotificationView buildView() {
        // Precedence is event first, then task, then the plain title of the entry.
        if (calendarEvent != null) {
            final Date now = repository.getNow();

            final Font titleFont = PropertyUtils.getFontProperty("rempoptitle", "12:0");

            // Stays null when no "rempopdescription" property exists, and is passed as null into
            // DescriptionStyle.
            Font descriptionFont = null;
            if (PropertyUtils.hasProperty("rempopdescription")) {
                descriptionFont = PropertyUtils.getFontProperty("rempopdescription", "14:0");
            }

            Utils.addChild(anchorPaneEvent, new AgendaViewTextEventView(calendarEvent, repository, actionsManager, now, repository.addDays(1, now), compact, titleFont, resourceBundle, Color.WHITE, true, true, new DescriptionStyle(0, descriptionFont, null), layoutContext));

            // Guarded so repeated buildView calls register the font listeners only once. The fonts
            // passed to the event view above are values read at this moment.
            if (this.titleFont == null) {
                this.titleFont = PropertyUtils.fontPreference("rempoptitle", "12:0");
                this.titleFont.addListener(new WeakChangeListener<>(fontListener));

                this.descriptionFont = PropertyUtils.fontPreference("rempopdescription", "14:0");
                this.descriptionFont.addListener(new WeakChangeListener<>(fontListener));
            }
        }
        else if (task != null) {
            // The task entry gets a fresh LayoutContext rather than the one given to this view.
            Utils.addChild(anchorPaneEvent, new UnindentedTaskListEntry(task, new LayoutContext(resourceBundle, repository, actionsManager)));
        }
        else {
            // Requires entry.title to be non-null.
            Utils.addChild(anchorPaneEvent, new Label(entry.title.toString()));
        }
        return this;
    }

    @Override
    public final String getXMLFilename() {
        return "/com/prilelia/desktop/controller/notificationview.fxml";
    }

    /**
     * The action when the "Dismiss" button is clicked.
     * @param actionEvent The action event.
     */
    public void onDismiss(ActionEvent actionEvent) {
        repository.notificationsManager.addReminder(entry, new ConvertTranslations());
    }

    /**
     * The action for the "Snooze" button.
     * @param actionEvent The action event.
     */
    public void onSnooze(ActionEvent actionEvent) {
        // Only works while this view is in a scene; getScene() returns null otherwise and this
        // throws.
        SnoozeController.show(Collections.singletonList(entry), repository, actionsManager, resourceBundle, anchorPaneEvent.getScene().getWindow(), null, layoutContext);
    }
}
