/*
 * Holds a keyword value with raw and formatted type strings, all initially null.
 */
package com.prilelia.desktop.model.google.contacts

public class MiscKeyword {
    public var metadata: FieldMetadata? = null
    public var value: String? = null
    public var type: String? = null
    public var formattedType: String? = null
}
