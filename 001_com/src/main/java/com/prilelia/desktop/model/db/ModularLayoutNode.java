/*
 * A persisted node of the layout tree that either names a leaf with its settings text or, as a
 * full node, carries a base color, an orientation and child stacks. Children are not stored on the
 * node itself: link rows in ModularLayoutNode_ModularLayoutStack pair a node pk with a stack pk.
 */
package com.prilelia.desktop.model.db;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

@Entity
public class ModularLayoutNode implements PrimaryKeyed {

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

  // Leaf Node
  public String leafNodeId;
  public String getLeafNodeId() {
    return leafNodeId;
  }

  public void setLeafNodeId(String leafNodeId) {
    this.leafNodeId = leafNodeId;
  }

  /**
   * Mapped to a clob column, so the settings text is not bound by a short column length.
   */
  @Lob
  @Column(columnDefinition="clob")
  public String leafSettings;

  public String getLeafSettings() {
    return leafSettings;
  }

  public void setLeafSettings(String leafSettings) {
    this.leafSettings = leafSettings;
  }

  // Full
  public Integer baseColor;
  /**
   * Boxed, so it returns null when no color has been set.
   */
  public Integer getBaseColor() {
    return baseColor;
  }

  public void setBaseColor(Integer baseColor) {
    this.baseColor = baseColor;
  }

  public boolean horizontalOrientation;
  public boolean isHorizontalOrientation() {
    return horizontalOrientation;
  }

  public void setHorizontalOrientation(boolean horizontalOrientation) {
    this.horizontalOrientation = horizontalOrientation;
  }

  /**
   * Transient, so this list lives only in memory and is not written by the persistence layer.
   */
  @Transient
  @OneToMany(cascade = CascadeType.ALL)
  public List<ModularLayoutStack> _stackList;
}
