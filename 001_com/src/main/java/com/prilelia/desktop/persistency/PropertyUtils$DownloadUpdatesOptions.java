package com.prilelia.desktop.persistency;

public enum PropertyUtils$DownloadUpdatesOptions {

	ALWAYS, ASK, NEVER,

}
