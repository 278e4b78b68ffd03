/*
 * Turns a DOM click into a Swing HyperlinkEvent. It finds an href on the target or one of its
 * element ancestors. It then posts an ACTIVATED event carrying that href to every listener of the
 * owning HyperlinkBroadcaster.
 */
package com.prilelia.desktop.foundation;

import javafx.application.Platform;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

final class LinkClickHandler implements EventListener {

    private LinkClickAttacher listener;

    LinkClickHandler(LinkClickAttacher listener) {
        this.listener = listener;
    }

    @Override
    public final void handleEvent(Event event) {
        String eventType = event.getType();
        if (eventType.equals("click")) {
            HyperlinkEvent.EventType linkEventType = HyperlinkEvent.EventType.ACTIVATED;
            Element anchorEl = (Element)event.getTarget();
            String hrefLink = anchorEl.getAttribute("href");
            // Walks upward through element parents until one yields an href, and stops at the
            // first parent that is not an Element.
            while (hrefLink == null) {
                Node parent = anchorEl.getParentNode();
                if (parent != null && parent instanceof Element) {
                    anchorEl = (Element)parent;
                    hrefLink = anchorEl.getAttribute("href");
                } else {
                    break;
                }
            }
            if (hrefLink == null) {
                return;
            }
            final String finalLink = hrefLink;
            // runLater returns at once, so listeners run later on the JavaFX application thread,
            // after this handler has finished.
            Platform.runLater(()->{
                HyperlinkEvent e =
                    new HyperlinkEvent(this.listener.owner, linkEventType, null, finalLink);
                for (HyperlinkListener l : this.listener.owner.hyperlinkListeners) {
                    l.hyperlinkUpdate(e);
                }
            });
            /* To prevent the default anchor page load */
            if (this.listener.owner.consumeDefault) {
                // This runs synchronously, before the posted notification. It cancels the
                // WebView's own navigation within the same event dispatch.
                event.preventDefault();
            }
        }
    }
}
