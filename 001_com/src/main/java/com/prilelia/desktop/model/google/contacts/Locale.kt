/*
 * A separate type from java.util.Locale that holds one nullable string plus FieldMetadata.
 */
package com.prilelia.desktop.model.google.contacts

public class Locale {
    public var metadata: FieldMetadata? = null
    public var value: String? = null
}
