/*
 * Holds a name as display strings, an unstructured string, separate parts with honorifics, and a
 * phonetic copy of each part. No property is derived from another here, so changing givenName
 * leaves displayName as it was.
 */
package com.prilelia.desktop.model.google.contacts

public class Name {
    public var metadata: FieldMetadata? = null
    public var displayName: String? = null
    public var displayNameLastFirst: String? = null
    public var unstructuredName: String? = null
    public var familyName: String? = null
    public var givenName: String? = null
    public var middleName: String? = null
    public var honorificPrefix: String? = null
    public var honorificSuffix: String? = null
    public var phoneticFullName: String? = null
    public var phoneticFamilyName: String? = null
    public var phoneticGivenName: String? = null
    public var phoneticMiddleName: String? = null
    public var phoneticHonorificPrefix: String? = null
    public var phoneticHonorificSuffix: String? = null
}
