/*
 * Keeps the keywords and their actions in memory, read from the database on first use of the
 * object, with keywords ordered by sortOrder. forEachMatch tests each keyword against an event and
 * hands the matching actions of one type to a callback. The change methods write to the database
 * first and then update the in-memory lists.
 */
package com.prilelia.desktop.model.db

import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.ObservableEntityList
import org.apache.commons.lang.StringUtils

/**
 * The keywords with their actions (color, icon, hide), loaded once from the database.
 */
object KeywordRegistry {

    private val keywords = ObservableEntityList<Keyword>().apply {
        addAll(Database.getInstance().selectWhere(Keyword::class.java, "1=1 ORDER BY sortOrder", null))
    }

    private val actions = ArrayList<KeywordAction>(Database.getInstance().selectWhere(KeywordAction::class.java, "1=1", null))

    @JvmStatic
    fun hasKeywords(): Boolean = keywords.isNotEmpty()

    fun getKeywords(): ObservableEntityList<Keyword> = keywords

    /**
     * Calls the callback for each action of the given type of each keyword the event matches.
     */
    fun forEachMatch(actionType: Int, event: SimpleEvent, callback: (Keyword, KeywordAction) -> Unit) {
        // Iterates over a copy, so a callback or another caller that adds or removes keywords does
        // not disturb the loop.
        for (keyword in ArrayList(keywords)) {
            if (!matches(keyword, event)) continue
            for (action in getActions(keyword)) {
                if (action.type == actionType) {
                    callback(keyword, action)
                }
            }
        }
    }

    private fun matches(keyword: Keyword, event: SimpleEvent): Boolean {
        val name = keyword.name
        if (StringUtils.isBlank(name)) return false
        val calendars = keyword.filteredFkCalendars
        // An empty calendar filter means every calendar; otherwise the event's calendar must be in
        // it.
        if (calendars.isNotEmpty() && !calendars.contains(event.fkCalendar)) return false
        // The name is searched case-insensitively in each enabled field, e.g. "gym" matches the
        // title "Evening GYM"; a null field does not match.
        return keyword.isSearchTitle && StringUtils.containsIgnoreCase(event.title, name)
                || keyword.isSearchLocation && StringUtils.containsIgnoreCase(event.location, name)
                || keyword.isSearchDescription && StringUtils.containsIgnoreCase(event.comment, name)
    }

    fun getActions(keyword: Keyword): List<KeywordAction> = synchronized(actions) {
        // Filters under the lock that saveAction and deleteAction take, and returns a new list.
        actions.filter { it.fkKeyword == keyword.pk }
    }

    fun addKeyword(keyword: Keyword) {
        // Saving first gives the keyword its generated pk, which its actions are later matched on
        // through fkKeyword.
        Database.getInstance().save(keyword)
        keywords.add(keyword)
    }

    fun refreshKeyword(keyword: Keyword) {
        Database.getInstance().save(keyword)
        keywords.notifyUpdated(keyword)
    }

    fun removeKeyword(keyword: Keyword) {
        for (action in getActions(keyword)) {
            deleteAction(action)
        }
        Database.getInstance().deleteEntity(keyword)
        keywords.remove(keyword)
    }

    fun saveAction(action: KeywordAction) {
        Database.getInstance().save(action)
        synchronized(actions) {
            // The contains check keeps a re-saved action from being listed twice.
            if (!actions.contains(action)) actions.add(action)
        }
    }

    fun deleteAction(action: KeywordAction) {
        Database.getInstance().deleteEntity(action)
        synchronized(actions) {
            actions.remove(action)
        }
    }
}
