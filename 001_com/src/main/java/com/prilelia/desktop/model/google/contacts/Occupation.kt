/*
 * Holds one occupation string with FieldMetadata; both default to null.
 */
package com.prilelia.desktop.model.google.contacts

public class Occupation {
    public var metadata: FieldMetadata? = null
    public var value: String? = null
}
