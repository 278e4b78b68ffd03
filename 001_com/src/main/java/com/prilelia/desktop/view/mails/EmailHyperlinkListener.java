/*
 * Opens activated hyperlinks in the system browser or the mail composer, using the link's
 * description string as the address; entered and exited events do nothing.
 */
package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.controller.AppUtils;
import com.prilelia.desktop.controller.Browser;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.net.URI;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.lang.StringUtils;

final class EmailHyperlinkListener implements HyperlinkListener {

    private LayoutContext layoutContext;
    private EmailView emailView;
    EmailHyperlinkListener(EmailView emailView, LayoutContext layoutContext) {
        this.emailView = emailView;
        this.layoutContext = layoutContext;
    }

    @Override
    public final void hyperlinkUpdate(HyperlinkEvent e) {
        HyperlinkEvent.EventType eventType = e.getEventType();
        // Surrounding whitespace is trimmed so it does not end up inside the URI.
        String url = StringUtils.trim(e.getDescription());


        if (eventType.equals(HyperlinkEvent.EventType.ACTIVATED)) {
            // Pipe characters are escaped first because URI.create throws IllegalArgumentException
            // on characters a URI may not contain.
            Browser.openURLWithSystemBrowserOrMailComposer(URI.create(AppUtils.escapeUrlPipes(url)), layoutContext);
        } else if (eventType.equals(HyperlinkEvent.EventType.ENTERED)) {
        } else if (eventType.equals(HyperlinkEvent.EventType.EXITED)) {
        }

    }

}
