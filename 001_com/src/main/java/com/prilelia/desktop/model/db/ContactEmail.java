/*
 * JPA entity for one email address of a contact, holding a rel type, an optional custom label and
 * a primary flag. Stored rel values are full type URIs. fromRelToPeopleAPI and fromPeopleAPIToRel
 * convert them to and from short names such as "home", and the getRelLabel methods turn them into
 * localized text from a ResourceBundle that the caller supplies. asGEmail and asEmailAddress copy
 * the row into a Google contacts feed element and an EWS EmailAddress.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.model.google.contacts.GoogleContactsFeed;

import java.util.Arrays;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import microsoft.exchange.webservices.data.property.complex.EmailAddress;

import org.jetbrains.annotations.Nullable;

@Entity
public class ContactEmail implements ContactSubobject {
    @Id
    @GeneratedValue(strategy= GenerationType.IDENTITY)
    public int pk;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    /**
     * Keys are the three rel URIs and values are ResourceBundle keys. getAvailableRel exposes this
     * key set, so a rel added here is also listed to callers and becomes valid for the static
     * getRelLabel.
     */
    private static final Map<String, String> _mapRelToResID = Arrays.stream(new String[][] { {"http://schemas.google.com/g/2005#home", "home" }, {"http://schemas.google.com/g/2005#other", "edit_other"}, {"http://schemas.google.com/g/2005#work", "work"}}).collect(Collectors.toMap(pair -> pair[0], pair->pair[1]));
    private static final Map<String, String> _mapRelToPeopleAPI = Arrays.stream(new String[][] { {"http://schemas.google.com/g/2005#home", "home" }, {"http://schemas.google.com/g/2005#other", "other"}, {"http://schemas.google.com/g/2005#work", "work"}}).collect(Collectors.toMap(pair -> pair[0], pair->pair[1]));
    /**
     * Built from the same pairs as the map above but keyed by the short name, so "work" maps back
     * to the work rel URI.
     */
    private static final Map<String, String> _mapPeopleAPIToRel = Arrays.stream(new String[][] { {"http://schemas.google.com/g/2005#home", "home" }, {"http://schemas.google.com/g/2005#other", "other"}, {"http://schemas.google.com/g/2005#work", "work"}}).collect(Collectors.toMap(pair -> pair[1], pair->pair[0]));

    public static Set<String> getAvailableRel() {
        return _mapRelToResID.keySet();
    }

    public static String getRelLabel(ResourceBundle rb, String rel) {
        // Precondition: rel must be one of getAvailableRel. Any other value yields a null key, and
        // ResourceBundle.getString throws NullPointerException on a null key.
        return rb.getString(_mapRelToResID.get(rel));
    }

    /**
     * Known rel URIs give localized text through the same keys as _mapRelToResID. Any other rel,
     * or a null rel, falls back to the custom label, which may itself be null.
     */
    public String getRelLabel(ResourceBundle rb) {
        if (rel != null) {
            if (rel.equals("http://schemas.google.com/g/2005#home")) {
                return rb.getString("home");
            }
            if (rel.equals("http://schemas.google.com/g/2005#other")) {
                return rb.getString("edit_other");
            }
            if (rel.equals("http://schemas.google.com/g/2005#work")) {
                return rb.getString("work");
            }
        }
        return label;
    }

    /**
     * Unknown names pass through unchanged. For example, "other" becomes the other rel URI, while
     * "mobile" stays "mobile".
     */
    public static String fromPeopleAPIToRel(String peopleAPIRel) {
        String mapped = _mapPeopleAPIToRel.get(peopleAPIRel);
        return mapped != null ? mapped : peopleAPIRel;
    }

    public static String fromRelToPeopleAPI(String rel) {
        String mapped = _mapRelToPeopleAPI.get(rel);
        return mapped != null ? mapped : rel;
    }

    @Override
    public int getFkContact() {
        return fkContact;
    }

    @Override
    public void setFkContact(int pk) {
        fkContact = pk;
    }

    // References Contact#pk.
    public int fkContact;
    public Contact _fkContact;

    @Column(length = 32000)
    @Nullable
    public String address;
    @Column(length = 32000)
    @Nullable
    public String displayName;
    @Column(length = 32000)
    @Nullable
    public String label;
    public String rel;
    public boolean prim;

    public ContactEmail() {
    }

    public ContactEmail(String displayName) {
        this.displayName = displayName;
    }

    @Nullable
    public GoogleContactsFeed.Entry.GEmail asGEmail() {
        // Copies every field one to one, nulls included; prim becomes the element's primary flag.
        GoogleContactsFeed.Entry.GEmail email = new GoogleContactsFeed.Entry.GEmail();
        email.rel = rel;
        email.address = address;
        email.displayName = displayName;
        email.label = label;
        email.primary = prim;
        return email;
    }

    @Nullable
    public EmailAddress asEmailAddress() {
        // Only the address is carried over; displayName, label, rel and prim are dropped.
        EmailAddress emailAddress = new EmailAddress();
        emailAddress.setAddress(address);
        return emailAddress;
    }
}
