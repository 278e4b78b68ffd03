/*
 * The reverse link row to ModularLayoutNode_ModularLayoutStack: it pairs a stack's pk with the pk
 * of one node in that stack and has its own pk.
 */
package com.prilelia.desktop.model.db;

public class ModularLayoutStack_ModularLayoutNode implements PrimaryKeyed {

  /**
   * Both keys stay zero until the setters are called.
   */
  public ModularLayoutStack_ModularLayoutNode() {

  }

  /**
   * The row's own pk is left at zero here.
   */
  public ModularLayoutStack_ModularLayoutNode(int modularlayoutstack_pk, int nodes_pk) {
    this.modularlayoutstack_pk = modularlayoutstack_pk;
    this.nodes_pk = nodes_pk;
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

  private int modularlayoutstack_pk;

  public int getModularlayoutstack_pk() {
    return modularlayoutstack_pk;
  }

  public void setModularlayoutstack_pk(int modularlayoutstack_pk) {
    this.modularlayoutstack_pk = modularlayoutstack_pk;
  }

  public int getNodes_pk() {
    return nodes_pk;
  }

  public void setNodes_pk(int nodes_pk) {
    this.nodes_pk = nodes_pk;
  }

  private int nodes_pk;
}
