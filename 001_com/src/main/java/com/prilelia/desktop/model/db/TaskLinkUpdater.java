/*
 * A Runnable that points each link in the list at the task's primary key and saves it through the
 * shared Database instance, one save per link.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.persistency.Database;

import java.util.Iterator;
import java.util.List;

final class TaskLinkUpdater implements Runnable {
    private GTasksTask task;
    private List links;

    TaskLinkUpdater(GTasksTask task, List links) {
        this.task = task;
        this.links = links;
    }

    @Override
    public final void run() {
        Iterator iterator = this.links.iterator();

        while(iterator.hasNext()) {
            GTasksTaskLink link = (GTasksTaskLink)iterator.next();
            // The key is read when run executes, not when the updater is built, so it reflects the
            // task at that moment.
            link.setFkTask(this.task.getPk());
            Database.getInstance().save(link);
        }

    }
}
