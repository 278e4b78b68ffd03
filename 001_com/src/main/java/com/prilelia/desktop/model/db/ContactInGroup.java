/*
 * JPA row pairing a contact key (fkContact, read and written through the ContactSubobject
 * accessors) with a group key in fkContactGroup. Each membership is one row with its own generated
 * pk.
 */
package com.prilelia.desktop.model.db;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class ContactInGroup implements ContactSubobject {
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
    public int fkContactGroup;

    @Override
    public int getFkContact() {
        return fkContact;
    }

    @Override
    public void setFkContact(int pk) {
        fkContact = pk;
    }
}
