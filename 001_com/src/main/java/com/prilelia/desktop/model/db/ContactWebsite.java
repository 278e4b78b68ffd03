/*
 * Persists one website of a contact, linked through fkContact, with its rel code, URL, free-text
 * label and primary flag. A rel code becomes a display label through a resource bundle in one of
 * two ways: the static lookup uses the fixed rel-to-key map, and the instance method runs its own
 * case-insensitive checks. asWebsite copies the row into a Google contacts feed website.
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
public class ContactWebsite implements ContactSubobject {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	public int getPk() {
		return pk;
	}
	public void setPk(final int pk) {
		this.pk = pk;
	}


	public int fkContact;
    public String rel;
    @Column(length = 32000)
    public String href;
    @Column(length = 32000)
    public String label;
    public boolean prim;


    /**
     * Returns the key set of the rel map, so callers get exactly the eight rel codes that the
     * static getRelLabel can resolve.
     */
    public static Set<String> getAvailableRel() {
    	return _mapRelToResID.keySet();
    }
    

	/**
	 * Maps each rel code to its resource bundle key; Collectors.toMap throws on a repeated code in
	 * the first column, which would fail class initialization.
	 */
	private static final Map<String, String> _mapRelToResID = Arrays.stream(new String[][] {
            {"home-page", "homepage"},
            {"blog", "blog"},
            {"profile", "profile"},
            {"home", "home"},
            {"other", "edit_other"},
            {"work", "work"},
            {"ftp", "ftp"},
            {"freeBusy", "freebusy"},
    }).collect(Collectors.toMap(ss -> ss[0], ss -> ss[1]));
    
    /**
     * Returns the translated label for the given rel ID.
     * @param translations a resource bundle containing the translations
     * @param id this is the ID, without translation
     * @return the translation
     */
    public static String getRelLabel(final ResourceBundle translations, final String id) {
    	// Matching here is case-sensitive; an id outside the map yields a null key, which
    	// ResourceBundle.getString rejects with a NullPointerException.
    	return translations.getString(_mapRelToResID.get(id));
    }

    public String getRelLabel(ResourceBundle resourceBundle) {
		// Starts from the other label, so a rel that matches no known code, such as custom, still
		// gets a translation; each check ignores case, so WORK resolves to the work key. When rel
		// is null, the stored label is returned instead.
		String relResult=resourceBundle.getString("edit_other");

		if (rel!=null) {
			if (rel.equalsIgnoreCase("home-page")) {
				relResult=resourceBundle.getString("homepage");
			}
			if (rel.equalsIgnoreCase("blog")) {
				relResult=resourceBundle.getString("blog");
			}
			if (rel.equalsIgnoreCase("profile")) {
				relResult=resourceBundle.getString("profile");
			}
			if (rel.equalsIgnoreCase("home")) {
				relResult=resourceBundle.getString("home");
			}
			if (rel.equalsIgnoreCase("other")) {
				relResult=resourceBundle.getString("edit_other");
			}
			if (rel.equalsIgnoreCase("work")) {
				relResult=resourceBundle.getString("work");
			}
			if (rel.equalsIgnoreCase("ftp")) {
				relResult=resourceBundle.getString("ftp");
			}
			if (rel.equalsIgnoreCase("freeBusy")) {
				relResult=resourceBundle.getString("freebusy");
			}
		}
		else {
			relResult=this.label;
		}

		return relResult;
	}

	public int getFkContact() {
		return fkContact;
	}

	public void setFkContact(final int fkContact) {
		this.fkContact = fkContact;
	}

    public @Nullable GoogleContactsFeed.Entry.Website asWebsite() {
        GoogleContactsFeed.Entry.Website result;
        result=new GoogleContactsFeed.Entry.Website();
        result.rel=rel;
        result.href=href;
        result.label=label;
        // The feed carries the primary flag as the text true or false.
        result.primary=prim?"true":"false";
        return result;
    }
}
