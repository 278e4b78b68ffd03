package com.prilelia.desktop.view

/**
 * A request for suggestions found among items of type T (e.g. the contacts searched for an autocompletion).
 */
interface SuggestionParameter<T>
