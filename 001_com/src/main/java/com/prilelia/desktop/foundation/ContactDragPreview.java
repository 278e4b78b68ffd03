/*
 * Drag preview for one or more contacts that fills a dropped event or task from their details.
 * Both hooks walk the contacts in list order. Each contact adds its display name to the title,
 * then its postal addresses with line breaks turned into commas, then one labelled line per phone
 * number and per email, and finally a closing [Linked Name:…] line. Labels come from the given
 * resource bundle; isAllDay and the image play no part in the text.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.ContactEmail;
import com.prilelia.desktop.model.db.ContactPhoneNumber;
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.view.contacts.ContactDetails;

import java.util.List;
import java.util.ResourceBundle;

import javafx.geometry.Dimension2D;
import javafx.scene.image.Image;

final public class ContactDragPreview extends DragPreview {
    final private Image image;
    public List<ContactDetails> contacts;

    public ContactDragPreview(List<ContactDetails> contacts, Image image) {
        this.contacts = contacts;
        this.image = image;
    }

    @Override
    public final void applyToEvent(Event event, ResourceBundle dateFormatResource, boolean isAllDay) {
        // Only the title is reset; location and comment keep whatever the event already holds and
        // are appended to.
        event.setTitle("");

        for (ContactDetails details : contacts) {
            event.setTitle(DialogUtils.joinText(event.getTitle(), details.getContact().displayName));

            // Lists that may be null go through Utils.nullToEmpty before the loop. Each multi-line
            // address becomes a single line, e.g. "1 Main St\nTown" becomes "1 Main St, Town".
            for (ContactStructuredPostalAddress address : Utils.nullToEmpty(details.getPostalAddresses())) {
                event.setLocation(DialogUtils.joinText(event.getLocation(), address.formattedAddress.replaceAll("\n", ", ")));
            }

            for (ContactPhoneNumber phoneNumber : Utils.nullToEmpty(details.getPhoneNumbers())) {
                event.setComment(DialogUtils.appendLine(event.getComment(), phoneNumber.getRelLabel(dateFormatResource) + ": " + phoneNumber.text));
            }

            for (ContactEmail email : Utils.nullToEmpty(details.getEmails())) {
                event.setComment(DialogUtils.appendLine(event.getComment(), email.getRelLabel(dateFormatResource) + ": " + email.address));
            }

            // The marker line is written once per contact, after that contact's phone and email
            // lines.
            event.setComment(DialogUtils.appendLine(event.getComment(), "[Linked Name:" + details.getContact().displayName + "]"));
        }
    }

    @Override
    public final void applyToTask(GTasksTask task, ResourceBundle dateFormatResource) {
        task.setName("");

        for (ContactDetails details : contacts) {
            task.setName(DialogUtils.joinText(task.getTitle(), details.getContact().displayName));

            for (ContactStructuredPostalAddress address : Utils.nullToEmpty(details.getPostalAddresses())) {
                // A task has no location, so addresses go into the note as well, joined with
                // joinText, while phones, emails and the marker use appendLine as in applyToEvent.
                task.setNote(DialogUtils.joinText(task.getNote(), address.formattedAddress.replaceAll("\n", ", ")));
            }

            for (ContactPhoneNumber phoneNumber : Utils.nullToEmpty(details.getPhoneNumbers())) {
                task.setNote(DialogUtils.appendLine(task.getNote(), phoneNumber.getRelLabel(dateFormatResource) + ": " + phoneNumber.text));
            }

            for (ContactEmail email : Utils.nullToEmpty(details.getEmails())) {
                task.setNote(DialogUtils.appendLine(task.getNote(), email.getRelLabel(dateFormatResource) + ": " + email.address));
            }

            task.setNote(DialogUtils.appendLine(task.getNote(), "[Linked Name:" + details.getContact().displayName + "]"));
        }
    }

    @Override
    public final Dimension2D getPreviewSize() {
        return new Dimension2D(image.getWidth(), image.getHeight());
    }
}
