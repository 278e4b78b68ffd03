package com.prilelia.desktop.foundation.mails

/**
 * Priority of an e-mail; the ordinal is the value of the X-Priority header (0: not set).
 */
enum class EmailPriority {
    DEFAULT, PRIO_1, PRIO_2, PRIO_3, PRIO_4, PRIO_5
}
