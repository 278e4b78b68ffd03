/*
 * Holds an HTML text and a start offset, which is stored as a String.
 */
package com.prilelia.desktop.view.mails

class HtmlFragment(
    val htmlText: String,
    val startOffset: String
)
