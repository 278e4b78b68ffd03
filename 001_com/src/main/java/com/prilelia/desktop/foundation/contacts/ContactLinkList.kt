/*
 * Turns the stored list of contact names into contact data or clickable views. Each name is looked
 * up through ContactManager, using remote sources only if necessary, and a name may yield several
 * contacts or none. Views for found contacts open a detail popover on click. A single popOver
 * field holds that popover, so at most one attached popover is shown at a time.
 */
package com.prilelia.desktop.foundation.contacts

import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.MissingContact
import com.prilelia.desktop.network.contacts.ContactDatabaseObjectsCache
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.view.contacts.ContactDetails
import com.prilelia.desktop.view.contacts.ContactDetailsView
import com.prilelia.desktop.view.contacts.ContactView
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent
import org.controlsfx.control.PopOver

class ContactLinkList : EscapedItemList<ContactView>() {
    override fun getLabel(): String {
        return "Linked Name"
    }

    /**
     * Every name yields at least one entry: its matches, or one MissingContact placeholder. For
     * example, names A (two matches) and B (none) give three entries.
     */
    fun resolveContacts(): List<ContactDetails> {
        val viewList: MutableList<ContactDetails> = ArrayList()
        for (contactName in items) {
            val contacts = ContactManager.getInstance()!!.searchContacts(
                contactName,
                ContactDatabaseObjectsCache.IncludeRemoteSources.ONLY_IF_NECESSARY
            )
            viewList.addAll(contacts)
            if (contacts.size == 0) {
                val missingContact = MissingContact(contactName)
                viewList.add(ContactDetails(missingContact))
            }
        }
        return viewList
    }

    fun createContactViews(layoutContext: LayoutContext): List<ContactView> {
        val viewList: MutableList<ContactView> = ArrayList()
        for (contactName in items) {
            val contacts = ContactManager.getInstance()!!.searchContacts(
                contactName,
                ContactDatabaseObjectsCache.IncludeRemoteSources.ONLY_IF_NECESSARY
            )
            if (contacts.size > 0) {
                for (contactDetails in contacts) {
                    val contactView = ContactView(contactDetails.contact, layoutContext.bundle)
                    // Each view captures itself and the context, so a click opens details for that
                    // exact contact.
                    contactView.onMouseClicked = EventHandler<MouseEvent?> {
                        showContactDetails(
                            contactView,
                            layoutContext
                        )
                    }
                    viewList.add(contactView)
                }
            } else {
                // Unmatched names get a view built from the name alone, and no click handler is
                // set here.
                val contactView = ContactView(
                    contactName,
                    layoutContext
                )
                viewList.add(contactView)
            }
        }
        return viewList
    }

    /**
     * Holds the popover shown last; it is replaced on each detail request rather than reused.
     */
    private var popOver = DialogUtils.createPopOver()
    fun showContactDetails(contactView: ContactView, layoutContext: LayoutContext) {
        val contact = contactView.contact
        if (contact != null) {
            // Detached popovers stay open, so several can remain visible. An attached one is
            // hidden before the new popover appears.
            if (!popOver.isDetached) {
                popOver.hide()
            }
            popOver = DialogUtils.createPopOver()
            popOver.arrowLocation = PopOver.ArrowLocation.RIGHT_CENTER
            popOver.setContentNode(
                ContactDetailsView(
                    contact,
                    layoutContext
                )
            )
            popOver.show(contactView)
        } else {
            // Views without a contact fall back to starting an email to the view's address.
            Browser.createEmail(contactView.email, layoutContext)
        }
    }
}
