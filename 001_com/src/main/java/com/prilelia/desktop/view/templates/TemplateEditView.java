/*
 * Edits a template through the event form. On save it moves the form state into the template,
 * persists it, and then closes.
 */
package com.prilelia.desktop.view.templates;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.TemplateEvent;
import com.prilelia.desktop.persistency.TemplatesManager;
import com.prilelia.desktop.view.edit.EditView;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

/**
 * An edit view for templates. On save, the settings of the edited event are copied into the
 * {@link TemplateEvent}, which is then stored with {@link TemplatesManager#saveOrder(com.prilelia.desktop.model.db.TemplateOrder)}.
 */
public class TemplateEditView extends EditView {

    private TemplateEvent templateEvent;

    public TemplateEditView(Event event, TemplateEvent templateEvent, LayoutContext settings, Runnable closeCallback) {
        super(event, settings, closeCallback);
        this.templateEvent = templateEvent;
        // The properties are unbound first because JavaFX throws when a bound property is set
        // directly.
        getButtonInsertTemplate().visibleProperty().unbind();
        getButtonInsertTemplate().managedProperty().unbind();
        getButtonInsertTemplate().setVisible(false);
    }

    @Override
    public void onSave() {
        // Without dates, nothing is saved and the view stays open.
        if (!hasDates()) {
            return;
        }
        unregisterListeners();
        super.copyFormIntoEvent(event);
        // Reminders are cleared so that the event holds only those written back from the form by
        // saveReminders.
        event.removeAllReminders();
        saveReminders();
        saveAttendees();

        // Copy over the reminders and attendees manually
        templateEvent.copyRemindersToThisTemplate(event, new ConvertTranslations(), layoutContext.database);
        templateEvent.copyAttendeesToThisTemplate(event, new ConvertTranslations(), layoutContext.database);

        // Runs after the reminder and attendee copies; the template is then persisted and the view
        // closed.
        templateEvent.readFromEvent(event);
        TemplatesManager.getInstance().saveOrder(templateEvent);
        if (closeCallback != null) {
            closeCallback.run();
        }
    }

    @Override
    public void onCancel() {
        // Cancel discards the form; it only removes the listeners and closes the view.
        unregisterListeners();
        if (closeCallback != null) {
            closeCallback.run();
        }
    }
}
