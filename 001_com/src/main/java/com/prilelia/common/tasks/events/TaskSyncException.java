/*
 * Checked throwable with no members beyond those inherited from Throwable.
 */
package com.prilelia.common.tasks.events;

public final class TaskSyncException extends Throwable {
}
