/*
 * Redraw hook that shows the email view's current message again, passing false as showMessage's
 * second argument.
 */
package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.persistency.Redrawable;

final class EmailRedrawListener implements Redrawable {

    private EmailView emailView;

    EmailRedrawListener(EmailView emailView) {
        this.emailView = emailView;
    }

    @Override
    public final void redraw() {
        emailView.showMessage(emailView.getCurrentMessage(), false);
    }
}
