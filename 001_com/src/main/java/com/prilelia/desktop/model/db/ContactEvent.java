/*
 * JPA entity for one dated event of a contact, stored as a rel, a custom label and start, end and
 * value strings. asEvent converts it to a feed Event with a nested When. Rel values here are plain
 * words ("anniversary", "other") rather than URIs, and the label methods resolve them through a
 * ResourceBundle that the caller supplies.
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

import org.jetbrains.annotations.Nullable;

@Entity
public class ContactEvent implements ContactSubobject {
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

    private static final Map<String, String> _mapRelToResID = Arrays.stream(new String[][] { {"anniversary", "anniversary" }, {"other", "edit_other"}}).collect(Collectors.toMap(pair -> pair[0], pair->pair[1]));

    public static Set<String> getAvailableRel() {
        return _mapRelToResID.keySet();
    }

    public static String getRelLabel(ResourceBundle rb, String rel) {
        // Precondition: rel must be "anniversary" or "other". Anything else gives a null key, and
        // getString throws NullPointerException.
        return rb.getString(_mapRelToResID.get(rel));
    }

    /**
     * Unlike the static variant, this never fails on unknown input. A null rel, an unrecognized
     * rel and "other" all yield the edit_other text, and the label field is never consulted.
     */
    public String getRelLabel(ResourceBundle rb) {
        if (rel != null) {
            if (rel.equals("anniversary")) {
                return rb.getString("anniversary");
            }
            if (rel.equals("other")) {
                return rb.getString("edit_other");
            }
        }
        return rb.getString("edit_other");
    }

    @Override
    public int getFkContact() {
        return fkContact;
    }

    @Override
    public void setFkContact(int pk) {
        fkContact = pk;
    }

    // References Contact#pk.
    public int fkContact;

    public String rel;
    @Column(length=32000)
    public String label;
    public String whenEvent;
    public String whenEventEndTime;
    public String whenEventValueString;

    @Nullable
    public GoogleContactsFeed.Entry.Event asEvent() {
        // The three when strings are copied unparsed into a new When, so their format is whatever
        // was stored.
        GoogleContactsFeed.Entry.Event event = new GoogleContactsFeed.Entry.Event();
        event.rel = rel;
        event.label = label;
        GoogleContactsFeed.Entry.When when = new GoogleContactsFeed.Entry.When();
        when.startTime = whenEvent;
        when.endTime = whenEventEndTime;
        when.valueString = whenEventValueString;
        event.when = when;
        return event;
    }

}
