/*
 * Shows a small label with a link's address after the pointer rests on a link in a WebView. On a
 * DOM mouseover, it climbs from the event target to the enclosing anchor, marks a hover as pending
 * on the shared manager and schedules a check one second later. The check runs on the FX thread.
 * If the pointer is still within 15 pixels of its starting point, the check replaces any existing
 * tooltip with a new box added to the WebView's parent. Otherwise it reschedules itself from the
 * new position, as long as the manager still reports a pending hover.
 */
package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.TimerScheduler;

import java.awt.MouseInfo;
import java.awt.Point;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebView;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

final class LinkHoverListener implements EventListener {

    private WebView webView;
    private LinkHoverManager manager;

    LinkHoverListener(LinkHoverManager manager, WebView webView) {
        this.manager = manager;
        this.webView = webView;
    }

    @Override
    public final void handleEvent(Event ev) {
        Element element = (Element) ev.getTarget();

        // Walks up through parent elements until it finds an anchor; a parent that is not an
        // element, such as the document node, ends the search with null.
        while (element != null && !StringUtils.equalsIgnoreCase(element.getTagName(), "a")) {
            final Node parentNode = element.getParentNode();
            if (parentNode instanceof Element) {
                element = (Element) parentNode;
            } else {
                element = null;
                break;
            }
        }

        if (element == null) {
            return;
        }

        if (StringUtils.equalsIgnoreCase(element.getTagName(), "a")) {
            final String finalHoverLink = element.getAttribute("href");
            final Point startHoverLocation = MouseInfo.getPointerInfo().getLocation();
            manager.hoverPending = true;
            TimerScheduler.scheduleDelayed(this, () -> showTooltip(this, finalHoverLink, startHoverLocation), 1000L);
        }
    }

    private void showTooltip(Object listener, final String finalHoverLink, final Point startHoverLocation) {
        Logger.getGlobal().info("Mouse checkHover hyperlink");

        Platform.runLater(() -> {
            Point pointerLocation = MouseInfo.getPointerInfo().getLocation();

            // Distance in screen pixels. For example, a start of (100,100) and a current point of
            // (109,112) give exactly 15, which is not below 15, so the check is repeated instead
            // of showing the label.
            final double distance = startHoverLocation.distance(pointerLocation);

            if (distance < 15) {
                if (manager.tooltip != null) {
                    // Hide already opened tooltip
                    manager.tooltip.hide();
                }

                manager.tooltip = null;
                manager.clearTooltip();


                Label textLabel = new Label(finalHoverLink);
                textLabel.getStyleClass().add("mytooltip");

                HBox target = new HBox(textLabel);
                target.setMouseTransparent(true);
                target.setFocusTraversable(false);
                target.setManaged(true);
                final Parent parent = webView.getParent();

                final Point2D point2D = parent.screenToLocal(pointerLocation.x, pointerLocation.y);

                final double top = Math.max(0, point2D.getY() - 20);
                // The left padding keeps the label inside the WebView: the pointer's x is clamped
                // between 0 and the view width minus the text width minus 20. The top sits 20
                // above the pointer but never below 0. The parent must be a Pane for the add
                // below.
                target.setPadding(new Insets(top, 0, 0, Math.max(0, Math.min(
                        point2D.getX(), webView.getWidth() - DialogUtils.textWidth(textLabel.getFont(), textLabel.getText()) - 20))));
                ((Pane) webView.getParent()).getChildren().add(target);

                manager.tooltipBox = target;
            } else {
                // Mouse has moved: check again later from the current position while the hover is pending
                if (manager.hoverPending) {
                    // Passes the current position as the new start, so the next check measures
                    // movement from here.
                    TimerScheduler.scheduleDelayed(listener, () -> showTooltip(listener, finalHoverLink, pointerLocation), 1000L);
                }
            }
        });
    }
}
