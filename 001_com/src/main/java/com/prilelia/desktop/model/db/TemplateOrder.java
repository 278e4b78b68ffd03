/*
 * Declares keyed, syncable entries ordered by integer links to a parent folder, a previous folder
 * and a previous event, set either directly or from another entry.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.network.calengooserver.sync.SyncEntity;

/**
 * Interface for objects to do persisted ordering.
 */
public interface TemplateOrder extends PrimaryKeyed, SyncEntity {
	
	int getFkParentFolder();
	void setFkParentFolder(int fkParentFolder);
	int getFkPrevFolder();
	void setFkPrevFolder(int fkPrevFolder);
	int getFkPrevEvent();
	void setFkPrevEvent(int fkPrevEvent);
	@Override
	int getPk();

	void setPrevObject(TemplateOrder prevObject);

}
