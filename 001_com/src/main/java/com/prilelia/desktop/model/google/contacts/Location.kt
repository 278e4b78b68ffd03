/*
 * Holds a free-text value and type plus optional building, floor, floor-section and desk fields;
 * current stays null until set, not false.
 */
package com.prilelia.desktop.model.google.contacts

public class Location {
    public var metadata: FieldMetadata? = null
    public var value: String? = null
    public var type: String? = null
    public var current: Boolean? = null
    public var buildingId: String? = null
    public var floor: String? = null
    public var floorSection: String? = null
    public var deskCode: String? = null
}
