/*
 * Persists a snoozed notification as a JPA entity: its alert text, the key of the event it belongs
 * to, a repeat count and the date it should fire again. The notification-based constructor copies
 * only the text, event key and count, so a caller must set the fire date before saving.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.model.EventPkHolder;
import com.prilelia.desktop.model.NotificationItem;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class SnoozedReminder implements EventPkHolder, PrimaryKeyed {

    /**
     * The database fills this in on insert through an identity column; until then it holds 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;


    private Date firedate;

    @Column(length = 32000)
    private String alertbody;
    private String eventPk;
    private int repeatcount;

    public SnoozedReminder() {

    }

    /**
     * Leaves firedate null. The title is converted with toString, so a null title throws.
     */
    public SnoozedReminder(NotificationItem notificationItem) {
        this.alertbody = notificationItem.title.toString();
        this.eventPk = notificationItem.intentPk;
        this.repeatcount = notificationItem.position;
    }

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public Date getFiredate() {
        return firedate;
    }

    public void setFiredate(Date firedate) {
        this.firedate = firedate;
    }

    public String getAlertbody() {
        return alertbody;
    }

    public void setAlertbody(String alertbody) {
        this.alertbody = alertbody;
    }

    @Override
    public String getEventPk() {
        return eventPk;
    }

    public void setEventPk(String eventPk) {
        this.eventPk = eventPk;
    }

    public int getRepeatcount() {
        return repeatcount;
    }

    public void setRepeatcount(int repeatcount) {
        this.repeatcount = repeatcount;
    }
}
