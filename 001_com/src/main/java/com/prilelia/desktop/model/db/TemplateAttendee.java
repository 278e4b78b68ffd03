/*
 * Maps template attendees as their own JPA entity, adding no fields to BaseAttendee.
 */
package com.prilelia.desktop.model.db;

import javax.persistence.Entity;

@Entity
public class TemplateAttendee extends BaseAttendee {}
