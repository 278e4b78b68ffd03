/*
 * A link row that pairs a layout node's pk with the pk of one of its stacks and has its own pk;
 * one row per node-stack pair.
 */
package com.prilelia.desktop.model.db;

public class ModularLayoutNode_ModularLayoutStack implements PrimaryKeyed {

  /**
   * Leaves both keys at zero; fill them with the setters.
   */
  public ModularLayoutNode_ModularLayoutStack() {

  }

  /**
   * Sets both keys; the row's own pk stays zero until setPk is called.
   */
  public ModularLayoutNode_ModularLayoutStack(int modularlayoutnode_pk, int stacklist_pk) {
    this.modularlayoutnode_pk = modularlayoutnode_pk;
    this.stacklist_pk = stacklist_pk;
  }

  @Override
  public int getPk() {
    return pk;
  }

  @Override
  public void setPk(int pk) {
    this.pk = pk;
  }

  private int pk;

  private int modularlayoutnode_pk;

  public int getModularlayoutnode_pk() {
    return modularlayoutnode_pk;
  }

  public void setModularlayoutnode_pk(int modularlayoutnode_pk) {
    this.modularlayoutnode_pk = modularlayoutnode_pk;
  }

  public int getStacklist_pk() {
    return stacklist_pk;
  }

  public void setStacklist_pk(int stacklist_pk) {
    this.stacklist_pk = stacklist_pk;
  }

  private int stacklist_pk;

}
