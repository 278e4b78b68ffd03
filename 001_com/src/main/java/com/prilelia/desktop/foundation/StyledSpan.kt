/*
 * Immutable pairing of a TextStyler with start and end offsets.
 */
package com.prilelia.desktop.foundation

class StyledSpan(val span: TextStyler, val start: Int, val end: Int)
