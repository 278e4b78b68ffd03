/*
 * Installs a scroll handler that reports horizontal swipes; setOnScroll replaces any handler the
 * node already had. Only events with an absolute vertical delta under 3 count. A swipe fires when
 * the horizontal delta is above 50 (right listener) or below -50 (left listener), and it must also
 * be larger in magnitude than the previous event's delta. After a swipe, the next one waits until
 * 250 ms pass or a delta under 10 re-arms swipeReady.
 */
package com.prilelia.desktop.foundation;

import java.util.Date;

import javafx.scene.Node;
import javafx.scene.input.ScrollEvent;

public final class SwipeDetector {

    private Date lastSwipeTime = new Date();
    private double lastDeltaX;
    private boolean swipeReady = true;

    public SwipeDetector(javafx.scene.Node node, SwipeListener swipeRightListener, SwipeListener swipeLeftListener) {
        node.setOnScroll(event -> {
            if (Math.abs(event.getDeltaY()) < 3) {
                if (new Date().getTime() - lastSwipeTime.getTime() > 250 || swipeReady) {
                    // Example: deltas of 20 then 60 fire swipeRight on the second event. A
                    // following 70 within 250 ms is ignored until a delta under 10 arrives.
                    if (Math.abs(event.getDeltaX()) > lastDeltaX) {
                        if (event.getDeltaX() > 50) {
                            swipeRightListener.onSwiped();
                            lastSwipeTime = new Date();
                            swipeReady = false;
                            event.consume();
                        } else if (event.getDeltaX() < -50) {
                            swipeLeftListener.onSwiped();
                            lastSwipeTime = new Date();
                            swipeReady = false;
                            event.consume();
                        }
                    }
                }
                if (Math.abs(event.getDeltaX()) < 10) {
                    swipeReady = true;
                }
            }
            lastDeltaX = Math.abs(event.getDeltaX());
        });
    }
}
