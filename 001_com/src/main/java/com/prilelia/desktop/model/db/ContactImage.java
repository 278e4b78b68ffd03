package com.prilelia.desktop.model.db;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;

/**
 * Not a ContactSubobject, unlike the other per-contact tables, so it has no getFkContact or
 * setFkContact.
 */
@Entity
public class ContactImage implements PrimaryKeyed {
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

    public int fkContact;

    /**
     * columnDefinition forces the SQL column type to blob.
     */
    @Lob
    @Column(columnDefinition = "blob")
    public byte[] imageBytes;

    /**
     * If the image has changed locally but not been submitted to the server yet.
     */
    public boolean needsUpload;
}
