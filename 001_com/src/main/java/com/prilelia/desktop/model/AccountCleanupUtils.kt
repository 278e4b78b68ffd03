/*
 * Deletes an account's data from the database and from in-memory lists, and holds shared executors
 * plus small JavaFX and collection helpers. clearAccountData removes the account's own rows and
 * its list entry, then calls clearOrphanedData. That method deletes event and contact detail rows
 * whose parent row is gone, and drops cached groups and contacts of accounts missing from the
 * AccountManager list.
 */
package com.prilelia.desktop.model

import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Account.AccountType
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.Attachment
import com.prilelia.desktop.model.db.Attendee
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.ColorEntry
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.db.ContactEvent
import com.prilelia.desktop.model.db.ContactIM
import com.prilelia.desktop.model.db.ContactImage
import com.prilelia.desktop.model.db.ContactInGroup
import com.prilelia.desktop.model.db.ContactOrganization
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.model.db.ContactUserDefinedField
import com.prilelia.desktop.model.db.ContactXML
import com.prilelia.desktop.model.db.CustomerNotification
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.Note
import com.prilelia.desktop.model.db.NoteBook
import com.prilelia.desktop.model.db.ParsedRecurrence
import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.persistency.Database
import java.util.Collections
import java.util.ResourceBundle
import java.util.concurrent.Executors
import javafx.scene.Node
import javafx.scene.control.Tab
import javafx.scene.control.TabPane

object AccountCleanupUtils {

    /**
     * A single worker, so tasks submitted here run one after another in submission order.
     */
    @JvmField val singleThreadExecutor = Executors.newFixedThreadPool(1)!!
    /**
     * Up to four tasks submitted here run at the same time.
     */
    @JvmField val threadPool = Executors.newFixedThreadPool(4)!!


    @JvmStatic
    fun clearAccountData(account: Account, rb: ResourceBundle) {
        // Events are found through a subquery on Calendar, so this must run before the calendars
        // are deleted on the next line.
        Database.getInstance().deleteWhere("fkCalendar IN (SELECT pk FROM Calendar WHERE fkAccount="+account.pk+")", Event::class.java, null);
        Database.getInstance().deleteWhere("fkAccount="+account.pk, Calendar::class.java, null);
        Database.getInstance().deleteEntity(account)
        Database.getInstance().deleteWhere("fkAccount="+account.pk, ColorEntry::class.java, null);
        // Must come before clearOrphanedData, which treats accounts missing from this list as
        // removed when it prunes the caches.
        AccountManager.getInstance(rb).accounts.remove(account);

        // Runs after the event deletes above, so the attendees, reminders, recurrences,
        // attachments and notifications of those events count as orphaned.
        clearOrphanedData(rb);

        ContactManager.getInstance()!!.removeAccountContacts(account, rb);
        ContactManager.getInstance()!!.removeOrphanedData(rb);

        if (account.accountType == AccountType.EVERNOTE) {
            // Notes are found through NoteBook, so they are deleted before the notebooks.
            Database.getInstance().deleteWhere("fkNoteBook IN (SELECT pk FROM NoteBook WHERE fkAccount="+account.pk+")", Note::class.java, null);
            Database.getInstance().deleteWhere("fkAccount="+account.pk, NoteBook::class.java, null);
        }
    }

    @JvmStatic
    fun clearOrphanedData(rb: ResourceBundle) {
        // Zugehörige Daten entfernen?
        Database.getInstance().deleteWhere("fkEvent NOT IN (SELECT pk FROM Event)", Attendee::class.java, null);
        // Reminders with fkEvent 0 are kept; only those pointing at a missing non-zero event are
        // deleted.
        Database.getInstance().deleteWhere("fkEvent NOT IN (SELECT pk FROM Event) AND fkEvent != 0", Reminder::class.java, null);
        Database.getInstance().deleteWhere("fkEvent NOT IN (SELECT pk FROM Event)", ParsedRecurrence::class.java, null);
        Database.getInstance().deleteWhere("fkEvent NOT IN (SELECT pk FROM Event)", Attachment::class.java, null);
        Database.getInstance().deleteWhere("fkEvent NOT IN (SELECT pk FROM Event)", CustomerNotification::class.java, null);
        // Follows the ParsedRecurrence delete, so exceptions of recurrences removed just above are
        // deleted too.
        Database.getInstance().deleteWhere("fkParsedRecurrenceException NOT IN (SELECT pk FROM ParsedRecurrence)", ParsedRecurrenceException::class.java, null);

        // Alle Keys aller verbliebenen Accounts
        val accountPks = AccountManager.getInstance(rb).accounts.map { it.pk }.toSet();

        // Gecachte Gruppen und Kontakte entfernter Accounts verwerfen
        ContactManager.getInstance()!!.groupCache.items.filter { !accountPks.contains(it.fkAccount) && it.fkAccount > 0 }.forEach { ContactManager.getInstance()!!.groupCache.remove(it) };
        // Unlike the group filter above, there is no fkAccount > 0 test here, so every cached
        // contact whose fkAccount is not in the set is dropped.
        ContactManager.getInstance()!!.contactCache.contactDatabaseObjectsCache.items.removeIf { !accountPks.contains(it.fkAccount) };

        // Bereits entfernte Kontakte selektieren und Daten löschen
        Database.getInstance().deleteWhere("fkContact NOT IN (SELECT pk FROM Contact)", ContactEmail::class.java, null);
        Database.getInstance().deleteWhere("fkContact NOT IN (SELECT pk FROM Contact)", ContactUserDefinedField::class.java, null);
        Database.getInstance().deleteWhere("fkContact NOT IN (SELECT pk FROM Contact)", ContactEvent::class.java, null);
        Database.getInstance().deleteWhere("fkContact NOT IN (SELECT pk FROM Contact)", ContactIM::class.java, null);
        Database.getInstance().deleteWhere("fkContact NOT IN (SELECT pk FROM Contact)", ContactImage::class.java, null);
        Database.getInstance().deleteWhere("fkContact NOT IN (SELECT pk FROM Contact)", ContactInGroup::class.java, null);
        Database.getInstance().deleteWhere("fkContact NOT IN (SELECT pk FROM Contact)", ContactOrganization::class.java, null);
        Database.getInstance().deleteWhere("fkContact NOT IN (SELECT pk FROM Contact)", ContactPhoneNumber::class.java, null);
        Database.getInstance().deleteWhere("fkContact NOT IN (SELECT pk FROM Contact)", ContactStructuredPostalAddress::class.java, null);
        Database.getInstance().deleteWhere("fkContact NOT IN (SELECT pk FROM Contact)", ContactXML::class.java, null);

    }

    /**
     * Calling it initializes this object, which creates both executors at that point.
     */
    fun init() {
        // do nothing - trigger static init

    }

    /**
     * Collections.singletonList is immutable, so add, remove and set on the result throw
     * UnsupportedOperationException.
     */
    @JvmStatic fun <T> singletonOf(item: T): MutableList<T> {
        return Collections.singletonList(item);
    }

    /**
     * Walks up to the root and, at each TabPane ancestor, selects the tab whose content is
     * grandchild, so nested panes all switch. For the chain node2 → P1 → P2 → P3 → P4, P1 to P3
     * compare against node2 and P4 against P1. From the third level on, the content must therefore
     * sit three parents below the TabPane.
     */
    fun selectEnclosingTab(node2: Node) {
        var node = node2;
        var child = node2;
        var grandchild = node2;
        var parent = node.parent;
        while ( parent != null ) {
            if (parent is TabPane) {
                for (tab in parent.tabs) {
                    if (tab.content == grandchild) {
                        parent.selectionModel.select(tab)
                        break;
                    }
                }
            }
            grandchild = child;
            child = node;

            node = parent;
            parent = node.parent;
        }
    }

}
