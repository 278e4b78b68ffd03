/*
 * Builds a table once, when the companion is first loaded. It is indexed by MeetingResponseType
 * ordinal and gives Accept 1, Tentative 2 and Decline 3.
 */
package com.prilelia.desktop.view.edit

import microsoft.exchange.webservices.data.core.enumeration.property.MeetingResponseType

/**
 * Maps meeting response types to switch indices.
 */
class MeetingResponseSwitchMap {

    companion object {

        // constants missing from the loaded library version are skipped
        @JvmField
        val `$SwitchMap$microsoft$exchange$webservices$data$core$enumeration$property$MeetingResponseType`: IntArray =
            IntArray(MeetingResponseType.values().size).also { mapping ->
                try {
                    // Every other response type keeps 0, so code that reads mapping[type.ordinal]
                    // must treat 0 as its default branch.
                    mapping[MeetingResponseType.Accept.ordinal] = 1
                } catch (e: NoSuchFieldError) {
                }
                try {
                    mapping[MeetingResponseType.Tentative.ordinal] = 2
                } catch (e: NoSuchFieldError) {
                }
                try {
                    mapping[MeetingResponseType.Decline.ordinal] = 3
                } catch (e: NoSuchFieldError) {
                }
            }

    }

}
