/*
 * Stores one relation of a contact, such as a spouse or a manager, as a JPA row. It converts the
 * relation type between the hyphenated rel names used here and the camelCase names of the People
 * API. One map from rel to resource key supplies localized display names, and two hand-listed maps
 * cover the two conversion directions.
 */
package com.prilelia.desktop.model.db;

import java.util.Arrays;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class ContactRelation implements ContactSubobject {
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
  public String label;
  @Column(length = 32000)
  public String rel;
  @Column(length = 32000)
  public String text;

  @Override
  public int getFkContact() {
    return fkContact;
  }

  @Override
  public void setFkContact(int fkContact) {
    this.fkContact = fkContact;
  }

  /**
   * Most resource keys equal the rel name. The exceptions are "co-worker", which uses "coworker",
   * and "other", which uses "edit_other".
   */
  private static final Map<String, String> _mapRelToResID = Arrays.stream(new String[][]{
      new String[]{"assistant", "assistant"},
      new String[]{"brother", "brother"},
      new String[]{"child", "child"},
      new String[]{"domestic-partner", "domestic-partner"},
      new String[]{"father", "father"},
      new String[]{"friend", "friend"},
      new String[]{"manager", "manager"},
      new String[]{"mother", "mother"},
      new String[]{"parent", "parent"},
      new String[]{"partner", "partner"},
      new String[]{"referred-by", "referred-by"},
      new String[]{"relative", "relative"},
      new String[]{"sister", "sister"},
      new String[]{"spouse", "spouse"},
      new String[]{"co-worker", "coworker"},
      new String[]{"other", "edit_other"},
  }).collect(Collectors.toMap(x -> x[0], x -> x[1]));

  public static Set<String> getAvailableRel() {
    return _mapRelToResID.keySet();
  }

  /**
   * A null or unknown rel is returned as-is, so a free-text relation such as "godparent" is
   * displayed verbatim instead of causing a failed bundle lookup.
   */
  public static String getRelLabel(ResourceBundle resources, String rel) {
    if (rel != null && _mapRelToResID.containsKey(rel)) {
      return resources.getString(_mapRelToResID.get(rel));
    } else {
      return rel;
    }
  }

  /**
   * Only domestic-partner, referred-by and co-worker change spelling, becoming domesticPartner,
   * referredBy and coworker. Every other name is identical in both vocabularies.
   */
  private static final Map<String, String> _mapRelToPeopleAPI = Arrays.stream(new String[][]{
      new String[]{"assistant", "assistant"},
      new String[]{"brother", "brother"},
      new String[]{"child", "child"},
      new String[]{"domestic-partner", "domesticPartner"},
      new String[]{"father", "father"},
      new String[]{"friend", "friend"},
      new String[]{"manager", "manager"},
      new String[]{"mother", "mother"},
      new String[]{"parent", "parent"},
      new String[]{"partner", "partner"},
      new String[]{"referred-by", "referredBy"},
      new String[]{"relative", "relative"},
      new String[]{"sister", "sister"},
      new String[]{"spouse", "spouse"},
      new String[]{"co-worker", "coworker"},
      new String[]{"other", "other"},
  }).collect(Collectors.toMap(x -> x[0], x -> x[1]));

  /**
   * The People API name comes first and toMap keys on x[0], so the pairs are written reversed
   * rather than inverted. Any pair added to _mapRelToPeopleAPI needs its mirror here.
   */
  private static final Map<String, String> _mapPeopleAPIToRel = Arrays.stream(new String[][]{
      new String[]{"assistant", "assistant"},
      new String[]{"brother", "brother"},
      new String[]{"child", "child"},
      new String[]{"domesticPartner", "domestic-partner"},
      new String[]{"father", "father"},
      new String[]{"friend", "friend"},
      new String[]{"manager", "manager"},
      new String[]{"mother", "mother"},
      new String[]{"parent", "parent"},
      new String[]{"partner", "partner"},
      new String[]{"referredBy", "referred-by"},
      new String[]{"relative", "relative"},
      new String[]{"sister", "sister"},
      new String[]{"spouse", "spouse"},
      new String[]{"coworker", "co-worker"},
      new String[]{"other", "other"},
  }).collect(Collectors.toMap(x -> x[0], x -> x[1]));

  /**
   * Unmapped types and null pass through unchanged. For example, "referredBy" becomes
   * "referred-by", while "godparent" stays as it is.
   */
  public static String fromPeopleAPIToRel(String type) {
    var res = _mapPeopleAPIToRel.get(type);
    return res == null ? type : res;
  }

  /**
   * Works in the opposite direction to fromPeopleAPIToRel and follows the same pass-through rule.
   */
  public static String fromRelToPeopleAPI(String rel) {
    var res = _mapRelToPeopleAPI.get(rel);
    return res == null ? rel : res;
  }
}
