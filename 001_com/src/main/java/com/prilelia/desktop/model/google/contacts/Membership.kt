/*
 * Holds optional contact-group and domain membership objects; either, both or neither may be set.
 */
package com.prilelia.desktop.model.google.contacts

public class Membership {
    public var metadata: FieldMetadata? = null
    public var contactGroupMembership: ContactGroupMembership? = null
    public var domainMembership: DomainMembership? = null
}
