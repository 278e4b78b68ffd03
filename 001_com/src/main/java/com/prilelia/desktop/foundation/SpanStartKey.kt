/*
 * Sort key that orders spans by start offset, ascending.
 */
package com.prilelia.desktop.foundation

object SpanStartKey: (StyledSpan) -> Comparable<*> {
    override fun invoke(styledSpan: StyledSpan): Comparable<*> {
        return styledSpan.start
    }
}
