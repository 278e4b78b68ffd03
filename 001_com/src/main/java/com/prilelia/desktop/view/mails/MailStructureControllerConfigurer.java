/*
 * Hands the email view's current message to a MailStructureController; passing any other object
 * type throws ClassCastException at the cast.
 */
package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.controller.MailStructureController;
import com.prilelia.desktop.foundation.ControllerConfigurator;

final class MailStructureControllerConfigurer implements ControllerConfigurator {
    private EmailView emailView;
    MailStructureControllerConfigurer(EmailView emailView) {
        this.emailView = emailView;
    }

    @Override
    public final void configureController(Object object) {
        ((MailStructureController) object).setMailMessage(emailView.getCurrentMessage());
    }
}
