package com.prilelia.desktop.model.db;

public enum Action$Type {
	INTERNAL, OPEN_URL, RUN_COMMAND
}
