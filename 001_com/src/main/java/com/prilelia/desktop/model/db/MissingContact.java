/*
 * A Contact built from a display name alone; no other field is set here.
 */
package com.prilelia.desktop.model.db;

public class MissingContact extends Contact {

  public MissingContact(String displayName) {
    this.displayName = displayName;
  }
}
