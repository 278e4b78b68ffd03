/*
 * Stores one user-defined key/value pair of a contact as a JPA row and copies it into the Google
 * feed's UserDefinedField.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.model.google.contacts.GoogleContactsFeed;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;

import org.jetbrains.annotations.Nullable;

@Entity
public class ContactUserDefinedField implements ContactSubobject {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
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

  @Column(length = 32000)
  public String keyname;
  /**
   * The value is a CLOB large object, so unlike keyname it has no 32000-character cap.
   */
  @Column(columnDefinition="clob")
  @Lob
  public String valuecontent;

  @Override
  public int getFkContact() {
    return fkContact;
  }

  @Override
  public void setFkContact(int fkContact) {
    this.fkContact = fkContact;
  }

  /**
   * Maps keyname to key and valuecontent to value. pk and fkContact are not carried over.
   */
  @Nullable
  public GoogleContactsFeed.Entry.UserDefinedField asUserDefinedField() {
    var res = new GoogleContactsFeed.Entry.UserDefinedField();

    res.key = keyname;
    res.value = valuecontent;

    return res;
  }
}
