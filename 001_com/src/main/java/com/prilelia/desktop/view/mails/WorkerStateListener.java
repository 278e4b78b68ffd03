/*
 * Counts pending loads in DialogUtils.scheduledCount while the email view hides images, and
 * installs hover listeners on the single-email web view each time the observed worker succeeds.
 */
package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.foundation.DialogUtils;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;

final class WorkerStateListener implements ChangeListener<Worker.State> {

    private EmailView emailView;
    WorkerStateListener(EmailView emailView) {
        this.emailView = emailView;
    }

    @Override
    public final void changed(ObservableValue observable, Worker.State oldValue, final Worker.State newValue) {
        if (!emailView.getShowImages()) {
            if (newValue == Worker.State.SCHEDULED) {
                DialogUtils.scheduledCount++;
            }
            // Any terminal state decrements, never below zero: SCHEDULED then SUCCEEDED takes the
            // count 0 to 1 to 0, and a further FAILED leaves it at 0.
            if (newValue==Worker.State.SUCCEEDED || newValue==Worker.State.CANCELLED || newValue==Worker.State.FAILED) {
                if (DialogUtils.scheduledCount>0) {
                    DialogUtils.scheduledCount--;
                }
            }
        }  else {
            DialogUtils.scheduledCount=0;
        }

        if (newValue == Worker.State.SUCCEEDED) {
            emailView.getMessageViewState().installHoverListeners(emailView.webViewSingleEmail);
        }
    }
}
