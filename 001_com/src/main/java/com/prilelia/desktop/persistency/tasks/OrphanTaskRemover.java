/*
 * A task visitor that removes local tasks whose identifier is absent from a set of known
 * identifiers. Each removal goes through the owning synchronizer's deleteTask.
 */
package com.prilelia.desktop.persistency.tasks;

import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.network.TaskProcessor2;

import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Removes orphan tasks.
 *
 */
final class OrphanTaskRemover implements TaskProcessor2 {
	private ToodledoTasksSynchronizer owner;
	private Set knownIdentifiers;

	OrphanTaskRemover(ToodledoTasksSynchronizer owner,
			Set knownIdentifiers) {
		this.owner = owner;
		this.knownIdentifiers = knownIdentifiers;
	}
	
	/**
	 * Deletes tasks whose identifier is not among the known identifiers.
	 * 
	 * @see com.prilelia.desktop.network.TaskProcessor2#process(com.prilelia.desktop.model.db.GTasksTask)
	 */
	@Override
	public final void process(GTasksTask task) {
		// Tasks with a blank identifier are skipped. They could never match the set, so this keeps
		// local tasks that have not received an identifier yet.
		if (!StringUtils.isBlank(task.getIdentifier())
				&& !knownIdentifiers.contains(task.getIdentifier())) {
			owner.deleteTask(task);
		}
	}

}
