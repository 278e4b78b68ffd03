/*
 * Holds one action attached to a keyword: the keyword's key, an integer action type and two
 * parameters, one int and one string. The nested enum pairs each action kind with a label id
 * string, but the type field itself is a plain int and nothing here converts between the two.
 */
package com.prilelia.desktop.model.db;

import javax.annotation.Nullable;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

public class KeywordAction implements PrimaryKeyed {

  /**
   * Each constant keeps the label id passed to its constructor, which getLabelId returns
   * unchanged.
   */
  public enum KEYWORD_ACTION_TYPE {
    KA_REMINDER("edit_reminder"),
    KA_COLOR("color"),
    KA_ICON("icon"),
    KA_HIDE("hidden"),
    KA_FREEBUSY("free"),
    KA_FLOAT("floating")
    ;

    private String labelId;
    KEYWORD_ACTION_TYPE(String labelId) {
      this.labelId = labelId;
    }

    public final String getLabelId() {
      return this.labelId;
    }
  }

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

  private int fkKeyword;
  private int type;
  private int parameteri;
  private String parameters;

  public int getFkKeyword() {
    return fkKeyword;
  }

  public void setFkKeyword(int fkKeyword) {
    this.fkKeyword = fkKeyword;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getParameteri() {
    return parameteri;
  }

  public void setParameteri(int parameteri) {
    this.parameteri = parameteri;
  }

  /**
   * May return null, for example when no string parameter has been set.
   */
  @Nullable
  public String getParameters() {
    return parameters;
  }

  public void setParameters(String parameters) {
    this.parameters = parameters;
  }
}
