/*
 * Tombstone for a deleted template, inheriting all its behaviour from DeletedSyncItem.
 */
package com.prilelia.desktop.model.db;

public class DeletedTemplate extends DeletedSyncItem {
	public DeletedTemplate() {
	}

	public DeletedTemplate(String syncID, long syncChangeStamp) {
		super(syncID, syncChangeStamp);
	}
}
