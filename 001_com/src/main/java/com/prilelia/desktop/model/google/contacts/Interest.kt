/*
 * Pairs one nullable string value with its FieldMetadata, both starting as null.
 */
package com.prilelia.desktop.model.google.contacts

public class Interest {
    public var metadata: FieldMetadata? = null
    public var value: String? = null
}
