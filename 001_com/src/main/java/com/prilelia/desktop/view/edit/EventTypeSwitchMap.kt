/*
 * Builds two lookup tables, one for visibility types and one for transparency types. Each table is
 * indexed by a constant's ordinal and holds a small case number: 1 to 4 for visibility, 1 to 3 for
 * transparency, and 0 for any ordinal left unassigned. Both tables are filled once, when the
 * companion is first loaded, and are exposed as plain static fields. Callers read
 * mapping[value.ordinal] and branch on the number.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.model.db.SimpleEvent

/**
 * Maps visibility and transparency types to switch indices.
 */
class EventTypeSwitchMap {

    companion object {

        // constants missing from the loaded model version are skipped
        @JvmField
        val `$SwitchMap$com$prilelia$desktop$model$db$SimpleEvent$VisibilityType`: IntArray =
            IntArray(SimpleEvent.VisibilityType.values().size).also { mapping ->
                try {
                    // The case number follows the order of these assignments, not the enum's
                    // declaration order: if PRIVATE had ordinal 0, mapping[0] would become 2.
                    mapping[SimpleEvent.VisibilityType.PUBLIC.ordinal] = 1
                } catch (e: NoSuchFieldError) {
                }
                try {
                    mapping[SimpleEvent.VisibilityType.PRIVATE.ordinal] = 2
                } catch (e: NoSuchFieldError) {
                }
                try {
                    mapping[SimpleEvent.VisibilityType.CONFIDENTIAL.ordinal] = 3
                } catch (e: NoSuchFieldError) {
                }
                try {
                    mapping[SimpleEvent.VisibilityType.PERSONAL.ordinal] = 4
                } catch (e: NoSuchFieldError) {
                }
            }

        /**
         * The array is sized from the enum's current constant count, so every ordinal is in range.
         * Any constant not assigned below reads as 0.
         */
        @JvmField
        val `$SwitchMap$com$prilelia$desktop$model$db$SimpleEvent$TransparencyType`: IntArray =
            IntArray(SimpleEvent.TransparencyType.values().size).also { mapping ->
                try {
                    mapping[SimpleEvent.TransparencyType.TRANSPARENT.ordinal] = 1
                } catch (e: NoSuchFieldError) {
                }
                try {
                    mapping[SimpleEvent.TransparencyType.TENTATIVE.ordinal] = 2
                } catch (e: NoSuchFieldError) {
                }
                try {
                    mapping[SimpleEvent.TransparencyType.OUTLOOK_AWAY.ordinal] = 3
                } catch (e: NoSuchFieldError) {
                }
            }

    }

}
