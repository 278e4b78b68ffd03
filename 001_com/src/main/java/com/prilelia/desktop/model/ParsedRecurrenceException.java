/*
 * JPA entity for one exception date of a parsed recurrence. It holds a generated key, a foreign
 * key taken from the constructor's fkParsedRecurrence argument, a has-time flag, a time-zone
 * string and the date.
 */
package com.prilelia.desktop.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import com.prilelia.desktop.model.db.PrimaryKeyed;

@Entity
public class ParsedRecurrenceException implements PrimaryKeyed {

    /**
     * With IDENTITY the database assigns pk on insert, so objects built by the constructor hold 0
     * until they are persisted.
     */
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    private int fkParsedRecurrenceException;

    private boolean hasTime;

    private String tz;
	private Date datetime;

    public ParsedRecurrenceException() {
        // Empty constructor for reflection
    }

    public ParsedRecurrenceException(int fkParsedRecurrence, boolean hasTime, String tz, Date datetime) {
        super();

        this.fkParsedRecurrenceException = fkParsedRecurrence;
        this.hasTime = hasTime;
        this.tz = tz;
        this.datetime = datetime;
    }

    public int getFkParsedRecurrenceException() {
        return fkParsedRecurrenceException;
    }

    public boolean isHasTime() {
        return hasTime;
    }

    public String getTz() {
        return tz;
    }

    public Date getDatetime() {
        return datetime;
    }

    /**
     * After construction only the date can be changed; the other mapped fields have getters only.
     */
    public void setDatetime(Date datetime) {
        this.datetime=datetime;
    }
}
