/*
 * Holds a named keyword with a sort order and flags that choose which fields are searched (title,
 * location, description). The calendars it applies to are kept as one string and parsed into an
 * integer set on request.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.persistency.PropertyUtils;

import java.util.Set;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keywords in PrileLia.
 */
public class Keyword implements PrimaryKeyed {

    /**
     * The primary key required by Hibernate.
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

    private int sortOrder;

    private String name;

    /**
     * The foreign calendar keys.
     */
    private String fkCalendars;

    /**
     * The title flag starts true and the other two start false, so a fresh keyword searches only
     * titles until its flags are changed.
     */
    private boolean searchTitle = true;

    private boolean searchLocation;

    private boolean searchDescription;

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(final int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Stays null until setName is called, hence the Nullable contract.
     */
    @Nullable
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getFkCalendars() {
        return fkCalendars;
    }

    /**
     * Stores the string exactly as given, with no format check here. Parsing happens only in
     * getFilteredFkCalendars.
     */
    public void setFkCalendars(final String fkCalendars) {
        this.fkCalendars = fkCalendars;
    }

    public boolean isSearchTitle() {
        return searchTitle;
    }

    public void setSearchTitle(final boolean searchTitle) {
        this.searchTitle = searchTitle;
    }

    public boolean isSearchLocation() {
        return searchLocation;
    }

    public void setSearchLocation(final boolean searchLocation) {
        this.searchLocation = searchLocation;
    }

    public boolean isSearchDescription() {
        return searchDescription;
    }

    public void setSearchDescription(final boolean searchDescription) {
        this.searchDescription = searchDescription;
    }

    /**
     * @return The filtered foreign calendar keys.
     */
    @NotNull
    public Set<Integer> getFilteredFkCalendars() {
        // Parses the stored string again on every call, so a value set through setFkCalendars
        // shows up at once, and the annotation promises callers a set rather than null.
        return PropertyUtils.parseIntegerSet(fkCalendars);
    }
}
