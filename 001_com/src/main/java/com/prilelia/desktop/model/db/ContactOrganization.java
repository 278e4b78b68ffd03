/*
 * JPA entity for one organization entry of a contact: name, department, job description, symbol,
 * title, location text, a rel kind, a custom label and a primary flag. isEmpty tells whether the
 * entry carries any organization text, and asGOrganization copies it into a feed element. The
 * static rel table covers only the work and other kinds and resolves them through a ResourceBundle
 * that the caller supplies.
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

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Organization fields of a contact.
 */
@Entity
public class ContactOrganization implements ContactSubobject, PrimaryKeyed {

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

    private static final Map<String, String> _mapRelToResID = Arrays.stream(new String[][] { {"http://schemas.google.com/g/2005#other", "edit_other"}, {"http://schemas.google.com/g/2005#work", "work"}}).collect(Collectors.toMap(pair -> pair[0], pair->pair[1]));

    public static Set<String> getAvailableRel() {
        return _mapRelToResID.keySet();
    }

    public static String getRelLabel(ResourceBundle rb, String rel) {
        // Precondition: rel must be one of the two keys from getAvailableRel. Any other value
        // gives a null key, and getString throws NullPointerException.
        return rb.getString(_mapRelToResID.get(rel));
    }

    public boolean isEmpty() {
        // True only when all five org text fields are null, empty or whitespace. label, rel,
        // gwhere and prim are ignored, so an entry holding just a location still counts as empty.
        return (StringUtils.isBlank(orgDepartment) && StringUtils.isBlank(orgJobDescription) && StringUtils.isBlank(orgName) && StringUtils.isBlank(orgSymbol) && StringUtils.isBlank(orgTitle));
    }

    @Override
    public int getFkContact() {
        return fkContact;
    }

    @Override
    public void setFkContact(int pk) {
        this.fkContact = pk;
    }

    /**
     * Holds the pk of the owning Contact and is read and written through the getFkContact and
     * setFkContact overrides above.
     */
    public int fkContact;

    /**
     * Other label.
     */
    public String label;

    @Column(length=32000)
    public String orgDepartment;
    @Column(length=32000)
    public String orgJobDescription;
    @Column(length=32000)
    public String orgName;
    @Column(length=32000)
    public String orgSymbol;
    @Column(length=32000)
    public String orgTitle;

    public String gwhere;

    /**
     * Kind of organization, e.g. work or other.
     */
    public String rel;
    public boolean prim;

    @Nullable
    public GoogleContactsFeed.Entry.GOrganization asGOrganization() {
        GoogleContactsFeed.Entry.GOrganization organization = new GoogleContactsFeed.Entry.GOrganization();
        organization.label = label;
        organization.orgDepartment = orgDepartment;
        organization.orgJobDescription = orgJobDescription;
        organization.orgName = orgName;
        organization.orgSymbol = orgSymbol;
        organization.orgTitle = orgTitle;
        organization.primary = prim;
        organization.rel = rel;
        // gwhere and prim are the two fields whose names differ in the copy, becoming where and
        // primary on the feed element.
        organization.where = gwhere;
        return organization;
    }
}
