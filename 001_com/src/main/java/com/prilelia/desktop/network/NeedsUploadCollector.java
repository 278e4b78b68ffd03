/*
 * Collects every task with the needsUpload flag into the given list; uploadChanges uses it to find
 * tasks that must be sent.
 */
package com.prilelia.desktop.network;

import com.prilelia.desktop.model.db.GTasksTask;

import java.util.List;

final class NeedsUploadCollector implements TaskProcessor2 {
	private GoogleTasksManager manager;
	private List collected;

	NeedsUploadCollector(GoogleTasksManager manager, List collected) {
		this.manager = manager;
		this.collected = collected;
	}

	@Override
	public final void process(GTasksTask task) {
		if (task.isNeedsUpload()) {
			collected.add(task);
		}
	}
}
