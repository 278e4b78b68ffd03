/*
 * Holds one nickname string with its type string and FieldMetadata.
 */
package com.prilelia.desktop.model.google.contacts

public class Nickname {
    public var metadata: FieldMetadata? = null
    public var value: String? = null
    public var type: String? = null
}
