package com.prilelia.desktop.view

import com.prilelia.desktop.view.contacts.ContactDetails
import javafx.collections.ObservableList

/**
 * A request of an autocompletion: the text the user typed and the list of suggestions shown for it.
 */
class SearchRequest<T>(private val query: String, private val results: ObservableList<T>) : SuggestionParameter<ContactDetails> {

    fun query(): String = query

    fun results(): ObservableList<T> = results
}
