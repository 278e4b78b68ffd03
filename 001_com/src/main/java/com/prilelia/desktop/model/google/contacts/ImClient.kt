/*
 * Holds a username with raw and formatted type and protocol strings, each nullable and initially
 * null.
 */
package com.prilelia.desktop.model.google.contacts

public class ImClient {
    public var metadata: FieldMetadata? = null
    public var username: String? = null
    public var type: String? = null
    public var formattedType: String? = null
    public var protocol: String? = null
    public var formattedProtocol: String? = null
}
