/*
 * Adapts the email view to the Redrawable callback, so every redraw request refreshes the view's
 * content.
 */
package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.persistency.Redrawable;

final class EmailViewRedrawListener implements Redrawable {

    private EmailView emailView;
    EmailViewRedrawListener(EmailView emailView) {
        this.emailView = emailView;
    }

    @Override
    public final void redraw() {
        this.emailView.refreshContent();
    }
}
