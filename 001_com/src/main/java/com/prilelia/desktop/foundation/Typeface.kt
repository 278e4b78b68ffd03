package com.prilelia.desktop.foundation

/**
 * Font emphasis of a text span.
 */
enum class Typeface {
    /**
     * Each constant names one emphasis; none combines both.
     */
    BOLD,
    ITALIC
}
