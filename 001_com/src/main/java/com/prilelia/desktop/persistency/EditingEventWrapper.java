package com.prilelia.desktop.persistency;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.model.EditingEvent;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.view.edit.EventTimeListener;

import java.util.Date;

import javax.annotation.Nonnull;

/**
 * Etat en cours d'une edition. Agrege un EditingEvent et sa vue.
 * @see EditingEvent
 */
public final class EditingEventWrapper {

    public EditingEvent editingEvent;

    /** Vue en charge de l'evenement en cours */
    public EventTimeListener editor;


    /**
     * Cree un objet de travail pour l'edition de l'evenement.
     * Note: On travaille sur une copie.
     * @param event evenement à modifier, jamais null
     * @param store stockage
     * @param originalEventStartTime heure de debut d'origine, jamais null
     * @param editor vue en charge de l'edition, jamais nulle
     */
    public EditingEventWrapper(@Nonnull Event event, @Nonnull CalendarDataManager store, @Nonnull Date originalEventStartTime,
           @Nonnull EventTimeListener editor) {
        this.editor = editor;

        // conversion -----------------------
        EditingEvent editingEvent = new EditingEvent();
        {
            //copy essentials
             EditingEvent.eventCopyDetailsIntoEvent(event, new ConvertTranslations(), store, false, editingEvent);
            // The key fields are set explicitly next to the detail copy, so the working copy keeps
            // the source event's pk, android id and original-event link.
            editingEvent.setPk(event.getPk());
            editingEvent.set_androidId(event.get_androidId());
            editingEvent.setFkOrigEvent(event.getFkOrigEvent());

            // set the original start time
            editingEvent.originalEventStartTime = originalEventStartTime;

            // set the wrapper link to the copy
            editingEvent.editableEvent = this;
        }
        // The copy holds a back link to this wrapper, so code that has only the EditingEvent can
        // reach the editor and the original start time.
        this.editingEvent = editingEvent;
    }

}
