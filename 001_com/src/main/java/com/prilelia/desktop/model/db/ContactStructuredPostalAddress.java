/*
 * Persists a contact's structured postal address as a JPA row and resolves its coded fields (rel,
 * mailClass, usage and Exchange key names) to localized text through a ResourceBundle. Each coded
 * field has a static map from Google schema URIs or PhysicalAddressKey names to resource keys, and
 * a pair of maps translates rel to and from People API types. getRelLabel combines rel, mail class
 * and usage into one display string. The two conversion methods copy the address into a Google
 * feed element or an Exchange PhysicalAddressEntry.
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

import microsoft.exchange.webservices.data.core.enumeration.property.PhysicalAddressKey;
import microsoft.exchange.webservices.data.property.complex.PhysicalAddressEntry;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

@Entity
public class ContactStructuredPostalAddress implements ContactSubobject {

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

  /**
   * Only home, other and work are known. The static getRelLabel throws NullPointerException for
   * any other rel, because the lookup returns a null key.
   */
  private static final Map<String, String> _mapRelToResID = Arrays.stream(new String[][]{
      new String[]{"http://schemas.google.com/g/2005#home", "home"},
      new String[]{"http://schemas.google.com/g/2005#other", "edit_other"},
      new String[]{"http://schemas.google.com/g/2005#work", "work"},
  }).collect(Collectors.toMap(x -> x[0], x -> x[1]));

  public static Set<String> getAvailableRel() {
    return _mapRelToResID.keySet();
  }

  public static String getRelLabel(ResourceBundle resources, String rel) {
    return resources.getString(_mapRelToResID.get(rel));
  }

  private static final Map<String, String> _mapRelToPeopleAPI = Arrays.stream(new String[][]{
      new String[]{"http://schemas.google.com/g/2005#home", "home"},
      new String[]{"http://schemas.google.com/g/2005#other", "other"},
      new String[]{"http://schemas.google.com/g/2005#work", "work"},
  }).collect(Collectors.toMap(x -> x[0], x -> x[1]));

  /**
   * Holds the same pairs, inverted by keying on the second column, so "work" yields the #work URI.
   */
  private static final Map<String, String> _mapPeopleAPIToRel = Arrays.stream(new String[][]{
      new String[]{"http://schemas.google.com/g/2005#home", "home"},
      new String[]{"http://schemas.google.com/g/2005#other", "other"},
      new String[]{"http://schemas.google.com/g/2005#work", "work"},
  }).collect(Collectors.toMap(x -> x[1], x -> x[0]));

  /**
   * Unknown types pass through unchanged, so "school" stays "school".
   */
  public static String fromPeopleAPIToRel(String type) {
    var res = _mapPeopleAPIToRel.get(type);
    return res == null ? type : res;
  }

  public static String fromRelToPeopleAPI(String type) {
    var res = _mapRelToPeopleAPI.get(type);
    return res == null ? type : res;
  }

  public String mailClass; // enum: letters, neither, parcels, both (letters and parcels)
  /**
   * Keys are PhysicalAddressKey names. Business is shown with the same "work" text as the work
   * rel.
   */
  private static final Map<String, String> _mapExchangeLabelToResID = Arrays.stream(new String[][]{
      new String[]{PhysicalAddressKey.Home.name(), "home"},
      new String[]{PhysicalAddressKey.Other.name(), "edit_other"},
      new String[]{PhysicalAddressKey.Business.name(), "work"},
  }).collect(Collectors.toMap(x -> x[0], x -> x[1]));

  public static String getExchangeLabel(ResourceBundle resources, String rel) {
    return resources.getString(_mapExchangeLabelToResID.get(rel));
  }

  /**
   * Keys are the full schema URIs, which is also the form getRelLabel compares mailClass against.
   */
  private static final Map<String, String> _mapMailClassToResID = Arrays.stream(new String[][]{
      new String[]{"http://schemas.google.com/g/2005#both", "both"},
      new String[]{"http://schemas.google.com/g/2005#letters", "letters"},
      new String[]{"http://schemas.google.com/g/2005#parcels", "parcels"},
      new String[]{"http://schemas.google.com/g/2005#neither", "neither"},
  }).collect(Collectors.toMap(x -> x[0], x -> x[1]));

  public static Set<String> getAvailableMailClass() {
    return _mapMailClassToResID.keySet();
  }

  public static String getMailClassLabel(ResourceBundle resources, String rel) {
    return resources.getString(_mapMailClassToResID.get(rel));
  }

  public String usage; // enum: general, local

  /**
   * Like mail classes, usages are held as full schema URIs.
   */
  private static final Map<String, String> _mapUsageToResID = Arrays.stream(new String[][]{
      new String[]{"http://schemas.google.com/g/2005#general", "general"},
      new String[]{"http://schemas.google.com/g/2005#local", "local"},
  }).collect(Collectors.toMap(x -> x[0], x -> x[1]));

  public static Set<String> getAvailableUsage() {
    return _mapUsageToResID.keySet();
  }

  public static String getUsageLabel(ResourceBundle resources, String rel) {
    return resources.getString(_mapUsageToResID.get(rel));
  }

  @Column(length = 32000)
  public String label;
  public boolean prim;

  @Column(length = 32000)
  public String agent;
  @Column(length = 32000)
  public String housename;
  @Column(length = 32000)
  public String street;
  @Column(length = 32000)
  public String pobox;
  @Column(length = 32000)
  public String neighborhood;
  @Column(length = 32000)
  public String city;
  @Column(length = 32000)
  public String subregion;
  @Column(length = 32000)
  public String region;
  @Column(length = 32000)
  public String postcode;
  @Column(length = 32000)
  public String country;
  /**
   * countryCode and extendedAddress keep the provider's default column length instead of the
   * 32000-wide text columns.
   */
  public String countryCode;
  public String extendedAddress;
  @Column(length = 32000)
  public String formattedAddress;

  /**
   * Starts from the "edit_other" text, so a null or unknown rel reads as other. It then appends a
   * mail-class note unless the class is both, and a usage note only for local. For example, rel
   * #work, mailClass #letters and usage #local give the work text followed by " (letters text)
   * (usage_local text)".
   */
  public String getRelLabel(ResourceBundle resources) {
    var res = resources.getString("edit_other");
    if (rel != null) {
      if (rel.equals("http://schemas.google.com/g/2005#home")) {
        res = resources.getString("home");
      }
      if (rel.equals("http://schemas.google.com/g/2005#other")) {
        res = resources.getString("edit_other");
      }
      if (rel.equals("http://schemas.google.com/g/2005#work")) {
        res = resources.getString("work");
      }
    }
    if (mailClass != null && !StringUtils.equals(mailClass, "http://schemas.google.com/g/2005#both")) {
      if (mailClass.equals("http://schemas.google.com/g/2005#letters")) {
        res += " (" + resources.getString("letters") + ")";
      }
      if (mailClass.equals("http://schemas.google.com/g/2005#parcels")) {
        res += " (" + resources.getString("parcels") + ")";
      }
      // Neither uses the resource key no_letter_or_parcels, not the "neither" key from
      // _mapMailClassToResID. An unrecognized mail class adds no suffix.
      if (mailClass.equals("http://schemas.google.com/g/2005#neither")) {
        res += " (" + resources.getString("no_letter_or_parcels") + ")";
      }
    }
    if (usage != null && !StringUtils.equals(usage, "http://schemas.google.com/g/2005#general")) {
      if (usage.equals("http://schemas.google.com/g/2005#local")) {
        res += " (" + resources.getString("usage_local") + ")";
      }
    }
    return res;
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
   * Copies every field except pk, fkContact, countryCode and extendedAddress into a new feed
   * element.
   */
  @Nullable
  public GoogleContactsFeed.Entry.GStructuredPostalAddress asGStructuredPostalAddress() {
    var res = new GoogleContactsFeed.Entry.GStructuredPostalAddress();

    res.rel = rel;
    res.mailClass = mailClass;
    res.usage = usage;
    res.label = label;
    res.primary = prim;
    res.agent = agent;
    res.housename = housename;
    res.street = street;
    res.pobox = pobox;
    res.neighborhood = neighborhood;
    res.city = city;
    res.subregion = subregion;
    res.region = region;
    res.postcode = postcode;
    res.country = country;
    res.formattedAddress = formattedAddress;
    return res;
  }

  /**
   * Fills only city, country, postcode, region (as the state) and street. Parts such as pobox,
   * neighborhood or agent are not placed in the Exchange entry.
   */
  @Nullable
  public PhysicalAddressEntry asPhysicalAddressEntry() {
    var res = new PhysicalAddressEntry();
    res.setCity(city);
    res.setCountryOrRegion(country);
    res.setPostalCode(postcode);
    res.setState(region);
    // setStreet declares a checked exception. A failure is printed, and the entry is still
    // returned without a street rather than aborting.
    try {
      res.setStreet(street);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return res;
  }

  /**
   * @return the Exchange key this address is stored under (its label holds the key's name)
   */
  public microsoft.exchange.webservices.data.core.enumeration.property.PhysicalAddressKey getPhysicalAddressKey() {
    // A label that is not exactly a PhysicalAddressKey name such as Home makes valueOf throw.
    return microsoft.exchange.webservices.data.core.enumeration.property.PhysicalAddressKey.valueOf(label);
  }
}
