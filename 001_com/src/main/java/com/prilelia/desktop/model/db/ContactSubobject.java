/*
 * Rows owned by one contact, linked to it through fkContact.
 */
package com.prilelia.desktop.model.db;

public interface ContactSubobject extends PrimaryKeyed {

  int getFkContact();

  void setFkContact(int fkContact);

}
