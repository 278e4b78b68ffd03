/*
 * Base for tombstones of deleted sync items. Only the sync ID and change stamp are kept. The item
 * always reports itself as deleted, with no parent or previous sync ID, and the matching setters
 * ignore their input. createJSON exports the item through Jackson, and updateFromJsonNode takes
 * nothing back.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.network.calengooserver.templates.TemplatesApi;
import com.prilelia.desktop.persistency.NotPersisted;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DeletedSyncItem implements PrimaryKeyed, TemplatesApi {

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


	private String syncID;
	private long syncChangeStamp;

	@NotPersisted
	private boolean syncDeleted;
	@NotPersisted
	private String parentSyncID;
	@NotPersisted
	private String prevSyncID;


	public DeletedSyncItem() {
	}

	/**
	 * Builds a tombstone directly from the deleted item's sync ID and change stamp.
	 */
	public DeletedSyncItem(String syncID, long syncChangeStamp) {
		this.syncID = syncID;
		this.syncChangeStamp = syncChangeStamp;
	}

	@Override
	@Nullable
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
		// The constant true marks every instance as a deletion, whatever was passed to
		// setSyncDeleted.
		return true;
	}

	public void setSyncDeleted(boolean syncDeleted) {
		// Nothing to do.
	}

	public @Nullable String getParentSyncID() {
		return null;
	}

	public void setParentSyncID(String parentSyncID) {

	}

	public @Nullable String getPrevSyncID() {
		return null;
	}

	public void setPrevSyncID(String prevSyncID) {

	}

	public @NotNull JsonNode createJSON(@NotNull final ValueProvider valueProvider, @NotNull final LayoutContext layoutContext) {
		final ObjectMapper objectMapper = new ObjectMapper();
		// Jackson converts the object through its public field and getters, so the output includes
		// syncDeleted as true and null parent and previous IDs; the local pk is removed before
		// export.
		ObjectNode result = objectMapper.convertValue(this, ObjectNode.class);
		result.remove("pk");
		return result;
	}

	public void updateFromJsonNode(@NotNull final JsonNode jsonNode) {
		// Nothing to do.
	}
}
