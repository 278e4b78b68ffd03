/*
 * Persists one phone number of a contact as a JPA row and translates its type between three
 * vocabularies: Google rel URIs, People API type names and Exchange PhoneNumberKey names. The
 * static maps are built once at class load. The rel-keyed map drives localized labels through a
 * ResourceBundle, and a pair of People API maps converts in each direction, passing unknown values
 * through unchanged. Instances turn themselves into a GPhoneNumber for the Google feed, or into a
 * PhoneNumberKey by parsing label.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.model.google.contacts.GoogleContactsFeed;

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

import microsoft.exchange.webservices.data.core.enumeration.property.PhoneNumberKey;

import org.jetbrains.annotations.Nullable;

/**
 * rel holds a Google rel URI. label is both the fallback display text and, for Exchange, a
 * PhoneNumberKey name. prim marks the primary number.
 */
@Entity
public class ContactPhoneNumber implements ContactSubobject {

  /**
   * The database assigns this value on insert through an identity column, so an object that has
   * not been persisted keeps the int default of 0.
   */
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

  public String rel;

  @Column(length = 32000)
  public String label;
  @Column(length = 32000)
  public String uri;
  public boolean prim;
  @Column(length = 32000)
  public String text;

  /**
   * Maps each known rel URI to the resource-bundle key of its display name, and these 20 rels are
   * the only ones getRelLabel can localize. Collectors.toMap guarantees no iteration order, so the
   * listing order is not kept.
   */
  private static final Map<String, String> _mapRelToResID = Arrays.stream(new String[][]{
      new String[]{"http://schemas.google.com/g/2005#assistant", "phone_assistant"},
      new String[]{"http://schemas.google.com/g/2005#callback", "phone_callback"},
      new String[]{"http://schemas.google.com/g/2005#car", "phone_car"},
      new String[]{"http://schemas.google.com/g/2005#company_main", "phone_company_main"},
      new String[]{"http://schemas.google.com/g/2005#fax", "phone_fax"},
      new String[]{"http://schemas.google.com/g/2005#home", "home"},
      new String[]{"http://schemas.google.com/g/2005#home_fax", "phone_home_fax"},
      new String[]{"http://schemas.google.com/g/2005#isdn", "phone_isdn"},
      new String[]{"http://schemas.google.com/g/2005#main", "phone_main"},
      new String[]{"http://schemas.google.com/g/2005#mobile", "phone_mobile"},
      new String[]{"http://schemas.google.com/g/2005#other", "edit_other"},
      new String[]{"http://schemas.google.com/g/2005#other_fax", "phone_other_fax"},
      new String[]{"http://schemas.google.com/g/2005#pager", "phone_pager"},
      new String[]{"http://schemas.google.com/g/2005#radio", "phone_radio"},
      new String[]{"http://schemas.google.com/g/2005#telex", "phone_telex"},
      new String[]{"http://schemas.google.com/g/2005#tty_tdd", "phone_tty_tdd"},
      new String[]{"http://schemas.google.com/g/2005#work", "work"},
      new String[]{"http://schemas.google.com/g/2005#work_fax", "phone_work_fax"},
      new String[]{"http://schemas.google.com/g/2005#work_mobile", "phone_work_mobile"},
      new String[]{"http://schemas.google.com/g/2005#work_pager", "phone_work_pager"},
  }).collect(Collectors.toMap(x -> x[0], x -> x[1]));

  /**
   * Returns the key set view of the rel map, so its order follows the map rather than the listing
   * above.
   */
  public static Set<String> getAvailableRel() {
    return _mapRelToResID.keySet();
  }

  /**
   * rel must be one of the mapped URIs. For an unknown or null rel the lookup yields a null key,
   * and ResourceBundle.getString rejects it with NullPointerException.
   */
  public static String getRelLabel(ResourceBundle resources, String rel) {
    return resources.getString(_mapRelToResID.get(rel));
  }

  /**
   * Converts a rel URI to a People API type. Rels such as assistant, car or isdn map to themselves
   * and keep the full URI, while the others become short names, so #home_fax becomes homeFax.
   */
  private static final Map<String, String> _mapRelToPeopleAPI = Arrays.stream(new String[][]{
      new String[]{"http://schemas.google.com/g/2005#assistant", "http://schemas.google.com/g/2005#assistant"},
      new String[]{"http://schemas.google.com/g/2005#callback", "http://schemas.google.com/g/2005#callback"},
      new String[]{"http://schemas.google.com/g/2005#car", "http://schemas.google.com/g/2005#car"},
      new String[]{"http://schemas.google.com/g/2005#company_main", "http://schemas.google.com/g/2005#company_main"},
      new String[]{"http://schemas.google.com/g/2005#fax", "http://schemas.google.com/g/2005#fax"},
      new String[]{"http://schemas.google.com/g/2005#home", "home"},
      new String[]{"http://schemas.google.com/g/2005#home_fax", "homeFax"},
      new String[]{"http://schemas.google.com/g/2005#isdn", "http://schemas.google.com/g/2005#isdn"},
      new String[]{"http://schemas.google.com/g/2005#main", "main"},
      new String[]{"http://schemas.google.com/g/2005#mobile", "mobile"},
      new String[]{"http://schemas.google.com/g/2005#other", "other"},
      new String[]{"http://schemas.google.com/g/2005#other_fax", "otherFax"},
      new String[]{"http://schemas.google.com/g/2005#pager", "pager"},
      new String[]{"http://schemas.google.com/g/2005#radio", "http://schemas.google.com/g/2005#radio"},
      new String[]{"http://schemas.google.com/g/2005#telex", "http://schemas.google.com/g/2005#telex"},
      new String[]{"http://schemas.google.com/g/2005#tty_tdd", "http://schemas.google.com/g/2005#tty_tdd"},
      new String[]{"http://schemas.google.com/g/2005#work", "work"},
      new String[]{"http://schemas.google.com/g/2005#work_fax", "workFax"},
      new String[]{"http://schemas.google.com/g/2005#work_mobile", "workMobile"},
      new String[]{"http://schemas.google.com/g/2005#work_pager", "workPager"},
  }).collect(Collectors.toMap(x -> x[0], x -> x[1]));

  /**
   * Holds the same pairs but is keyed on the second column, which gives the reverse lookup. toMap
   * throws IllegalStateException on a duplicate key, so that column must stay unique or class
   * initialization fails. Edit both tables together.
   */
  private static final Map<String, String> _mapPeopleAPIToRel = Arrays.stream(new String[][]{
      new String[]{"http://schemas.google.com/g/2005#assistant", "http://schemas.google.com/g/2005#assistant"},
      new String[]{"http://schemas.google.com/g/2005#callback", "http://schemas.google.com/g/2005#callback"},
      new String[]{"http://schemas.google.com/g/2005#car", "http://schemas.google.com/g/2005#car"},
      new String[]{"http://schemas.google.com/g/2005#company_main", "http://schemas.google.com/g/2005#company_main"},
      new String[]{"http://schemas.google.com/g/2005#fax", "http://schemas.google.com/g/2005#fax"},
      new String[]{"http://schemas.google.com/g/2005#home", "home"},
      new String[]{"http://schemas.google.com/g/2005#home_fax", "homeFax"},
      new String[]{"http://schemas.google.com/g/2005#isdn", "http://schemas.google.com/g/2005#isdn"},
      new String[]{"http://schemas.google.com/g/2005#main", "main"},
      new String[]{"http://schemas.google.com/g/2005#mobile", "mobile"},
      new String[]{"http://schemas.google.com/g/2005#other", "other"},
      new String[]{"http://schemas.google.com/g/2005#other_fax", "otherFax"},
      new String[]{"http://schemas.google.com/g/2005#pager", "pager"},
      new String[]{"http://schemas.google.com/g/2005#radio", "http://schemas.google.com/g/2005#radio"},
      new String[]{"http://schemas.google.com/g/2005#telex", "http://schemas.google.com/g/2005#telex"},
      new String[]{"http://schemas.google.com/g/2005#tty_tdd", "http://schemas.google.com/g/2005#tty_tdd"},
      new String[]{"http://schemas.google.com/g/2005#work", "work"},
      new String[]{"http://schemas.google.com/g/2005#work_fax", "workFax"},
      new String[]{"http://schemas.google.com/g/2005#work_mobile", "workMobile"},
      new String[]{"http://schemas.google.com/g/2005#work_pager", "workPager"},
  }).collect(Collectors.toMap(x -> x[1], x -> x[0]));

  /**
   * Unknown types and null come back unchanged. For example, "workMobile" yields the #work_mobile
   * URI, while a custom "custom" stays "custom" and is stored as-is in rel.
   */
  public static String fromPeopleAPIToRel(String type) {
    var res = _mapPeopleAPIToRel.get(type);
    return res == null ? type : res;
  }

  /**
   * Works in the opposite direction: #pager becomes "pager", and any rel not in the table,
   * including null, passes through.
   */
  public static String fromRelToPeopleAPI(String rel) {
    var res = _mapRelToPeopleAPI.get(rel);
    return res == null ? rel : res;
  }

  /**
   * Keys are PhoneNumberKey constant names. BusinessPhone and BusinessPhone2 both show as "work",
   * and both HomePhone keys show as "home", so two Exchange slots can share one label.
   */
  private static final Map<String, String> _mapExchangeLabelToResID = Arrays.stream(new String[][]{
      new String[]{PhoneNumberKey.AssistantPhone.name(), "phone_assistant"},
      new String[]{PhoneNumberKey.BusinessFax.name(), "phone_work_fax"},
      new String[]{PhoneNumberKey.BusinessPhone.name(), "work"},
      new String[]{PhoneNumberKey.BusinessPhone2.name(), "work"},
      new String[]{PhoneNumberKey.Callback.name(), "phone_callback"},
      new String[]{PhoneNumberKey.CarPhone.name(), "phone_car"},
      new String[]{PhoneNumberKey.CompanyMainPhone.name(), "phone_company_main"},
      new String[]{PhoneNumberKey.HomeFax.name(), "phone_home_fax"},
      new String[]{PhoneNumberKey.HomePhone.name(), "home"},
      new String[]{PhoneNumberKey.HomePhone2.name(), "home"},
      new String[]{PhoneNumberKey.Isdn.name(), "phone_isdn"},
      new String[]{PhoneNumberKey.MobilePhone.name(), "phone_mobile"},
      new String[]{PhoneNumberKey.OtherFax.name(), "phone_other_fax"},
      new String[]{PhoneNumberKey.OtherTelephone.name(), "edit_other"},
      new String[]{PhoneNumberKey.Pager.name(), "phone_pager"},
      new String[]{PhoneNumberKey.PrimaryPhone.name(), "phone_main"},
      new String[]{PhoneNumberKey.RadioPhone.name(), "phone_radio"},
      new String[]{PhoneNumberKey.Telex.name(), "phone_telex"},
      new String[]{PhoneNumberKey.TtyTddPhone.name(), "phone_tty_tdd"},
  }).collect(Collectors.toMap(x -> x[0], x -> x[1]));

  /**
   * The argument is looked up as a PhoneNumberKey name, not a rel URI, so "CarPhone" gives the
   * "phone_car" text. A name absent from the table yields a null key and a NullPointerException
   * from getString.
   */
  public static String getExchangeLabel(ResourceBundle resources, String rel) {
    return resources.getString(_mapExchangeLabelToResID.get(rel));
  }

  @Override
  public int getFkContact() {
    return fkContact;
  }

  @Override
  public void setFkContact(int fkContact) {
    this.fkContact = fkContact;
  }

  /**
   * Returns true only for the plain mobile and work mobile rels. A null rel, or a custom type held
   * only in label, counts as not mobile.
   */
  public boolean _isMobile() {
    return rel != null && (rel.equals("http://schemas.google.com/g/2005#mobile")
        || rel.equals("http://schemas.google.com/g/2005#work_mobile"));
  }

  /**
   * Returns the localized name of a known rel and otherwise the stored label, which may be null,
   * so an unknown rel does not throw here.
   */
  public String getRelLabel(ResourceBundle resources) {
    if (rel != null && _mapRelToResID.containsKey(rel)) {
      return resources.getString(_mapRelToResID.get(rel));
    }
    return label;
  }

  /**
   * Copies the five display fields into a new feed element. pk and fkContact are not carried over.
   */
  @Nullable
  public GoogleContactsFeed.Entry.GPhoneNumber asGPhoneNumber() {
    var res = new GoogleContactsFeed.Entry.GPhoneNumber();
    res.label = label;
    res.primary = prim;
    res.rel = rel;
    res.text = text;
    res.uri = uri;
    return res;
  }

  /**
   * @return the Exchange key this number is stored under (its label holds the key's name)
   */
  public microsoft.exchange.webservices.data.core.enumeration.property.PhoneNumberKey getPhoneNumberKey() {
    // valueOf needs the exact constant name. A label holding display text therefore throws
    // IllegalArgumentException, and a null label throws NullPointerException.
    return microsoft.exchange.webservices.data.core.enumeration.property.PhoneNumberKey.valueOf(label);
  }
}
