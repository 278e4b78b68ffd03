/*
 * JPA entity for one stored contact, with an identity-generated pk, the owning account key, server
 * sync state (identifier, etag, updated, deleted, needsUpload), and name, photo and content text.
 * The email, event and IM rows elsewhere point back to pk through their fkContact fields.
 * displayName is derived only when generateDisplayName runs, so it must be called again after
 * fileAs, title or fullName change. toString prefers fullName over displayName.
 */
package com.prilelia.desktop.model.db;


import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

@Entity
public class Contact implements PrimaryKeyed {
    @Id
    @GeneratedValue(strategy= GenerationType.IDENTITY)
    public int pk;
    public int fkAccount;

    public String identifier;
    @Column(length=32000)
    public String etag;
    @Column(length=32000)
    public String title;
    public String updated;
    @Column(length=32000)
    public String fileAs;
    public boolean deleted;
    public boolean needsUpload;

    @Column(length=32000)
    public String givenName;
    @Column(length=32000)
    public String additionalName;
    @Column(length=32000)
    public String familyName;
    @Column(length=32000)
    public String namePrefix;
    @Column(length=32000)
    public String nameSuffix;
    @Column(length=32000)
    public String fullName;
    @Column(length=32000)
    public String nickname;
    @Column(length=32000)
    public String photoLink;
    @Column(length=32000)
    public String displayName;
    @Column(length=32000)
    public String billingInformation;
    public String birthday;

    @Lob
    @Column(columnDefinition = "clob")
    public String content;
    public String contentType;

    public String changedContactGroups;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public String getContactID() {
        // Returns the part after the last "/base/", so an identifier ending in "/base/abc" gives
        // "abc". An identifier without that segment gives an empty string, and a null identifier
        // gives null.
        return StringUtils.substringAfterLast(identifier, "/base/");
    }

    public String toString() {
        if (fullName != null) {
            return fullName;
        }
        return displayName;
    }

    /**
     * True for any non-null, non-empty photoLink, including one that holds only whitespace.
     */
    public boolean isHasPhoto() {
        if (!StringUtils.isEmpty(photoLink)) {
            return true;
        }
        return false;
    }

    public void generateDisplayName() {
        // Picks the first of fileAs, title and fullName that is not null, empty or whitespace.
        // When all three are blank, displayName becomes null.
        displayName = org.apache.commons.lang3.StringUtils.firstNonBlank(fileAs, title, fullName);
    }

    @Transient
    @Nullable
    public DbModelMarker _macOSContact;

    public Contact() {
    }

    public Contact(String displayName) {
        this.displayName = displayName;
    }

}
