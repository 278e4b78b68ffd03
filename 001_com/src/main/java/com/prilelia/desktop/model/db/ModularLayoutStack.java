/*
 * A persisted stack of layout nodes with a tab size; its child nodes are linked through
 * ModularLayoutStack_ModularLayoutNode rows rather than stored on the stack.
 */
package com.prilelia.desktop.model.db;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

@Entity
public class ModularLayoutStack implements PrimaryKeyed {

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

  public double tabSize;

  public double getTabSize() {
    return tabSize;
  }

  public void setTabSize(double tabSize) {
    this.tabSize = tabSize;
  }

  /**
   * Transient, so the persistence layer ignores it and the nodes are held only in memory.
   */
  @Transient
  @OneToMany(cascade = CascadeType.ALL)
  public List<ModularLayoutNode> _nodes;

}
