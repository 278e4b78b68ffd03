/*
 * A stored folder node in the template tree that holds a name, an expanded flag and a linkedEvents
 * flag. It orders itself among its siblings with the same fkPrevFolder and fkPrevEvent pair that
 * TemplateEvent uses. setPrevObject records the predecessor, and createJSON turns the parent and
 * predecessor into sync ids before Jackson serialises the bean and the local keys are removed.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.network.calengooserver.sync.SyncIds;
import com.prilelia.desktop.network.calengooserver.sync.SyncItem;
import com.prilelia.desktop.network.calengooserver.templates.TemplatesApi;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.persistency.NotPersisted;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public class TemplateFolder implements TemplateOrder, PrimaryKeyed, TemplatesApi {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;
    private int fkParentFolder;
    private int fkPrevFolder;
    /**
     * After setPrevObject at most one of fkPrevFolder and fkPrevEvent is non-zero; 0 means no
     * predecessor of that kind.
     */
    private int fkPrevEvent;
    private String name;
    private String syncID;
    private long syncChangeStamp;
    /**
     * The syncDeleted, parentSyncID and prevSyncID fields stay out of the table; createJSON
     * refills parentSyncID and prevSyncID on every call.
     */
    @NotPersisted
    private boolean syncDeleted;
    @NotPersisted
    private String parentSyncID;
    @NotPersisted
    private String prevSyncID;
    private boolean linkedEvents;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    /**
     * The folder starts expanded, both for new objects and for rows whose column has no value.
     */
    @Column(columnDefinition = "boolean default true")
    private boolean expanded = true;

    @Override
    public int getFkParentFolder() {
        return fkParentFolder;
    }

    @Override
    public void setFkParentFolder(int fkParentFolder) {
        this.fkParentFolder = fkParentFolder;
    }

    @Override
    public int getFkPrevFolder() {
        return fkPrevFolder;
    }

    @Override
    public void setFkPrevFolder(int fkPrevFolder) {
        this.fkPrevFolder = fkPrevFolder;
    }

    @Override
    public int getFkPrevEvent() {
        return fkPrevEvent;
    }

    @Override
    public void setFkPrevEvent(int fkPrevEvent) {
        this.fkPrevEvent = fkPrevEvent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLinkedEvents() {
        return linkedEvents;
    }

    public void setLinkedEvents(boolean linkedEvents) {
        this.linkedEvents = linkedEvents;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public void setPrevObject(TemplateOrder object) {
        // The predecessor's type picks which key gets its pk; a null or other predecessor clears
        // both keys, placing the folder first among its siblings.
        setFkPrevEvent(object instanceof TemplateEvent?object.getPk():0);
        setFkPrevFolder(object instanceof TemplateFolder?object.getPk():0);
    }

    @Nullable
    @Override
    public String getSyncID() {
        return syncID;
    }

    @Override
    public void setSyncID(String syncID) {
        this.syncID = syncID;
    }

    public long getSyncChangeStamp() {
        return syncChangeStamp;
    }

    @Override
    public void setSyncChangeStamp(long syncChangeStamp) {
        this.syncChangeStamp = syncChangeStamp;
    }

    public boolean isSyncDeleted() {
        return syncDeleted;
    }

    public void setSyncDeleted(boolean syncDeleted) {
        this.syncDeleted = syncDeleted;
    }

    @Nullable
    public String getParentSyncID() {
        return parentSyncID;
    }

    public void setParentSyncID(String parentSyncID) {
        this.parentSyncID = parentSyncID;
    }

    @Nullable
    public String getPrevSyncID() {
        return prevSyncID;
    }

    public void setPrevSyncID(String prevSyncID) {
        this.prevSyncID = prevSyncID;
    }

    @NotNull
    public JsonNode createJSON(ValueProvider parentSyncIdProvider, @NotNull LayoutContext layoutContext) {
        // The parent's sync id comes from the provider's value, cast to SyncItem. prevSyncID is
        // reset so a stale value from an earlier call is not sent.
        setParentSyncID(SyncIds.syncIdOf((SyncItem)parentSyncIdProvider.get()));
        setPrevSyncID(null);
        if (fkPrevFolder > 0) {
            TemplateFolder prevFolder = Database.getInstance().findByPk(fkPrevFolder, TemplateFolder.class);
            if (prevFolder != null) {
                setPrevSyncID(SyncIds.syncIdOf(prevFolder));
            }
        }
        // The event predecessor is checked last, so it would win if both keys were set. A missing
        // predecessor row leaves prevSyncID null.
        if (fkPrevEvent > 0) {
            TemplateEvent prevEvent = Database.getInstance().findByPk(fkPrevEvent, TemplateEvent.class);
            if (prevEvent != null) {
                setPrevSyncID(SyncIds.syncIdOf(prevEvent));
            }
        }

        // After Jackson converts the bean through its getters, the local keys are removed, so the
        // folder's position is sent only as sync ids. Unlike TemplateEvent there is no calendar to
        // resolve here.
        ObjectNode node = new ObjectMapper().convertValue(this, ObjectNode.class);

        node.remove("pk");
        node.remove("fkParentFolder");
        node.remove("fkPrevFolder");
        node.remove("fkPrevEvent");

        return node;
    }

    public void updateFromJsonNode(@NotNull JsonNode node) {
    }
}
