/*
 * Sort key that orders spans longest first by negating end minus start.
 */
package com.prilelia.desktop.foundation

object SpanLengthKey: (StyledSpan) -> Comparable<*> {
    override fun invoke(styledSpan: StyledSpan): Comparable<*> {
        return -(styledSpan.end - styledSpan.start)
    }
}
