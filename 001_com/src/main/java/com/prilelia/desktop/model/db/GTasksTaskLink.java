package com.prilelia.desktop.model.db;

import com.prilelia.desktop.persistency.tasks.RemoteTaskList;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * Stores a link attached to a task through fkTask, with a type, a description and a target.
 */
@Entity
public class GTasksTaskLink implements PrimaryKeyed {

    /**
     * The primary key required by Hibernate.
     */
    @Id
    @GeneratedValue(strategy=GenerationType.IDENTITY)
    public int pk;
    @Override
    public int getPk() {
        return pk;
    }
    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    /**
     * The foreign key for the task.
     */
    private int fkTask;

    /**
     * The link type.
     */
    private String type;

    /**
     * The description.
     */
    @Column(length=32000)
    private String description;

    /**
     * The link.
     */
    @Column(length=32000)
    private String link;

    /**
     * @return the fkTask
     */
    public int getFkTask() {
        return fkTask;
    }

    /**
     * @param fkTask the fkTask to set
     */
    public void setFkTask(final int fkTask) {
        this.fkTask = fkTask;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(final String type) {
        this.type = type;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * @return the link
     */
    public String getLink() {
        return link;
    }

    /**
     * @param link the link to set
     */
    public void setLink(final String link) {
        this.link = link;
    }

    /**
     * href comes from link and name from description; the type and fkTask are not carried over.
     */
    public RemoteTaskList asLink() {
        final RemoteTaskList link = new RemoteTaskList();
        link.href = getLink();
        link.name = getDescription();
        return link;
    }
}
