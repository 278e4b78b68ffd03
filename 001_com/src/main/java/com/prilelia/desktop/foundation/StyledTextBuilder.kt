/*
 * Gathers text in buffer and, separately, a list of styler spans over start and end offsets;
 * append returns the StringBuilder.
 */
package com.prilelia.desktop.foundation

class StyledTextBuilder {

    // Text and spans to apply it to
    val buffer = StringBuilder()
    val spans = ArrayList<StyledSpan>()

    fun append(text: String) = buffer.append(text)

    fun endsWithText(text: String) = buffer.endsWith(text)

    fun addSpan(span: TextStyler, start: Int, end: Int) {
        spans += StyledSpan(span, start, end)
    }

}
