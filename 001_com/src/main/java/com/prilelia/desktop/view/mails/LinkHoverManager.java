/*
 * Holds the shared hover state for link tooltips in a WebView and wires listeners onto its
 * anchors. installHoverListeners attaches one LinkHoverListener for mouseover and one lambda for
 * mouseout to each anchor in the loaded document. On mouseout the lambda hides any Tooltip,
 * removes the label box and clears the pending flag, which stops the hover listener from
 * rescheduling.
 */
package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.foundation.DialogUtils;

import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebView;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public final class LinkHoverManager {

    // ***************************************
    // Properties
    // ***************************************
    /**
     * The box currently showing the hovered link's address.
     */
    HBox tooltipBox;
    Tooltip tooltip;
    /**
     * Set by mouseover and cleared by mouseout; the delayed check reschedules itself only while
     * this is true.
     */
    boolean hoverPending = false;

    // ***************************************
    // Constructors
    // ***************************************

    public LinkHoverManager() {
    }

    // ***************************************
    // Methods
    // ***************************************

    public final void installHoverListeners(final WebView webView) {
        final LinkHoverListener foreverMouseHoverListener = new LinkHoverListener(this, webView);
        final EventListener onMouseOutListener = e -> {
            if (tooltip != null) {
                tooltip.hide();
            }
            tooltip = null;
            clearTooltip();
            hoverPending = false;
        };

        // Only anchors present in the document at call time get listeners; anchors added later are
        // not covered.
        final Document doc = webView.getEngine().getDocument();
        final NodeList links = doc.getElementsByTagName("a");
        for (int i = 0; i < links.getLength(); i++) {
            final EventTarget et = (EventTarget) links.item(i);
            et.addEventListener("mouseover", foreverMouseHoverListener, false);
            et.addEventListener("mouseout", onMouseOutListener, false);
        }
    }

    public final void clearTooltip() {
        if (tooltipBox != null) {
            DialogUtils.removeFromParent(tooltipBox);
        }
        tooltipBox = null;
    }
}
