/*
 * Builds two ordinal-indexed lookup tables for TasksAccount's enums: TasksAccountSubType (OWNCLOUD
 * 1, YAHOO 2) and TasksAccountType (GOOGLE_TASKS_NEW 1 through EXCHANGE_GRAPH_API 8). Both are
 * filled once when the class is initialized; any constant not listed keeps 0.
 */
package com.prilelia.desktop.model.db;

final class TasksAccountSwitchMap {
    static final int[] $SwitchMap$com$prilelia$desktop$model$db$TasksAccount$TasksAccountType;
    /**
     * Allocated in its declaration, which runs before the static block; the TasksAccountType table
     * is only created partway through that block.
     */
    static final int[] $SwitchMap$com$prilelia$desktop$model$db$TasksAccount$TasksAccountSubType = new int[TasksAccount.TasksAccountSubType.values().length];

    static {
        // Each assignment has its own try, so a constant absent from the enum at run time costs
        // only that slot, left at 0, instead of aborting initialization.
        try {
            $SwitchMap$com$prilelia$desktop$model$db$TasksAccount$TasksAccountSubType[TasksAccount.TasksAccountSubType.OWNCLOUD.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilelia$desktop$model$db$TasksAccount$TasksAccountSubType[TasksAccount.TasksAccountSubType.YAHOO.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$prilelia$desktop$model$db$TasksAccount$TasksAccountType = new int[TasksAccount.TasksAccountType.values().length];
        try {
            // Numbers follow this listing order, e.g. LOCAL_SYNC reads 3 and CALDAV 5, whatever
            // ordinals those constants have in TasksAccountType.
            $SwitchMap$com$prilelia$desktop$model$db$TasksAccount$TasksAccountType[TasksAccount.TasksAccountType.GOOGLE_TASKS_NEW.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilelia$desktop$model$db$TasksAccount$TasksAccountType[TasksAccount.TasksAccountType.LOCAL.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilelia$desktop$model$db$TasksAccount$TasksAccountType[TasksAccount.TasksAccountType.LOCAL_SYNC.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilelia$desktop$model$db$TasksAccount$TasksAccountType[TasksAccount.TasksAccountType.TOODLEDO.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilelia$desktop$model$db$TasksAccount$TasksAccountType[TasksAccount.TasksAccountType.CALDAV.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilelia$desktop$model$db$TasksAccount$TasksAccountType[TasksAccount.TasksAccountType.MACOS.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilelia$desktop$model$db$TasksAccount$TasksAccountType[TasksAccount.TasksAccountType.EXCHANGE.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilelia$desktop$model$db$TasksAccount$TasksAccountType[TasksAccount.TasksAccountType.EXCHANGE_GRAPH_API.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
    }
}
