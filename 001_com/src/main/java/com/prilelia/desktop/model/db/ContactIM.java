/*
 * JPA entity for one instant-messaging address of a contact, holding a rel type, a protocol, an
 * optional label and a primary flag. Two sets of static tables translate the stored URI values.
 * Rel URIs and protocol URIs each map to ResourceBundle keys for display, and to and from short
 * People API names; every converter passes unknown values through unchanged. getRelLabel combines
 * both into one caption, with the protocol name first and the rel text in parentheses. asGIM
 * copies the row into a feed element.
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
public class ContactIM implements ContactSubobject {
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

    private static final Map<String, String> _mapRelToResID = Arrays.stream(new String[][] { {"http://schemas.google.com/g/2005#home", "home" }, {"http://schemas.google.com/g/2005#netmeeting", "netmeeting"}, {"http://schemas.google.com/g/2005#other", "edit_other"}, {"http://schemas.google.com/g/2005#work", "work"}}).collect(Collectors.toMap(pair -> pair[0], pair->pair[1]));
    /**
     * The netmeeting rel maps to its own full URI, so both conversion directions leave it
     * unchanged while the other three become short names.
     */
    private static final Map<String, String> _mapRelToPeopleAPI = Arrays.stream(new String[][] { {"http://schemas.google.com/g/2005#home", "home" }, {"http://schemas.google.com/g/2005#netmeeting", "http://schemas.google.com/g/2005#netmeeting" }, {"http://schemas.google.com/g/2005#other", "other"}, {"http://schemas.google.com/g/2005#work", "work"}}).collect(Collectors.toMap(pair -> pair[0], pair->pair[1]));
    private static final Map<String, String> _mapPeopleAPIToRel = Arrays.stream(new String[][] { {"http://schemas.google.com/g/2005#home", "home" }, {"http://schemas.google.com/g/2005#netmeeting", "http://schemas.google.com/g/2005#netmeeting" }, {"http://schemas.google.com/g/2005#other", "other"}, {"http://schemas.google.com/g/2005#work", "work"}}).collect(Collectors.toMap(pair -> pair[1], pair->pair[0]));

    public static Set<String> getAvailableRel() {
        return _mapRelToResID.keySet();
    }

    public static String getRelLabel(ResourceBundle rb, String rel) {
        // Precondition: rel must be in getAvailableRel. Otherwise the lookup key is null and
        // getString throws NullPointerException.
        return rb.getString(_mapRelToResID.get(rel));
    }

    public static String fromPeopleAPIToRel(String peopleAPIRel) {
        String mapped = _mapPeopleAPIToRel.get(peopleAPIRel);
        return mapped != null ? mapped : peopleAPIRel;
    }

    public static String fromRelToPeopleAPI(String rel) {
        String mapped = _mapRelToPeopleAPI.get(rel);
        return mapped != null ? mapped : rel;
    }

    private static final Map<String, String> _mapProtocolToResID = Arrays.stream(new String[][] { {"http://schemas.google.com/g/2005#JABBER", "jabber" }, {"http://schemas.google.com/g/2005#AIM", "aim"}, {"http://schemas.google.com/g/2005#MSN", "msn"}, {"http://schemas.google.com/g/2005#YAHOO", "yahoo"}, {"http://schemas.google.com/g/2005#SKYPE", "skype"}, {"http://schemas.google.com/g/2005#QQ", "qq"}, {"http://schemas.google.com/g/2005#GOOGLE_TALK", "googletalk"}, {"http://schemas.google.com/g/2005#ICQ", "icq"}}).collect(Collectors.toMap(pair -> pair[0], pair->pair[1]));
    /**
     * Lists the same protocols as _mapProtocolToResID, but Google Talk maps to "googleTalk" here
     * versus the resource key "googletalk", so these two tables cannot be used in place of each
     * other.
     */
    private static final Map<String, String> _mapProtocolToPeopleAPI = Arrays.stream(new String[][] { {"http://schemas.google.com/g/2005#JABBER", "jabber" }, {"http://schemas.google.com/g/2005#AIM", "aim"}, {"http://schemas.google.com/g/2005#MSN", "msn"}, {"http://schemas.google.com/g/2005#YAHOO", "yahoo"}, {"http://schemas.google.com/g/2005#SKYPE", "skype"}, {"http://schemas.google.com/g/2005#QQ", "qq"}, {"http://schemas.google.com/g/2005#GOOGLE_TALK", "googleTalk"}, {"http://schemas.google.com/g/2005#ICQ", "icq"}}).collect(Collectors.toMap(pair -> pair[0], pair->pair[1]));
    private static final Map<String, String> _mapPeopleAPIToProtocol = Arrays.stream(new String[][] { {"http://schemas.google.com/g/2005#JABBER", "jabber" }, {"http://schemas.google.com/g/2005#AIM", "aim"}, {"http://schemas.google.com/g/2005#MSN", "msn"}, {"http://schemas.google.com/g/2005#YAHOO", "yahoo"}, {"http://schemas.google.com/g/2005#SKYPE", "skype"}, {"http://schemas.google.com/g/2005#QQ", "qq"}, {"http://schemas.google.com/g/2005#GOOGLE_TALK", "googleTalk"}, {"http://schemas.google.com/g/2005#ICQ", "icq"}}).collect(Collectors.toMap(pair -> pair[1], pair->pair[0]));

    public static Set<String> getAvailableProtocols() {
        return _mapProtocolToResID.keySet();
    }

    public static String getProtocolLabel(ResourceBundle rb, String protocol) {
        // Unlike the static getRelLabel, an unknown protocol is returned as its raw value instead
        // of failing.
        if (_mapProtocolToResID.containsKey(protocol)) {
            return rb.getString(_mapProtocolToResID.get(protocol));
        }
        else return protocol;
    }

    public static String fromPeopleAPIToProtocol(String peopleAPIProtocol) {
        String mapped = _mapPeopleAPIToProtocol.get(peopleAPIProtocol);
        return mapped != null ? mapped : peopleAPIProtocol;
    }

    public static String fromProtocolToPeopleAPI(String protocol) {
        String mapped = _mapProtocolToPeopleAPI.get(protocol);
        return mapped != null ? mapped : protocol;
    }

    public String getRelLabel(ResourceBundle rb) {
        // Default caption, kept when rel is non-null but matches none of the four checks below.
        String relRes = rb.getString("edit_other");
        if (rel != null) {
            if (rel.equals("http://schemas.google.com/g/2005#home")) {
                relRes = rb.getString("home");
            }
            if (rel.equals("http://schemas.google.com/g/2005#other")) {
                relRes = rb.getString("edit_other");
            }
            if (rel.equals("http://schemas.google.com/g/2005#work")) {
                relRes = rb.getString("work");
            }
            if (rel.equals("http://schemas.google.com/g/2005#netmeeting")) {
                // Not looked up in the bundle, so this caption stays in English for every locale.
                relRes = "Netmeeting";
            }

        }
        else {
            // With no rel, the custom label is used instead, and it may be null.
            relRes = label;
        }

        if (protocol != null) {
            // Saves the rel caption before relRes is overwritten with the protocol name, so it can
            // be appended afterwards.
            String additionalData = relRes;

            if (protocol.equals("http://schemas.google.com/g/2005#AIM")) {
                relRes = "AIM";
            }
            if (protocol.equals("http://schemas.google.com/g/2005#MSN")) {
                relRes = "MSN";
            }
            if (protocol.equals("http://schemas.google.com/g/2005#YAHOO")) {
                relRes = "Yahoo";
            }
            if (protocol.equals("http://schemas.google.com/g/2005#SKYPE")) {
                relRes = "Skype";
            }
            if (protocol.equals("http://schemas.google.com/g/2005#QQ")) {
                relRes = "QQ";
            }
            if (protocol.equals("http://schemas.google.com/g/2005#GOOGLE_TALK")) {
                relRes = "Google Talk";
            }
            if (protocol.equals("http://schemas.google.com/g/2005#ICQ")) {
                relRes = "ICQ";
            }
            if (protocol.equals("http://schemas.google.com/g/2005#JABBER")) {
                relRes = "Jabber";
            }

            // Example: rel work with protocol SKYPE gives "Skype (" plus the bundle's work text
            // plus ")". With a null rel and a null label, protocol AIM gives just "AIM".
            if (additionalData != null) {
                relRes += " (" + additionalData + ')';
            }
        }

        return relRes;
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

    @Column(length=32000)
    public String address;

    public String protocol;

    @Column(length=32000)
    public String label;
    public String rel;
    public boolean prim;

    @Nullable
    public GoogleContactsFeed.Entry.GIM asGIM() {
        // Copies all five fields one to one without translating rel or protocol, so the stored URI
        // forms are passed on as they are.
        GoogleContactsFeed.Entry.GIM gim = new GoogleContactsFeed.Entry.GIM();
        gim.address = address;
        gim.label = label;
        gim.primary = prim;
        gim.protocol = protocol;
        gim.rel = rel;
        return gim;
    }
}
