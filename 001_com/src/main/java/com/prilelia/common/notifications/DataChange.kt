package com.prilelia.common.notifications

/**
 * A change of the calendar data that listeners are told about.
 */
interface DataChange
