/*
 * A named, persisted layout whose tree of nodes hangs off a single root node, which storage
 * references by the root's pk.
 */
package com.prilelia.desktop.model.db;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

@Entity
public class ModularLayout implements PrimaryKeyed {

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

  public String name;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Marked transient, so the persistence layer skips it; the stored link to the root is
   * rootnode_pk.
   */
  @Transient
  @OneToOne(cascade = CascadeType.ALL)
  public ModularLayoutNode _rootNode;

  // Database
  public int rootnode_pk;

  /**
   * Reads zero, the int default, until a root pk is set.
   */
  public int getRootnode_pk() {
    return rootnode_pk;
  }

  public void setRootnode_pk(int rootnode_pk) {
    this.rootnode_pk = rootnode_pk;
  }
}
