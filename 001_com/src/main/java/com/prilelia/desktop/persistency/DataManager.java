package com.prilelia.desktop.persistency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The background executor of the data layer (it writes settings off the FX thread).
 */
final class DataManager {

	static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "DataManager");
		thread.setDaemon(true);
		return thread;
	});

	private DataManager() {
	}
}
