package com.prilelia.desktop.persistency.tasks;

import com.prilelia.desktop.model.db.TasksAccount;

/**
 * Base class for task synchronization.
 *
 */
public abstract class TasksSyncBase {
    protected TasksAccount account;

    /**
     * Creates a new sync base.
     *
     * @param account the account
     */
    protected TasksSyncBase(final TasksAccount account) {

        // Stored as given; subclasses read it through this protected field.
        this.account = account;
    }
}
