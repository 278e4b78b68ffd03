/*
 * Adds per-account label lookups on top of an EntityCache of MailLabel, delegating all EntityCache
 * members to the wrapped cache. Each lookup calls getSortedLabels, which builds a new view of the
 * shared items list filtered to one account and sorted by name. getOrCreateLabel normalises a
 * folder name and looks for a matching label in that view, creating and saving one only when
 * asked.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailLabel.LabelType
import com.prilelia.desktop.persistency.EntityCache
import javafx.collections.ObservableList
import javafx.collections.transformation.FilteredList
import javafx.collections.transformation.SortedList
import org.apache.commons.lang.StringUtils

/**
 * Offers functionality over and above the EntityCache for [MailLabel] objects.
 */
class MailLabelCache(private val mailObjectsCache: EntityCache<MailLabel>) : EntityCache<MailLabel> by mailObjectsCache {

    fun findLabelById(pk: Int) = mailObjectsCache.getByPk(pk)

    fun addLabel(label: MailLabel) = mailObjectsCache.save(label)

    /**
     * The returned view stays live over items. The lock covers only building it, not later reads
     * through the view.
     */
    fun getSortedLabels(accountId: Int): ObservableList<MailLabel> {
        synchronized(items) {
            return SortedList(
                FilteredList(items) { label -> label.fkMailAccount == accountId },
                LabelNameComparator()
            )
        }
    }

    fun getLabelsByIds(labelIds: Collection<String>, accountId: Int): List<MailLabel> {
        val keyCache = getSortedLabels(accountId).associateBy { it.label }
        // The !! throws if any id has no label in this account. When two labels share an id,
        // associateBy keeps the later one in name order.
        return labelIds.map { keyCache[it]!! }
    }

    fun getOrCreateLabel(pk: Int, foldername: String, personal: Boolean = false, system: Boolean? = false): MailLabel? {
        if (foldername === draftsKey) {
            // Attributes are split on single spaces and must contain the exact token \Drafts.
            return getSortedLabels(pk).firstOrNull { it.attributes?.split(" ")?.contains("\\Drafts") == true }
        }
        if (foldername === sentKey) {
            return getSortedLabels(pk).firstOrNull { it.attributes?.split(" ")?.contains("\\Sent") == true }
        }

        var system = system
        var foldername = foldername
        // A leading backslash marks a system name, so "\\Sent" becomes "Sent" with system true.
        // Then "Inbox" becomes "INBOX" as a non-system label, and "Draft" becomes "Drafts".
        if (foldername.startsWith("\\")) {
            foldername = foldername.substring(1)
            system = true
        }
        if (system == true && foldername == "Inbox") {
            system = false
            foldername = "INBOX"
        } else if (system == true && foldername == "Draft") {
            foldername = "Drafts"
        }


        // A null system leaves type null, which the name match below treats as any type.
        val type = system?.let { if (it) LabelType.SYSTEM else LabelType.USER }
        synchronized (this) {
            val ret =
                    if (system == true)
                        // System folders are first matched by attribute flag, for example "Drafts"
                        // looks for the token \Drafts.
                        getSortedLabels(pk).firstOrNull { it.attributes?.split(" ")?.contains("\\" + foldername) == true }
                    else
                        null
            // The fallback matches the label id ignoring case, and also requires the type name
            // when a type is set. Only when personal is true is a label created, using the folder
            // name as both id and name, and saved via addLabel.
            return ret ?: getSortedLabels(pk).firstOrNull {
                (StringUtils.equalsIgnoreCase(it.label, foldername)
                        && (type == null || it.type.equals(type.typename)))
            } ?: if (personal) {
                val label = MailLabel(
                        pk,
                        foldername,
                        foldername,
                        type
                )
                addLabel(label)
                label
            } else null
        }
    }

    companion object {
        // Marker instances compared by identity to look up the drafts and sent folders by their attributes
        val draftsKey = String()
        val sentKey = String()
    }
}
