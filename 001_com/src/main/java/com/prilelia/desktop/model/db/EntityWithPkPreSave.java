package com.prilelia.desktop.model.db;

public interface EntityWithPkPreSave extends HasPrimaryKey {

	void preSave();

}
