package com.prilelia.desktop.network;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.persistency.Database;

import app.content.UiUtils;

import java.util.ArrayList;

import unnamed.PrileLiaHelper;

/**
 * Uploads the task lists of the account that were created or changed on this device, before its tasks are
 * uploaded: a new list (without identifier) is created on the server, a modified one updated.
 */
final class TaskListSyncer {

    private final GoogleTasksManager manager;
    private final UiUtils uiUtils;
    private final ConvertTranslations translations;
    private final TasksAccount account;

    /** The account had to be connected and was not: nothing can be uploaded. */
    boolean pending;

    /** A list was uploaded. */
    boolean changed;

    /** The user was already asked to connect the account. */
    boolean accountRequested;

    TaskListSyncer(GoogleTasksManager manager, UiUtils uiUtils, ConvertTranslations translations, TasksAccount account) {
        this.manager = manager;
        this.uiUtils = uiUtils;
        this.translations = translations;
        this.account = account;
    }

    TaskListSyncer syncTaskLists() {
        for (GTasksList list : new ArrayList<>(manager.getTaskLists())) {
            if (list.getFkAccount() != account.getPk() || list.isDeleted()
                    || (list.getIdentifier() != null && !list.isModified())) {
                continue;
            }
            if (!accountRequested && !manager.apiClient.isAuthorized()) {
                manager.connectAccount(uiUtils, translations, account);
                accountRequested = true;
                if (!manager.apiClient.isAuthorized()) {
                    pending = true;
                    return this;
                }
            }
            PrileLiaHelper.printInfo("Tasks: upload list: " + list.getName());
            if (list.getIdentifier() == null) {
                list.setIdentifier(manager.apiClient.createList(list.getName()));
            } else {
                manager.apiClient.updateList(list);
            }
            list.setModified(false);
            Database.getInstance().save(list);
            changed = true;
        }
        return this;
    }
}
