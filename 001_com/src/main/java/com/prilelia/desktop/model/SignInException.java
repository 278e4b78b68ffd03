package com.prilelia.desktop.model;

import com.prilelia.desktop.model.db.TasksAccount;

public final class SignInException extends Exception {

    private TasksAccount account;

    public SignInException(TasksAccount account) {
        super();
        this.account = account;
    }


    public SignInException() {
        super();
    }


    @Override
    public String getLocalizedMessage() {
        return "Could not sign in.";
    }
}
