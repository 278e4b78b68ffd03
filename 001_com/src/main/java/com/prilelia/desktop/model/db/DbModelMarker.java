/*
 * Holds five public list fields typed by contact detail classes; with no methods or constructor,
 * each field stays null until assigned.
 */
package com.prilelia.desktop.model.db;

/**
 * Empty marker class.
 */
public final class DbModelMarker {

    public java.util.List<ContactIM> ims;
    public java.util.List<ContactOrganization> organizations;
    public java.util.List<ContactPhoneNumber> phoneNumbers;
    public java.util.List<ContactStructuredPostalAddress> postalAddresses;
    public java.util.List<ContactWebsite> websites;
}
